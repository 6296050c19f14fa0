/*
 * Starts a background schematron validation of the documents in a folder URI and answers 202
 * Accepted with the process's XML status. process first checks that the URI is a folder. It then
 * builds a ValidateThread with the schema and report attributes and queries the folder's direct
 * children, or its whole subtree. The query can be narrowed by a media type taken from the
 * extension and by a document type. Non-folder children are queued and the thread is started
 * through ProcessManager. A request for a non-folder, a folder with nothing to validate or a
 * failed query gets an error response, and no thread is started.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The schema parameter is mandatory and is passed as-is to ValidateThread, where "default" or
 * "default.sch" selects the group's default validation.
 */
@Requires(group = true, member = true, uri = true, parameters = "schema")
@PublicAPI
public final class ValidateFolder implements Generator, SingleCheck {

  @ContentPermission(EditURICheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    // A null URI or any non-folder type falls through to the NOT_A_FOLDER error at the end of the
    // method.
    if (uri != null && "folder".equals(uri.getType())) {
      String schematron = req.getParameter(StandardParameters.schema);
      String extension = req.getParameter(StandardParameters.extension);
      String documenttype = req.getParameter(StandardParameters.documenttype);
      String mediatype = null;
      if (extension != null) {
        // The extension is mapped to a media type through the "mime" settings; without an
        // extension the media type stays null for the query.
        mediatype = Settings.get("mime", extension);
      }
      ValidateThread thread = ValidateThread.newInstance(req.getMember().getUsername(), req.getGroup(), schematron);
      thread.setFailuresOnly(req.getParameter(StandardParameters.failuresonly, false));
      // setReportAttribute drops null values, so a missing extension or document type is simply
      // left out of the report.
      thread.setReportAttribute("folder", uri.getPath());
      thread.setReportAttribute("folderuri", uri.getId().toString());
      thread.setReportAttribute("extension", extension);
      thread.setReportAttribute("documenttype", documenttype);
      boolean includeSubDirectories = req.getParameter(StandardParameters.include_descendants, false);
      String path = uri.getPath();
      // The path is normalised with a trailing slash, so "/docs/a" becomes "/docs/a/" before
      // either children query runs.
      if (!path.endsWith("/")) {
        path += '/';
      }
      try {
        Collection<URI> children = !includeSubDirectories
            ? DatabaseQuery.getURIsBySchemeHostPortDirectoryMediaDocumentType(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, mediatype, documenttype)
            : DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(req.getDatabase(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), path, mediatype, documenttype);
        boolean foundOne = false;
        for (URI child : children) {
          // Subfolders returned by the query are skipped; foundOne records whether at least one
          // document was queued.
          if (shouldValidate(child)) {
            thread.addURIToValidate(child.getId());
            foundOne = true;
          }
        }
        if (!foundOne) {
          // The thread built above is discarded unstarted when no document qualifies.
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NO_URIS_TO_PROCESS, "No documents to validate!");
          return;
        }
      } catch (QueryFailedException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load documents in folder: " + ex.getMessage());
        return;
      }
      // trigger the thread
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is started before its XML is written, so the response describes the running
      // process.
      manager.start(thread);
      XMLWriter w = new XMLWriterImpl(res.getPrinter());
      w.openElement("folder-validation");
      thread.toXML(w);
      w.closeElement();
      // ACCEPTED signals that validation continues after this response has been sent.
      res.setStatus(GeneratorStatus.ACCEPTED);
      return;
    }
    res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_A_FOLDER);

  }

  private boolean shouldValidate(URI uri) {
    return !"folder".equals(uri.getType());
  }

}
