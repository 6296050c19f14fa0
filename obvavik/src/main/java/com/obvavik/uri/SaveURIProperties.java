package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update a URI's properties. The labels, document id, user title, description, name and publication
 * associated with a given URI can be updated.
 *
 * <p>This generator takes the following parameters:
 *    name            (Optional) The new URI name
 *    labels          (Optional) The labels separated by a single space.
 *    documentid      (Optional) The new URI documentid.
 *    title           (Optional) The new URI's user title
 *    description     (Optional) The new URI's description
 *    publicationid   (Optional) The publication ID (empty to remove the publication)
 *    publicationtype (Optional) The publication type
 *
 * <p>There is also a warning if some characters of the new name had to be replaced
 */
@Requires(database=true, group=true, uri=true, member=true) // for the PermissionCheck.
@Output(types={OutputType.XML,OutputType.JSON})
@PublicAPI
public final class SaveURIProperties implements Generator, SingleCheck {
  // External URIs are always forbidden. If the publicationid names an existing publication on the
  // URI's host, the contributor flag "c" on its root URI is also required.
  @Override
  @ContentPermission(EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    final URI uri = req.getURI();
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    final String publicationid = req.getParameter(StandardParameters.publicationid);
    if (publicationid != null) {
      try {
        // Changing an existing publication requires the contributor flag on its root URI
        final Publication existing = DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, uri.getHost());
        if (existing != null) {
          final UserDetails details = SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
          // If the user details cannot be loaded, only the edit check applies.
          if (details != null && !MemberRule.isContributorForURIIdFlag(req.getDatabase(), details.flags(), existing.getRootURIId(), "c"))
            return new ForbiddenCheck();
        }
      } catch (DatabaseException ex) {
        // On a database error the failure is logged and the method falls back to the plain edit
        // check.
        LoggerFactory.getLogger(SaveURIProperties.class).error("Failed to load publication to compute permissions", ex);
      }
    }
    return new EditURICheck(uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);
    Database db = req.getDatabase();
    URI uri  = req.getURI();

    // Testing parameters
    // ------------------
    String labels = req.getParameter(StandardParameters.labels);
    String documentid = req.getParameter(StandardParameters.documentid);
    String usertitle   = req.getParameter(StandardParameters.title);
    String description = req.getParameter(StandardParameters.description);

    String publicationid = req.getParameter(StandardParameters.publicationid);
    String publicationtype = req.getParameter(StandardParameters.publicationtype);

    String name = req.getParameter(StandardParameters.name);

    // Test the publication ID is valid (or valid and empty in case we want to remove it)
    if (publicationid != null && !publicationid.isEmpty() && !Publications.isValidPublicationID(publicationid)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_ID);
      return;
    }

    // Test the publication type is valid (or valid and empty in case we want to remove it)
    if (publicationtype != null && !publicationtype.isEmpty() && !Publications.isValidPublicationType(publicationtype)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PUBLICATION_TYPE);
      return;
    }

    // Metadata changes add a history XLink. Any update cascades last-modified dates through xrefs
    // and triggers reindexing. A publication-only change just commits and records the change.
    boolean somethingUpdated = false;
    boolean metadataUpdated  = false;

    // URI labels
    // ------------------
    if (labels != null) {
      String[] newLabels = Labels.toArray(labels);
      String[] current   = Labels.getLabels(uri);
      // Check if anything has changed
      if (Labels.labelsAreDifferent(current, newLabels)) {
        logger.debug("Changed labels of from {} to {}", current, newLabels);
        // Update the labels
        Labels.setLabels(uri, newLabels);
        somethingUpdated = true;
        metadataUpdated  = true;
      }
    }

    // ------------------
    // URI Document ID
    // ------------------
    if (documentid != null) {
      String current = uri.getDocID();
      // Nothing happens when the value is unchanged, or when an empty value would clear a document
      // ID that is already null.
      if (!documentid.equals(current) && !(current == null && documentid != null && documentid.isEmpty())) {
        // Check the new document ID is unique
        URI turi = null;
        try {
          // An empty ID clears the document ID, so there is nothing to check for uniqueness.
          if (!documentid.isEmpty()) turi = DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), documentid);
          if (turi != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "Document ID '" + documentid + "' is already in use.");
            return;
          } else {
            // Check it's valid
            String docid = !documentid.isEmpty()? documentid : null;
            if (!URIRule.isValidDocumentID(docid)) {
              res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID, "Document ID '" + documentid + "' contains invalid characters.");
              return;
            } else {
              // Update the Document ID
              uri.setDocID(docid);
              logger.debug("Changed Document ID of from {} to {}", current, documentid);
              somethingUpdated = true;
              metadataUpdated  = true;
            }
          }
        } catch (QueryFailedException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to retrieve other URI with this document ID: " + ex.getMessage());
          return;
        }
      }
    }

    // ------------------
    // URI User-Title
    // ------------------
    if (usertitle != null) {
      String current = uri.getUserTitle();
      if (!usertitle.equals(current) && !(current == null && usertitle != null && usertitle.isEmpty())) {
        // An empty title is stored as null, not as an empty string.
        uri.setUserTitle(usertitle.length() == 0? null : usertitle);
        logger.debug("Changed Document Title of from {} to {}", current, usertitle);
        somethingUpdated = true;
        metadataUpdated  = true;
      }
    }

    // ------------------
    // URI Description
    // ------------------
    if (description != null) {
      String current = uri.getDescription();
      if (!description.equals(current) && !(current == null && description != null && description.isEmpty())) {
        logger.debug("Changed Description of from {} to {}", current, description);
        // An empty description is stored as null.
        uri.setDescription(description.length() == 0? null : description);
        somethingUpdated = true;
        metadataUpdated  = true;
      }
    }

    // ------------------
    // URI Publication
    // ------------------
    boolean publicationUpdated = false;
    if (publicationid != null || publicationtype != null) {
      try {
        Publication publication = DatabaseQuery.getPublicationByRootURIGroup(db, uri, req.getGroup());
        // do we want to remove the publication?
        if (publicationid != null && publicationid.isEmpty()) {
          if (publication != null) {
            Publications.delete(db, publication);
            publicationUpdated = true;
          }
        } else {

          // is there a publication for the rooturi?
          if (publication != null) {
            // A missing id or type keeps the current value, and an empty type becomes "default".
            // For example, type="" gives "default", while no type parameter keeps the existing
            // type.
            String newid = publicationid == null? publication.getId() : publicationid;
            String newtype = publicationtype == null? publication.getType() : (publicationtype != null && !publicationtype.isEmpty())? publicationtype : "default";
            Publications.edit(db, publication, newid, newtype);
            publicationUpdated = true;
          } else if (publicationid != null) {
            Publications.create(db, req.getMember(), publicationid, uri, req.getGroup(), publicationtype != null && !publicationtype.isEmpty()? publicationtype : "default");
            publicationUpdated = true;
          }
        }
      } catch (DatabaseException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to set URI publication details: " + ex.getMessage());
        return;
      }
    }

    // ------------------
    // Update DB
    // ------------------
    if (metadataUpdated) {
      // Only label, document ID, title and description changes get a history entry; renames and
      // publication changes do not.
      try {
        // Add a URI history XLink entry
        URIRule.addURIHistoryXLink(uri, req.getMember(), db);

      } catch (DatabaseException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to add an history XLink to store URI metadata: " + ex.getMessage());
        return;
      }
    }

    try {
      RenameResult result = null;

      // ------------------
      // Rename the URI
      // ------------------
      if (name != null && !name.isEmpty()) {

        // The name is compared against the decoded last segment. For example,
        // "/docs/my%20file.psml" gives "my file.psml".
        String[] decpathElements = uri.getDecodedPath().split("/");
        String current_name = decpathElements[decpathElements.length - 1];
        if (!name.equals(current_name)) {
          // Make sure we don't change the file extension to or from .psml
          if (name.toLowerCase().endsWith(".psml") != current_name.toLowerCase().endsWith(".psml")) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Can not change file extension to or from .psml");
            return;
          }

          // A folder rename starts a separate move process, so the changes made so far are
          // committed first.
          if ("folder".equals(uri.getType())) {
            // About to start a long thread, commit the changes so far
            req.getTransaction().commitAndStart();

          } else {
            // Check the media type is still right
            String type = Medias.getMediaTypeForPath(name);
            // The media type follows the new name, falling back to the unknown type.
            uri.setType(type != null? type : Medias.getUnknownMediaType());
          }

          result = renameURI(uri, name, req.getMember(), req.getGroup(), db);
          // A server error takes precedence over a bad request. A warning on its own still lets
          // the request succeed.
          if (result.serverError != null) {
            res.setError(GeneratorStatus.SERVER_ERROR, result.serverError);
            return;
          } else if (result.badRequestError != null) {
            res.setError(GeneratorStatus.BAD_REQUEST, result.badRequestError);
            return;
          } else if (result.shouldIndex) {
            // Only a file rename marks the URI for indexing; a folder move leaves that to its
            // process.
            somethingUpdated = true;
          }
        }
      }

      // ------------------
      // Commit and start transaction before indexing
      // ------------------
      if (somethingUpdated || publicationUpdated) {

        // Get the new date for all cascading changes
        Date change_date = new Date();

        // ------------------
        // Commit DB changes, Cascade on XRefs, update the indexes
        // ------------------
        uri.setLastModified(change_date);

        // Update the last modified date through the URI's xrefs
        if (somethingUpdated) {
          // Last-modified dates only cascade through xrefs for property or rename changes, not for
          // publication-only changes.
          try {
            URIRule.updateLastModifedForXRefs(uri, change_date, db);
          } catch (QueryFailedException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load URI's xrefs to update last modified date: " + ex.getMessage());
            return;
          }
        }

        // Commit changes so other users can see the change faster.
        req.getTransaction().commitAndStart();

        // Record changes - this will find all the required collections
        ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));

        // Index tasks
        if (somethingUpdated) {
          // Indexing is skipped when only the publication changed.
          PSML.indexXRefSourceTargetURIs(db, uri, "Modifying properties of URI " + uri.getDecodedPath());
        }
      }

      // ------------
      // output
      // ------------

      final UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-modification");
      // A warning is only present when a rename was attempted.
      if (result != null && result.warning != null) out.field("warning", result.warning);
      out.writeURI(uri);

      // Only for a move folder do we actually have a job started
      if (result != null && result.thread != null) {
        // A started move process is reported and the status becomes ACCEPTED, because the move
        // finishes asynchronously.
        result.thread.print(out);
        res.setStatus(GeneratorStatus.ACCEPTED);
      }

      out.endObject();
      out.flush();

    } catch (StartTransactionException ex) {
      // These are thrown by commitAndStart.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to restart transaction: " + ex.getMessage());
    } catch (CommitTransactionException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to restart transaction: " + ex.getMessage());
    } catch (QueryFailedException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load URI's groups for indexing transaction: " + ex.getMessage());
    }
  }

  // The parent path comes from the encoded path, dropping the empty leading segment and the last
  // segment. For example, "/a/b/c.psml" gives "/a/b", and "/c.psml" gives "".
  private RenameResult renameURI(URI uri, String name, Member author, Group group, Database db) {
    StringBuilder parentPath = new StringBuilder();
    String[] pathElements = uri.getPath().split("/");
    for (int i = 1; i < pathElements.length - 1; i++) {
      parentPath.append('/').append(pathElements[i]);
    }

    RenameResult result = new RenameResult();

    // Make sure we don't store illegal characters
    String newname = RuleUtils.replaceNonFilenameChars(name);
    // Replaced characters only produce a warning, and the rename continues with the cleaned name.
    if (!newname.equals(name)) {
      // not really an error, just a warning
      result.warning = "The new name contained illegal characters so it has been modified (" + name + " --> " + newname + ")";
    }

    // Check if the target is already occupied
    try {
      String targetPath = parentPath.toString() + '/' + RuleUtils.URLEncodeFilepath(newname);
      URI target = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), targetPath);

      // The URI itself already occupies this path
      if (target != null && target.getId().longValue() == uri.getId().longValue()) {
        target = null;
      }

      if (target != null) {
        result.badRequestError = "There is already a URI with the path " + targetPath;
      } else {

        File targetFile = new File(URIRule.getRealPath(targetPath));
        // An existing file blocks the rename unless it is the same path ignoring case, which
        // allows renames like "/a/Doc.psml" to "/a/doc.psml".
        if (targetFile.exists() && !targetPath.equalsIgnoreCase(uri.getPath())) {
          // The second check is for case sensitivity
          result.badRequestError = "There is already a file with the path " + targetPath;
        } else {

          // The last thing to check is that the actual directory/file to move is still there
          if (!"folder".equals(uri.getType())) {
            File sourceFile = new File(URIRule.getRealPath(uri.getPath()));
            // If the source file is missing, only the URI path changes, and a warning is returned.
            if (!sourceFile.exists()) {
              // We just need to change the URI path then
              uri.setPath(targetPath);
              result.shouldIndex = true;
              result.warning = "URI was renamed but source file was not found";
            } else if (!sourceFile.renameTo(targetFile)) {
              result.serverError = "Failed to rename source file to " + targetFile.getAbsolutePath();
            } else {
              // We need to update the URI path
              uri.setPath(targetPath);
              result.shouldIndex = true;
            }

          } else {

            // We are moving the folder to the subfolder of the parent
            // This is a command (long thread), easy to reuse
            result.thread = MoveURIThread.newInstance(false, author.getUsername(), group);

            // Get destination URI where to move the folders
            // For most cases, we just set the URI ID, except if the parent URI does not exists
            // (e.g. renaming /dira/dirb just to 'dirc' would lead to /dira/dirc which does not exists)
            // but if it exists we can just add it to the move thread
            boolean destinationSet = false;
            URI dad = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), parentPath.toString());
            if (dad != null) {
              result.thread.setDestinationURIID(dad.getId());
              destinationSet = true;
            } else {
              // The parent directory does not exists, there must be a wildcard URI we can use to find the group
              GroupURI dadGuri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), parentPath.toString() + "/*");
              if (dadGuri == null) {
                result.serverError = "Failed to find parent URI/GroupURI with path " + parentPath.toString();
              } else {
                result.thread.setDestinationGroupURIID(dadGuri.getId());
                destinationSet = true;
              }
            }

            // We can now add the folder to the move thread
            if (destinationSet) {
              // The process is only started once a destination is set. Otherwise serverError is
              // set and process returns an error before printing anything.
              result.thread.addURIToMove(uri.getId(), newname);
              // We need to prepare a job and start it
              ProcessManager.getInstance().start(result.thread);
            }
          }
        }
      }

    } catch (DatabaseException ex) {
      // Database failures are returned as a server error rather than thrown.
      result.serverError = "Failed to rename URI to " + newname + ": " + ex.getMessage();
    }

    return result;
  }

  /**
   * A private class to gather the rename details
   */
  private static class RenameResult {
    private boolean shouldIndex = false;
    private MoveURIThread thread = null;
    private String serverError = null;
    private String badRequestError = null;
    private String warning = null;
  }

}
