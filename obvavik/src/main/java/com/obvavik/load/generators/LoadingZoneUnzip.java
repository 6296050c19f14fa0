/*
 * Starts a background unzip of a zip file already present in the member's loading zone. The upload
 * ID is looked up first, then the zone is built and its existing files loaded, so the requested
 * path can be checked before a thread is created. A missing file is rejected as a bad request.
 * Otherwise the unzip thread is started and its state is written as a "load-unzip" XML element
 * with an ACCEPTED status.
 */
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
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.UnzipThread;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(group=true, member=true, parameters="path")
public final class LoadingZoneUnzip implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // No destination URL exists here, so the edit check is on the group alone.
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    String uploadid;
    try {
      // A database failure while reading the upload ID is reported as a server error, before any
      // zone is built.
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: " + ex.getMessage());
      return;
    }

    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(),
        req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    // Existing files are loaded before the requested path is looked up among them.
    zone.loadExistingFiles();

    // get file path
    String path = req.getParameter(StandardParameters.path);
    IncomingFile zip = zone.existingFile(path);
    // A path that does not exist in the zone is rejected without starting anything.
    if (!zip.exists()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid zip file " + path);
      return;
    }

    // create the thread
    UnzipThread thread = UnzipThread.newInstance(req.getMember().getUsername(), req.getGroup(), zip.getFile(), zone);
    // The original zip is deleted only when the parameter is exactly "true".
    thread.setDeleteOriginal("true".equals(req.getParameter(StandardParameters.deleteoriginal)));

    // start thread
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    XMLWriter w = new XMLWriterImpl(res.getPrinter());
    w.openElement("load-unzip");
    thread.toXML(w);
    w.closeElement();
    res.setStatus(GeneratorStatus.ACCEPTED);

  }

}
