package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.db.DatabaseException;
import com.obvavik.load.IncomingFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Clears all files (i.e. delete) in the loading zone.
 */
@Requires(group=true, member=true)
public final class LoadingZoneClear implements Generator, SingleCheck {

  /**
   * Default constructor.
   */
  public LoadingZoneClear() {
  }

  /**
   * Returns the permission check.
   *
   * <p>The member must be able to edit URIs in the group.
   *
   * @param req The request.
   *
   * @return the permission check.
   *
   * @throws DatabaseException if thrown by the permission check
   *
   * @see Generator#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  /**
   * Returns a XML document with a &lt;load-clear/&gt; element reporting the number
   * of files deleted.
   *
   * @param req     The generator request.
   * @param res     The generator response.
   *
   * @throws IOException If thrown by writing to the response.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get the loading zone directory (need member and upload id)
    String uploadid;
    try {
      uploadid= com.obvavik.load.LoadingZone.getUploadID(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }
    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(), req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    zone.loadExistingFiles();

    // delete individual file and write out XML
    int count = 0;
    // A failed deletion sets an error but the loop continues, so later files are still attempted
    // and still counted.
    for (IncomingFile incoming : zone.getIncomingFiles()) {
      boolean deleted = false;
      File file = incoming.getFile();
      if (file.exists()) {
        if (file.isDirectory()) {
          // Folders are deleted recursively, but the decrement cancels the increment below, so
          // they add nothing to the count.
          deleted = FileUtils.deleteQuietly(file);
          // folders are not counted
          count--;
        } else {
          deleted = FileUtils.deleteQuietly(file);
          // reset MIME if any
          FileAttributes.clear(file);
        }
        if (!deleted) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file: "+incoming.getPath());
        }
      }
      // The count includes files that did not exist or could not be deleted, so it reports files
      // processed rather than files actually removed.
      count++;
    }
    // Metadata files are deleted quietly with no error on failure, and each adds one to the count.
    for (IncomingFile incoming : zone.getMetadataFiles()) {
      File file = incoming.getFile();
      if (file.exists()) {
        FileUtils.deleteQuietly(file);
      }
      count++;
    }

    // write out deleted files in XML
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("load-clear");
    xml.attribute("filesremoved", count);
    xml.closeElement();
    xml.flush();
    // set response
    PrintWriter out = res.getPrinter();
    // The XML is written even after an error was set on the response.
    out.print(xml.toString());
  }

}
