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
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.db.DatabaseException;
import com.obvavik.load.IncomingFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Delete files in the loading zone from the parameters.
 */
@Requires(group=true, member=true)
public final class LoadingZoneDelete implements Generator, SingleCheck {

  /**
   * Default constructor.
   */
  public LoadingZoneDelete() {
  }

  /**
   * <p>The member must be able to edit URIs in the group.
   *
   * @param req The request.
   *
   * @return the permission check.
   *
   * @throws DatabaseException if thrown by the permission check
   *
   * @see com.obvavik.base.generator.Generator#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  /** Deletes the file at 'path' or the files of 'mediatype' and writes a &lt;file/&gt; or &lt;mediatype/&gt; element. */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get the upload ID
    String uploadid;
    try {
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(), req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);

    // Deleting a specific path
    String path = req.getParameter(StandardParameters.path);
    String mediatype = req.getParameter(StandardParameters.mediatype);
    if (path != null) {
      // An empty path or "/" would target the whole zone, so it is rejected before any file
      // lookup.
      if ("/".equals(path) || path.length() == 0) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path parameter: "+path);
        return;
      }
      File toget = zone.existingFile(path).getFile();
      // The resolved file must lie strictly below the base directory, which rejects paths such as
      // "../x" that normalise outside the zone, and the base itself.
      if (!isWithin(zone.baseDirectory(), toget)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path parameter: "+path);
        return;
      }
      List<File> filesDeleted = new ArrayList<>();
      boolean deleted = false;
      xml.openElement("file");
      xml.attribute("path", path);
      xml.attribute("name", toget.getName());
      if (toget.exists()) {
        if (toget.isDirectory()) {
          xml.attribute("type", "folder");
          // Add all the files inside this folder for deletion
          filesDeleted.addAll(Files.descendants(toget, true));
          deleted = FileUtils.deleteQuietly(toget);
        } else {
          xml.attribute("type", "file");
          String type = Medias.getMediaType(toget);
          if (type != null) xml.attribute("media-type", type);
          deleted = FileUtils.deleteQuietly(toget);
          filesDeleted.add(toget);
        }
        if (deleted) {
          // check if there were any associated PSML files
          for (File f : filesDeleted) {
            String apath = Files.path(zone.baseDirectory(), f);
            // For a non-PSML file, its companion metadata lives at META-INF/<path>.psml, so
            // deleting "a/b.pdf" also removes "META-INF/a/b.pdf.psml".
            if (!apath.toLowerCase().endsWith(".psml")) {
              File psml = new File(new File(zone.baseDirectory(), "META-INF"), apath+".psml");
              if (psml.exists() && psml.isFile()) {
                FileUtils.deleteQuietly(psml);
              }
            } else if (apath.toLowerCase().startsWith("meta-inf/")) {
              // We've deleted a psml, let's reset the metadata on the original file
              File original = new File(zone.baseDirectory(), apath.replaceAll("(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
              if (original.exists()) {
                FileAttributes.clear(original);
              }
            }
            // reset file attributes
            FileAttributes.clear(f);
          }
          xml.attribute("status", "deleted");
        } else {
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file");
        }
      } else {
        xml.attribute("status", "not-found");
        // A missing file is not an error; the element is still written with status "not-found" and
        // a NOT_FOUND status.
        res.setStatus(GeneratorStatus.NOT_FOUND);
      }
      xml.closeElement();

    } else if (mediatype != null) {

      // add media type to limit deletion to
      zone.addMediaType(mediatype, null, null, null);
      xml.openElement("mediatype");
      xml.attribute("value", mediatype);
      // delete individual file and write out XML
      for (IncomingFile file : zone.getIncomingFiles()) {
        boolean deleted = false;
        // A file that no longer exists leaves deleted false, which is treated as fatal and aborts
        // the loop just like a failed delete.
        if (file.exists()) {
          if (file.getFile().isDirectory()) {
            // skip folders
            continue;
          }
          deleted = FileUtils.deleteQuietly(file.getFile());
        }
        if (deleted) {
          if (!file.getPath().toLowerCase().endsWith(".psml")) {
            File psml = new File(new File(zone.baseDirectory(), "META-INF"), file.getPath()+".psml");
            if (psml.exists() && psml.isFile()) {
              FileUtils.deleteQuietly(psml);
            }
          }
          // reset file attributes
          FileAttributes.clear(file.getFile());
        } else {
          // fatal error
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete file "+file.getPath());
          // Returning here stops at the first failure; files already deleted stay deleted and no
          // XML is written.
          return;
        }
      }
      xml.attribute("status", "deleted");
      xml.closeElement();

    } else {
      // Requires at least one of these.
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid parameters: one of 'path' or 'mediatype' is required");
      return;
    }

    // write out deleted files in XML
    xml.flush();
    // set response
    PrintWriter out = res.getPrinter();
    // The XML is built in a StringWriter and printed only at the end, so early error returns leave
    // no partial XML in the response.
    out.print(sw.toString());
  }

  /**
   * Indicates whether the file is located below the specified base directory.
   *
   * @param base The base directory
   * @param file The file to check
   *
   * @return <code>true</code> if the file is strictly inside the base directory
   */
  private static boolean isWithin(File base, File file) {
    Path basePath = base.toPath().toAbsolutePath().normalize();
    Path filePath = file.toPath().toAbsolutePath().normalize();
    // Both paths are made absolute and normalised before comparing, so "." and ".." segments
    // cannot escape the prefix test, and equality with the base counts as outside.
    return !filePath.equals(basePath) && filePath.startsWith(basePath);
  }

}
