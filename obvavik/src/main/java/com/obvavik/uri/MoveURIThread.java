package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A thread that moves or archives resources
 * 
 */
public final class MoveURIThread extends ProcessThread {

  /**
   * A map of main resources to be moved where Key is URI ID of the resource and Value
   * holds the details of the resource to move, including an optional new name.
   */
  private Map<Long, URIToMove> urisToMove = new HashMap<Long, URIToMove>();

  /**
   * Log messages in memory
   */
  private boolean logMessages = true;

  /**
   * Whether the XRefs of the documents moved are resolved again after the move.
   */
  private boolean resolveXRefs = false;

  /**
   * The destination scheme
   */
  private String destinationScheme = null;

  /**
   * The destination host
   */
  private String destinationHost = null;

  /**
   * The destination port
   */
  private Integer destinationPort = null;

  /**
   * Whether the operation is archiving or moving
   */
  private final boolean archiving;

  /**
   * The destination folder
   */
  private String destinationPath = null;

  /**
   * The destination folder's URI ID
   */
  private Long destinationURIID = null;

  /**
   * The destination folder's GroupURI ID
   */
  private Long destinationGroupURIID = null;

  /**
   * The destination folder's URL
   */
  private String destinationURL = null;

  /**
   * The destination details
   */
  private Destination destination = null;

  /**
   * The list of additional groups
   */
  private final Collection<String> commentGroups = new ArrayList<String>();
  /*
   * --------------------------------------------------------------------- CONSTANTS
   * ---------------------------------------------------------------------
   */

  /**
   * Default HTTP Port.
   */
  private static final int DEFAULT_HTTP_PORT = 80;

  /**
   * Holds the URI path to the archive folder.
   */
  private String archivePath = null;

  /**
   * Holds the real path to the archive folder.
   */
  private File archiveDirectory = null;

  /**
   * Current progress of the thread
   */
  private volatile int currentProgress = 0;

  /**
   * When an error is raised we keep it there
   */
  private String lastError = null;

  /**
   * The list of files that we will have to move
   */
  private final Map<String, File> filesToMove = new HashMap<String, File>();

  /**
   * The stack of source files that we will have to move
   */
  private final Stack<File> sources = new Stack<File>();

  /*
   * --------------------------------------------------------------------- MAIN METHODS ---------------------------------------------------------------------
   */

  /**
   * Prevent direct instantiation
   */
  private MoveURIThread(boolean archive, String membername, Group group) {
    super(membername, (archive ? "Archiving " : "Moving ") + "thread for group " + group.getName(), group);
    this.archiving = archive;
  }

  /**
   * Whether to log all messages
   */
  public void setLogMessages(boolean logmessages) {
    this.logMessages = logmessages;
  }

  /**
   * Sets the additional groups
   */
  public void setResolveXRefs(boolean resolve) {
    this.resolveXRefs = resolve;
  }

  public void setCommentGroups(Collection<String> commentgroups) {
    // A null argument clears the collected groups. Otherwise the groups are added to any already
    // set, not replacing them.
    if (commentgroups != null) {
      this.commentGroups.addAll(commentgroups);
    } else {
      this.commentGroups.clear();
    }
  }

  /**
   * Add a URI to be moved
   * 
   * @param uriid The URI id
   * @param newName An optional new name for the resource
   */
  public void addURIToMove(Long uriid, String newName) {
    // A repeated id replaces the earlier entry, so the last new name given wins.
    this.urisToMove.put(uriid, new URIToMove(uriid, newName, null));
  }

  /**
   * Set the destination URI ID
   * 
   * @param destinationid
   */
  public void setDestinationURIID(Long destinationid) {
    this.destinationURIID = destinationid;
  }

  /**
   * Set the destination GroupURI ID
   * 
   * @param destinationGURIID
   */
  public void setDestinationGroupURIID(Long destinationGURIID) {
    this.destinationGroupURIID = destinationGURIID;
  }

  /**
   * Set the destination URL
   * 
   * @param destinationuRL
   */
  public void setDestinationURL(String destinationuRL) {
    this.destinationURL = destinationuRL;
  }

  /**
   * Set the destination folder details.
   * 
   * @param scheme
   * @param host
   * @param port
   * @param path
   */
  public void setDestinationDetails(String scheme, String host, Integer port, String path) {
    this.destinationScheme = scheme;
    this.destinationPort = port;
    this.destinationHost = host;
    this.destinationPath = path;
  }

  /*
   * --------------------------------------------------------------------- XML METHODS ---------------------------------------------------------------------
   */

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    // Each file counts twice, once for its URI update and once for its file move, which matches
    // the two progress increments per entry.
    xml.attribute("total", filesToMove.size() * 2);
    xml.attribute("current", currentProgress);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", filesToMove.size() * 2);
    out.field("current", currentProgress);
    out.endObject();
  }

  @Override
  public void process() {
    run(null, null);
  }

  /**
   * The content of the thread.
   */
  @SuppressWarnings("resource")
  @Override
  public boolean run(Database database, Transaction transaction) {
    if (this.urisToMove.isEmpty()) {
      fail("No URI to " + (archiving ? "archive" : "move") + "!");
      complete("Failed");
      return false;
    } else {
      Transaction tr = transaction;
      Database db = database;
      boolean newTransaction = false;

      // A database and transaction are opened here only when neither is supplied. Only then does
      // this thread begin, commit, abort and close them itself.
      if (db == null && tr == null) {
        try {
          db = Database.open();
          tr = new Transaction(db);
          newTransaction = true;
        } catch (OpenDatabaseException e) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to open database", logMessages);
          return false;
        }
      }

      try {
        if (newTransaction)
          tr.begin();

        // First find the archive folder
        Group group = DatabaseQuery.getGroupById(db, getGroupID());
        // Group names map to folders by turning "-" into "/". For example, group "acme-docs" gives
        // an archive path of sitePrefix + "/acme/docs/archive".
        this.archivePath = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + "/archive";
        this.archiveDirectory = new File(URIRule.getRealPath(this.archivePath));

        resolveDestinationURI(db);

        // If there was an error, end it here
        if (this.destination == null)
          return false;

        // Compute the destination folder
        final String destinationFolder = URIRule.getRealPath(Settings.getContextPath(), this.destination.getPath());
        File destinationDir = new File(destinationFolder);
        if (!destinationDir.exists() || !destinationDir.isDirectory()) {
          // Only the group's archive folder may be missing; it is created here, one level with
          // mkdir. Any other missing or non-directory destination fails the run.
          if (!destinationDir.getAbsolutePath().equals(this.archiveDirectory.getAbsolutePath())) {
            fail("Invalid destination folder " + filterPath(destinationDir));
            complete("Failed");
            return false;
          } else {
            // Create the archive folder
            if (!destinationDir.mkdir()) {
              fail("Failed to create archive folder " + filterPath(destinationDir));
              complete("Failed");
              return false;
            }
          }
        }

        // Now do the work
        updateStatus(ProcessStage.Status.INPROGRESS, "Computing URIs to " + (archiving ? "archive" : "move"), this.logMessages);

        // First of all - cleanup the sub folders
        cleanURIsToMove(db);

        if (hasError() || wasCancelled()) {
          if (newTransaction)
            tr.abort();

          if (this.lastError != null)
            fail(this.lastError);
          complete("Failed");
          return false;
        } else {

          List<String> filesAdded = new ArrayList<String>();
          // First pre-move all the files just in case there is an issue
          for (Long uriid : this.urisToMove.keySet()) {
            // Get the URI object
            URIToMove toMove = this.urisToMove.get(uriid);

            File sourceFile = toMove.getSourceFile();

            // Check if the file is moving
            String otherThreadID = null;
            try {
              otherThreadID = URILocker.getLocker(sourceFile.getCanonicalPath());
            } catch (IOException ex) {
              updateStatus(ProcessStage.Status.WARNING, "Failed to check if file " + sourceFile.getName() + " is moving: " + ex.getMessage());
            }

            if (otherThreadID != null) {
              if (otherThreadID.equals(getThreadID()))
                error("Cannot move two files with the same name to the same destination (" + sourceFile.getName() + ").");
              else
                error("There is already a move/archive action running within this context (" + toMove.getURI().getDecodedPath() + ").");

              // The loop stops at the first lock conflict. The error flag then makes success
              // false, so nothing is moved.
              break;
            }

            // preMoveFile registers the whole subtree in filesToMove and sources. The progress
            // total is twice that count: one step per URI update and one per file move.
            File targetFile = preMoveFile(sourceFile, destinationFolder, toMove.newName());

            if (wasCancelled())
              break;

            // A URI whose target could not be prepared is not locked. Any error set here still
            // fails the run at the check after the loop.
            if (hasError() || targetFile == null) {
              // Nothing to lock for this URI
              continue;
            }

            // Put a lock on the files
            try {
              String spath = sourceFile.getCanonicalPath();
              URILocker.lock(spath, getThreadID());
              filesAdded.add(spath);
            } catch (IOException ex) {
              updateStatus(ProcessStage.Status.WARNING, "Failed to add file " + sourceFile.getName() + " to list of moving files: " + ex.getMessage());
            }
            try {
              String tpath = targetFile.getCanonicalPath();
              URILocker.lock(tpath, getThreadID());
              filesAdded.add(tpath);
            } catch (IOException ex) {
              updateStatus(ProcessStage.Status.WARNING, "Failed to add file " + filterPath(targetFile) + " to list of moving files: " + ex.getMessage());
            }
          }

          // Locks taken so far are always released in the finally block below, even when
          // pre-moving stopped early on an error or cancel.
          boolean success = !hasError() && !wasCancelled();

          List<URIToIndex> moved = new ArrayList<URIToIndex>();
          try {
            if (success) {

              updateStatus(ProcessStage.Status.INPROGRESS, "Found " + this.filesToMove.size() + " URIs to " + (archiving ? "archive" : "move"), this.logMessages);

              // Look at all the URIs to move
              for (Long uriid : this.urisToMove.keySet()) {
                // Get the URI object
                URIToMove toMove = this.urisToMove.get(uriid);

                moveDatabaseObject(toMove.getURI(), toMove.getSourceFile(), toMove.titlePrefix(), toMove.getSourceFile().getParentFile(), destinationFolder, moved, true, db);

                if (hasError() || wasCancelled())
                  break;
              }

              success = !hasError() && !wasCancelled();

              // The URIs are moved first and if everything goes fine the files are moved
              if (success) {
                moveAllFiles();

                success = !hasError() && !wasCancelled();
              }
            }
          } finally {
            // Remove the lock on the files
            for (String path : filesAdded) {
              URILocker.unlock(path);
            }
          }

          int size = moved.size();

          if (success) {
            if (size > 0) {
              // Update the modification dates
              Date change_date = new Date();
              for (URIToIndex suburi : moved) {
                suburi.uri.setLastModified(change_date);
                URIRule.updateLastModifedForXRefs(suburi.uri, change_date, db);
              }
              if (this.resolveXRefs) resolveXRefs(moved, change_date, db);
              // The modification dates are committed and a new transaction is started before the
              // change batch is recorded.
              tr.commitAndStart();

              // We update the changes file
              ChangesManager changes = ChangesManager.getInstance();

              // Now explore the list of indexes to move and compile the list of groups to modify
              String batch = (archiving ? "Archiving " : "Moving ") + size + " file" + (size == 1 ? "" : "s") + "/folder" + (size == 1 ? "" : "s");
              changes.startBatch(db, batch);

              for (URIToIndex suburi : moved) {
                if (!suburi.removedGroups.isEmpty()) {
                  changes.deleteURI(db, batch, suburi.uri, suburi.removedGroups);
                }
                // An archive is always recorded as an archive action for the groups kept. A plain
                // move records a modify only when some groups were kept.
                if (archiving) {
                  changes.archiveURI(db, batch, suburi.uri, suburi.modifiedGroups());
                } else if (!suburi.modifiedGroups.isEmpty()) {
                  changes.modifyURI(db, batch, suburi.uri, suburi.modifiedGroups);
                }
                if (!suburi.addedGroups.isEmpty()) {
                  changes.createURI(db, batch, suburi.uri, suburi.addedGroups);
                }

                // Get all the URIs linking to this URI
                Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, suburi.uri);
                // Internal documents linking to a moved URI are also marked as changed, since
                // their links now point to the new path.
                for (URI uri2 : uris) {
                  if (!uri2.getExternal()) {
                    changes.modifyURI(db, batch, uri2);
                  }
                }
              }
              changes.completeBatch(db, batch);

              if (newTransaction)
                tr.commit();
            }
          } else {
            if (newTransaction)
              tr.abort();

            if (this.lastError != null)
              fail(this.lastError);
            complete("Failed");
            return false;
          }
          // This message is reached only after a successful run and reports the number of URIs
          // processed.
          complete("Successfully " + (archiving ? "archived" : "moved") + " " + size + " file" + (size == 1 ? "" : "s") + "/folder" + (size == 1 ? "" : "s"));

          return success;
        }
      } catch (StartTransactionException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction", this.logMessages);
        if (newTransaction)
          tr.abort();
      } catch (QueryFailedException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: " + e.getMessage(), this.logMessages);
        if (newTransaction)
          tr.abort();
      } catch (CommitTransactionException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction", this.logMessages);
        if (newTransaction)
          tr.abort();
      } finally {
        // The database is closed only when it was opened by this thread. A supplied database stays
        // open.
        if (newTransaction) {
          db.close();
          db = null;
        }
      }
    }
    // This is reached only after a caught database exception.
    return false;
  }

  /**
   * Cleanup the URIs to move (remove the sub folders)
   */
  private void cleanURIsToMove(Database db) {
    // Compute the main folders to list
    List<String> paths = new ArrayList<String>();
    for (Long uriid : this.urisToMove.keySet()) {
      URIToMove utm = this.urisToMove.get(uriid);
      try {
        // A failed lookup leaves the URI null. The later loop skips it, and the error already
        // recorded fails the run.
        utm.computeURI(db);
      } catch (QueryFailedException e) {
        error("Failed to retrieve URI with ID " + uriid);
        continue;
      }
      if (utm.getURI() == null) {
        error("Failed to retrieve URI with ID " + uriid);
        continue;
      }
      paths.add(utm.getURI().getPath());
    }
    List<Long> toremove = new ArrayList<Long>();
    for (Long uriid : this.urisToMove.keySet()) {
      URI u = this.urisToMove.get(uriid).getURI();
      if (u == null) {
        // Means there was an error and we don't do anything here
        continue;
      }
      for (String path : paths) {
        if (u.getPath().startsWith(path + "/"))
          toremove.add(uriid);
      }
    }
    // Removal is deferred to avoid changing the map while iterating over its key set. A URI nested
    // under two selected folders is listed twice; the second remove does nothing.
    while (!toremove.isEmpty()) {
      this.urisToMove.remove(toremove.remove(0));
    }
  }

  /**
   * Load the destination URI and folder
   */
  private void resolveDestinationURI(Database db) throws QueryFailedException {
    // First get the destination folder
    if (this.destinationURIID != null && this.destinationURIID != -1L) {
      URI uri = DatabaseQuery.getURIById(db, this.destinationURIID);
      if (uri == null) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to retrieve destination folder with URI ID " + this.destinationURIID, this.logMessages);
        return;
      }
      this.destination = new Destination(uri);

    } else if (this.destinationGroupURIID != null && this.destinationGroupURIID != -1L) {
      GroupURI gu = DatabaseQuery.getGroupURIById(db, this.destinationGroupURIID);
      if (gu == null) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to retrieve destination folder with GroupURI ID " + this.destinationGroupURIID, this.logMessages);
        return;
      }
      this.destination = new Destination(gu);

    } else if (destinationPath != null && destinationHost != null && destinationScheme != null && destinationPort != null) {
      // Look for this path in the database..
      String path = destinationPath.replaceAll("/$", "");
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, destinationScheme, destinationHost, destinationPort, path);
      if (uri == null) {
        // We may need to create the archive URI on demand..
        if (destinationPath.equals(this.archivePath)) {
          try {
            uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null, destinationScheme, destinationHost, destinationPort, destinationPath, null, null, null, "folder", false);
          } catch (DatabaseException e) {
            updateStatus(ProcessStage.Status.FAILED, "Failed to create archive folder URI: " + e.getMessage(), this.logMessages);
            return;
          }
          this.destination = new Destination(uri);
        } else if (destinationPath.startsWith(this.archivePath + '/')) {
          updateStatus(ProcessStage.Status.FAILED, "Invalid archive folder does not exist in the DB: " + this.destinationPath, this.logMessages);
          return;
        } else {
          // We could be moving to a URL and not the DB..
          GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, destinationScheme, destinationHost, destinationPort, destinationPath);
          if (guri == null) {
            updateStatus(ProcessStage.Status.FAILED, "Failed to retrieve destination folder with details " + destinationScheme + "://" + destinationHost + ":" + destinationPort + destinationPath, this.logMessages);
            return;
          }
          this.destination = new Destination(guri);
        }

      } else {
        this.destination = new Destination(uri);
      }

    } else if (this.destinationURL != null) {
      URL turl = null;
      try {
        turl = new URL(this.destinationURL.replaceAll("/$", ""));
      } catch (MalformedURLException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Invalid URL: " + this.destinationURL, this.logMessages);
        return;
      }

      // The URL host may be an alias. The field is overwritten with the resolved host name so
      // later queries use the canonical host.
      this.destinationHost = HostRule.resolveAlias(db, turl.getHost());
      Host thost = DatabaseQuery.getHostByName(db, this.destinationHost);
      if (thost == null) {
        updateStatus(ProcessStage.Status.FAILED, "Host or alias not found: " + this.destinationHost, this.logMessages);
        return;
      }
      // A URL with no explicit port is looked up on port 80, whatever the scheme.
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, turl.getProtocol(), this.destinationHost, (turl.getPort() == -1 ? DEFAULT_HTTP_PORT : turl.getPort()), turl.getFile());
      if (uri == null) {
        GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, turl.getProtocol(), this.destinationHost, (turl.getPort() == -1 ? DEFAULT_HTTP_PORT : turl.getPort()), turl.getFile());
        if (guri == null) {
          updateStatus(ProcessStage.Status.FAILED, "Failed to retrieve destination folder with URL " + this.destinationURL, this.logMessages);
          return;
        }
        this.destination = new Destination(guri);
      } else {
        this.destination = new Destination(uri);
      }

    } else {
      updateStatus(ProcessStage.Status.FAILED, "Missing details to retrieve destination", this.logMessages);
      return;
    }
  }

  /**
   * Prepare moving.
   * 
   * @param sourceFile The source file
   * @param destinationFolder The destination folder
   * @param newName An optional new name for the file
   */
  private File preMoveFile(File sourceFile, String destinationFolder, String newName) {
    if (wasCancelled())
      return null;
    String filename = sourceFile.getName();
    String extension = "";
    int j = filename.lastIndexOf('.');
    // Directories keep their whole name with no extension split. For a file "report.v2.xml" the
    // extension is ".xml" and only "report.v2" is replaced by newName.
    if (!sourceFile.isDirectory() && j != -1) {
      extension = filename.substring(j);
      filename = filename.substring(0, j);
    }
    if (newName != null) {
      filename = RuleUtils.replaceNonFilenameChars(newName);
    }
    File targetFile = new File(destinationFolder + File.separator + filename + extension);

    // Check if the file is already there
    if (!targetFile.getAbsolutePath().equalsIgnoreCase(sourceFile.getAbsolutePath())) {
      // We check for overwriting
      if (!handleOverwrite(targetFile))
        return null;
    }

    // Is there an action going on?
    String otherThreadID = null;
    try {
      otherThreadID = URILocker.getLocker(targetFile.getCanonicalPath());
    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to check if file " + filterPath(targetFile) + " is moving: " + ex.getMessage());
    }
    if (otherThreadID != null) {
      if (otherThreadID.equals(getThreadID()))
        error("Cannot move two files with the same name to the same destination (" + targetFile.getName() + ").");
      else
        error("There is already a move/archive action running within this context (" + filterPath(targetFile) + ").");

      return null;
    }

    if (wasCancelled())
      return null;

    // Get all the files to move
    if (sourceFile.exists()) {
      // Entries are keyed by File.getPath() of the source. moveDatabaseObject and moveAllFiles
      // look targets up with the same key, so both must build their source File the same way for
      // lookups to hit.
      this.filesToMove.put(sourceFile.getPath(), targetFile);
      this.sources.add(sourceFile);
      if (sourceFile.isDirectory()) {
        for (File subFile : sourceFile.listFiles()) {
          // Children are queued against the renamed parent folder (filename, which has no
          // extension for directories), with no new name of their own. A subfolder target is
          // therefore built under the parent's new name.
          preMoveFile(subFile, destinationFolder + File.separator + filename, null);
          if (wasCancelled())
            return null;
        }
      }
    } else {
      this.filesToMove.put(sourceFile.getPath(), targetFile);
      this.sources.add(sourceFile);

      updateStatus(ProcessStage.Status.WARNING, "File " + sourceFile.getName() + " does not exist, the URI will be moved", this.logMessages);
    }

    return targetFile;
  }

  /**
   * Move the URI in the database to the destination folder.
   * 
   * @param uri The URI to move.
   * @param sourceFile The source file.
   * @param prefix An optional prefix for the title.
   * @param rootFolder The folder the relative paths are computed from.
   * @param destinationFolder The destination folder.
   * @param toIndex Where to put the list of URIs that were modified
   * @param includeChildren Whether to also move the sub-URIs of a folder
   * @param db The database object
   */
  private void moveDatabaseObject(URI uri, File sourceFile, String prefix, File rootFolder, String destinationFolder, Collection<URIToIndex> toIndex, boolean includeChildren, Database db) {
    if (wasCancelled())
      return;

    this.currentProgress++;

    File targetFile = this.filesToMove.get(sourceFile.getPath());
    // A missing map entry is allowed only when the source file does not exist, as for sub-URIs
    // with no file on disk. The target is then derived from the path relative to rootFolder.
    // Example: root /site/a, source /site/a/x/y.xml, destination /d gives /d/x/y.xml.
    if (targetFile == null) {
      if (sourceFile.exists()) {
        error("Found URI " + uri.getId() + " with no target file attached (source is " + sourceFile.getPath() + ")");
        return;
      }
      String relativePath;
      try {
        relativePath = Files.path(rootFolder, sourceFile);
      } catch (IOException e) {
        error("Found URI " + uri.getId() + " with no target file attached (source is " + sourceFile.getPath() + ") and failed to create fake target file: " + e.getMessage());
        return;
      }
      targetFile = new File(destinationFolder + File.separator + relativePath);
    }

    // Make sure we have the list of groups that need to be updated in the changes.xml file
    Collection<Group> oldGroups = new ArrayList<Group>();
    try {
      oldGroups.addAll(DatabaseQuery.getGroupsByURIIdColNameNotEquals(db, uri.getId(), new String[] { "public" }));
    } catch (QueryFailedException e1) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to load index groups for URI " + uri.getId(), this.logMessages);
    }

    String docid = uri.getDocID();
    boolean newHost = !this.destination.getHost().getName().equals(uri.getHost().getName());
    boolean isDestinationArchived = false;
    try {
      isDestinationArchived = Files.isDescendantOf(this.archiveDirectory, targetFile);
    } catch (IOException e) {
      error("Failed to compute if the destination is archived: " + e.getMessage());
    }
    // A document id must stay unique per host. It is checked when changing host or when moving out
    // of the archive, where an active document may already hold that id. Moves within a host that
    // are not restores skip the check.
    if (docid != null && (newHost || uri.getPath().startsWith(this.archivePath) && !isDestinationArchived)) {
      // Check that the document ID does not exist
      URI otherOne = null;
      try {
        otherOne = DatabaseQuery.getUriByHostDocumentID(db, this.destination.getHost().getName(), docid);
      } catch (QueryFailedException e) {
        error("Failed to load another URI with Document ID " + docid + ": " + e.getMessage());
      }

      // Finding the same URI is not a conflict, which covers a case-only rename.
      if (otherOne != null && otherOne.getId().longValue() != uri.getId().longValue()) {
        error("Cannot move " + uri.getDisplayTitle() + " because the document with the path " + otherOne.getDecodedPath() + " already has the document ID " + docid);
        return;
      }
    }

    // Now look for a publication if necessary
    try {
      List<Publication> publications = DatabaseQuery.getPublicationsByRootURIGroups(db, uri.getId(), oldGroups.stream().map(Group::getName).collect(Collectors.toList()));
      if (publications != null && !publications.isEmpty()) {
        // Publication ids follow the same per-host rule as document ids, with the same conditions.
        if (newHost || uri.getPath().startsWith(this.archivePath) && !isDestinationArchived) {
          for (Publication publication : publications) {
            Publication otherOne = DatabaseQuery.getPublicationByPublicationIDHost(db, publication.getId(), this.destination.getHost());
            if (otherOne != null) {
              error("Cannot move " + uri.getDisplayTitle() + " because the document with ID " + otherOne.getRootURIId() + " already has the publication " + otherOne.getId());
              return;
            }
          }
        }
      }
    } catch (DatabaseException ex) {
      error("Failed to check for publication: " + ex.getMessage());
      return;
    }

    // Compute the new path
    String targetPath = RuleUtils.URLEncodeFilepath(this.destination.getDecodedPath() + "/" + filterPath(targetFile));

    updateStatus(ProcessStage.Status.INPROGRESS, (archiving ? "Archiving" : "Moving") + " URI " + uri.getId(), this.logMessages);

    // Is there another file that is going to create conflict?
    URI targetURI;
    try {
      targetURI = DatabaseQuery.getURIBySchemeHostPortPath(db, this.destination.getScheme(), 
          this.destination.getHost().getName(), 
          this.destination.getPort(), 
          targetPath);
    } catch (QueryFailedException e) {
      error("Failed to load target URI: " + e.getMessage());
      return;
    }
    if (!targetFile.getAbsolutePath().equalsIgnoreCase(sourceFile.getAbsolutePath())) {
      // We check for overwriting
      if (!handleOverwrite(targetURI, db))
        return;
    }

    // Start updating the database object
    URIToIndex result = new URIToIndex(uri);
    // The original location is kept because updateURIObject overwrites it, and sub-URIs are looked
    // up under the old folder location.
    String originalPath = uri.getPath();
    String originalScheme = uri.getScheme();
    String originalHost = uri.getHost().getName();
    Integer originalPort = uri.getPort();
    if (updateURIObject(db, uri, this.destination.getScheme(), this.destination.getHost().getName(), this.destination.getPort(), targetPath, prefix)) {
      try {
        Collection<Group> newGroups = DatabaseQuery.getGroupsByURIIdColNameNotEquals(db, uri.getId(), new String[] { "public" });
        // The group differences are set arithmetic. Example: old groups {A,B} and new groups {B,C}
        // give added {C}, removed {A} and modified {B}.
        result.addedGroups.addAll(newGroups);
        result.addedGroups.removeAll(oldGroups);
        result.removedGroups.addAll(oldGroups);
        result.removedGroups.removeAll(newGroups);
        result.modifiedGroups.addAll(oldGroups);
        result.modifiedGroups.retainAll(newGroups);
      } catch (QueryFailedException e1) {
        updateStatus(ProcessStage.Status.WARNING, "Failed to load index groups for URI " + uri.getId(), this.logMessages);
      }

      toIndex.add(result);
    }

    // This check covers errors from updateURIObject, so sub-URIs are not moved under a folder
    // whose own update failed.
    if (wasCancelled() || hasError())
      return;

    // Move the sub-URIs of a folder as well
    if (includeChildren && "folder".equals(uri.getType())) {
      // Get the sub URIs
      Collection<URI> subURIs;
      try {
        subURIs = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, originalScheme, originalHost, originalPort, originalPath + "/");
      } catch (QueryFailedException e) {
        error("Failed to load sub-URIs: " + e.getMessage());
        return;
      }
      for (URI subURI : subURIs) {
        // A child's source is resolved without the context path, while computeURI includes it. The
        // lookup key only matches if both forms give the same path string.
        File source = new File(URIRule.getRealPath(subURI.getPath()));
        moveDatabaseObject(subURI, source, null, rootFolder, destinationFolder, toIndex, false, db);
        if (wasCancelled() || hasError())
          break;
      }
    }
  }

  /**
   * Move all the files collected on the file system from their source to their target,
   * reverting the changes if there is an error or if the thread is cancelled.
   */
  private void moveAllFiles() {
    Map<String, String> filesMoved = new HashMap<String, String>();
    List<File> foldersCreated = new ArrayList<File>();
    List<File> foldersDeleted = new ArrayList<File>();
    while (!this.sources.isEmpty()) {
      if (wasCancelled()) {
        // Revert
        revertFilesMove(filesMoved, foldersCreated, foldersDeleted);
        return;
      }
      // Sources are popped in reverse order of discovery, so a folder's files and subfolders are
      // handled before the folder itself. By the time a non case-only folder is reached its
      // contents have already gone, and deleting the emptied source folder can succeed.
      File source = this.sources.pop();
      File target = this.filesToMove.get(source.getPath());
      if (target == null) {
        updateStatus(ProcessStage.Status.WARNING, "Failed to find target file for " + source.getName(), this.logMessages);
        continue;
      }
      // A case-only rename points source and target at the same entry on a case-insensitive file
      // system. The exists check and the folder create-then-delete path are skipped for it,
      // because the target already "exists" as the source itself.
      boolean changingCase = target.getAbsolutePath().equalsIgnoreCase(source.getAbsolutePath());
      this.currentProgress++;
      if (source.isFile()) {
        updateStatus(ProcessStage.Status.INPROGRESS, (archiving ? "Archiving" : "Moving") + " File " + source.getName(), this.logMessages);
        if (target.exists() && !changingCase) {
          error("Target file already exists: " + filterPath(target));
          continue;
        }

        // Make sure the target folder exists
        File dad = target.getParentFile();
        if (!ensureTargetFolderExists(dad, foldersCreated)) {
          // Failure
          error("Failed to create folder " + filterPath(dad));
          continue;
        }

        try {
          // A rename that fails without throwing is reported as an error, like one that throws.
          // The revert step still checks that the source is missing before moving anything back.
          if (!source.renameTo(target)) {
            error("Failed to " + (archiving ? "archive" : "move") + " file " + filterPath(target));
            continue;
          }
          filesMoved.put(target.getAbsolutePath(), source.getAbsolutePath());
        } catch (Exception e) {
          error("Failed to " + (archiving ? "archive" : "move") + " file " + filterPath(target));
          continue;
        }
      } else if (source.isDirectory()) {
        updateStatus(ProcessStage.Status.INPROGRESS, (archiving ? "Archiving" : "Moving") + " Folder " + source.getName(), this.logMessages);
        if (changingCase) {
          source.renameTo(target);
        } else {
          if (ensureTargetFolderExists(target, foldersCreated)) {
            if (!source.delete()) {
              error("Failed to delete source directory " + source.getName());
              continue;
            }
            foldersDeleted.add(source);
          } else {
            // Failure
            error("Failed to create directory " + filterPath(target));
          }
        }
      }
    }

    // If error then we rollback
    if (hasError()) {
      revertFilesMove(filesMoved, foldersCreated, foldersDeleted);
    }
  }

  /**
   * Ensure the target folder exists
   * 
   * @param dad The folder
   * @param foldersCreated Where the folders created are recorded
   * @return <code>true</code> if the folder exists or was created - <code>false</code> otherwise
   */
  private boolean ensureTargetFolderExists(File dad, List<File> foldersCreated) {
    // An existing path counts as success only if it is a directory. A plain file with the folder's
    // name fails the whole chain rather than being overwritten.
    if (dad.exists())
      return dad.isDirectory();

    // If not we need to create the parent
    if (!ensureTargetFolderExists(dad.getParentFile(), foldersCreated))
      return false;

    if (dad.mkdir()) {
      foldersCreated.add(dad);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Revert what we did in the case of any error
   * 
   * @param filesMoved
   * @param foldersCreated
   * @param foldersDeleted
   */
  private void revertFilesMove(Map<String, String> filesMoved, List<File> foldersCreated, List<File> foldersDeleted) {

    updateStatus(ProcessStage.Status.INPROGRESS, "Reverting " + filesMoved.size() + " files and " + (foldersCreated.size() + foldersDeleted.size()) + " folders");

    // Start by reverting all the files
    for (Map.Entry<String, String> file : filesMoved.entrySet()) {
      File target = new File(file.getKey());
      File source = new File(file.getValue());
      // Only files whose original location is now empty are moved back. This also covers entries
      // recorded although the rename did not happen.
      if (!source.exists()) {
        // We revert back
        try {
          FileUtils.moveFile(target, source);
        } catch (IOException e) {
          updateStatus(ProcessStage.Status.WARNING, "Failed to revert file " + target + " to " + source + ": " + e.getMessage());
        }
      }
    }

    // Now remove all the folders that were created
    while (!foldersCreated.isEmpty()) {
      List<File> removed = new ArrayList<File>();
      for (File folder : foldersCreated) {
        if (folder.exists()) {
          if (folder.delete())
            removed.add(folder);
        } else
          removed.add(folder);
      }

      // If nothing more at that level we break
      if (removed.isEmpty())
        break;

      foldersCreated.removeAll(removed);
    }

    if (!foldersCreated.isEmpty())
      updateStatus(ProcessStage.Status.WARNING, "Failed to revert creation of " + foldersCreated.size() + " folder(s)");

    // Now recreate all the folders that were deleted
    while (!foldersDeleted.isEmpty()) {
      List<File> created = new ArrayList<File>();
      for (File folder : foldersDeleted) {
        if (folder.exists() || folder.mkdir())
          created.add(folder);
      }

      // If nothing more at that level we break
      if (created.isEmpty())
        break;

      foldersDeleted.removeAll(created);
    }

    if (!foldersDeleted.isEmpty())
      updateStatus(ProcessStage.Status.WARNING, "Failed to revert deletion of " + foldersDeleted.size() + " folder(s)");
  }

  @Override
  public void error(String message) {
    // The latest message is kept so the run can report it through fail() after aborting.
    this.lastError = message;
    super.updateStatus(ProcessStage.Status.ERROR, message, this.logMessages);
  }

  /**
   * Check that the target file does not exist already
   * 
   * @param existing The existing file
   * @return <code>true</code> if the file does not exist - <code>false</code> otherwise
   */
  private boolean handleOverwrite(File existing) {
    if (existing.exists()) {
      error("Destination file " + filterPath(existing) + " already exists");
      return false;
    }

    return true;
  }

  /**
   * Check that the target URI does not exist already
   * 
   * @param target The existing URI
   * @param db The database
   * @return <code>true</code> if there is no such URI - <code>false</code> otherwise
   */
  private boolean handleOverwrite(URI target, Database db) {
    if (target != null) {
      error("Destination URI " + target.getDecodedPath() + "(URIID " + target.getId() + ") already exists");
      return false;
    }

    return true;
  }

  /**
   * Filter top level.
   * 
   * @param fullPath
   * @return String
   */
  private String filterPath(File fullPath) {
    // Before a destination is resolved, only the bare name is shown.
    if (this.destination == null)
      return fullPath.getName();
    final String destinationFolder = URIRule.getRealPath(Settings.getContextPath(), this.destination.getPath());
    // The trailing separator stops a sibling such as "/dest2" from matching "/dest". The result is
    // relative with "/" separators, for example "/dest/a/b.xml" gives "a/b.xml".
    if (fullPath.getAbsolutePath().startsWith(destinationFolder + File.separatorChar)) {
      return fullPath.getAbsolutePath().substring(destinationFolder.length() + 1).replace(File.separatorChar, '/');
    } else {
      try {
        return Files.path(new File(destinationFolder), fullPath);
      } catch (IOException ex) {
        return fullPath.getAbsolutePath();
      }
    }
  }

  /**
   * Updates a URI with the correct information just like when we add a URI BUT we keep the important GroupURIs and all the URIs linking to it.
   * 
   * @param db The database
   * @param uri The URI to modify
   * @param scheme The new scheme
   * @param host The new host
   * @param port The new port
   * @param path The new path
   * @param titlePrefix An optional prefix for the title
   * @return <code>true</code> if the URI was updated - <code>false</code> otherwise
   */
  public boolean updateURIObject(Database db, URI uri, String scheme, String host, Integer port, String path, String titlePrefix) {
    try {
      // Get the GroupURI that we are currently in
      Group sourceGroup = URIRule.getDefaultGroupForURI(uri);

      // To start with we determine the availability of host and groupURIs
      Host hostObj = DatabaseQuery.getHostByName(db, host);
      if (hostObj == null) {
        error("Invalid host " + host);
        return false;
      }

      // We change the object values
      uri.setScheme(scheme);
      uri.setHost(hostObj);
      uri.setPort(port);
      uri.setPath(path);
      // The prefix is applied only to a title the user set; untitled URIs keep deriving their
      // title.
      if (titlePrefix != null && uri.getUserTitle() != null)
        uri.setUserTitle(titlePrefix + uri.getUserTitle());

      // Update the groupURIs
      URIRule.updateGroupURIs(db, uri);

      // Archiving changes only the location and group URIs. XLink privileges and comment groups
      // are recomputed only for a real move.
      if (!this.archiving) {
        // Update the rights on the locator type for Documentation'
        Group destinationGroup = URIRule.getDefaultGroupForURI(uri);
        if (destinationGroup != null) {
          Collection<Group> editGroups = GroupRule.getEditGroups(db, destinationGroup, uri);
          Group admin = DatabaseQuery.getGroupByName(db, "admin");

          // We need to update the privileges for the xrefs
          Object pred = Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[] { "Documentation%", "XRef%" });
          for (Locator loc : uri.getLocatorsCol()) {
            // Now get all the links pointing to this locator
            for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(pred)) {
              XLink xl = lfx.getXLink();

              // Skip xrefs from outside the group
              if (!XLinkRule.belongsToGroup(xl, sourceGroup))
                continue;

              // Now compute the privileges
              Collection<Group> newGroups;
              if (xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation")) {
                newGroups = editGroups;
              } else {
                newGroups = XLinkRule.getXRefGroups(xl, db);
                // XRef links always keep the admin group, in addition to the groups computed from
                // the link.
                if (!newGroups.contains(admin))
                  newGroups.add(admin);
              }

              // Now make sure the array is to be modified
              if (newGroups != null && GroupRule.areGroupsDifferent(newGroups, XLinkRule.getGroups(xl))) {
                XLinkRule.modifyGroups(db, xl, newGroups);

                // We do not forget the replies!
                for (XLink reply : xl.getRepliesCol()) {
                  XLinkRule.modifyGroups(db, reply, newGroups);
                }
              }
            }
          }

          // Update the rights for the XLinks
          XLink xl = uri.getXLink();
          if (xl != null) {
            Collection<Group> allGroups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
            XLinkRule.modifyGroups(db, xl, allGroups);
            Collection<XLink> replies = xl.getRepliesCol();
            for (XLink reply : replies) {
              if ("uri-properties".equals(reply.getContentRole()))
                XLinkRule.modifyGroups(db, reply, allGroups);
              else if ("publication".equals(reply.getContentRole()) && XLinkRule.belongsToGroup(reply, sourceGroup))
                XLinkRule.modifyGroups(db, reply, editGroups);
            }
          }
        }

        // Do we need to add a new group?
        if (!this.commentGroups.isEmpty()) {
          Group group = DatabaseQuery.getGroupById(db, getGroupID());
          XLinkRule.addGroupsByURI(db, uri, group, commentGroups.toArray(new String[0]), Predicates.predicateXLinkForLocatorNotContentRoleStartsWith(db, new String[] { "Documentation", "XRef" }));
        }
      }

      return true;
    } catch (DatabaseException ex) {
      error("Failed to " + (archiving ? "archive " : "move ") + "URI " + uri.getId() + ": " + ex.getMessage());
      return false;
    }
  }

  /**
   * Create a new move/archive thread.
   * 
   * @param archive Whether the thread archives or moves the resources.
   * @param username The username of the owner of this thread.
   * @param group The group for the messages etc...
   * 
   * @return A new instance of a thread.
   */
  public static MoveURIThread newInstance(boolean archive, String username, Group group) {
    return new MoveURIThread(archive, username, group);
  }

  /**
   * Resolves the XRefs of the PSML documents moved, as ResolveXRefsThread does for a folder; a
   * document that fails is reported as a warning.
   */
  private void resolveXRefs(List<URIToIndex> moved, Date date, Database db) throws QueryFailedException {
    Group group = DatabaseQuery.getGroupById(db, getGroupID());
    Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
    for (URIToIndex suburi : moved) {
      URI u = suburi.uri;
      if (URIRule.isFolder(u) || !u.getPath().endsWith(".psml")) continue;
      XRefMediator mediator = new XRefMediator(group, u, author, null, date, db);
      mediator.setCreateEdit(true);
      mediator.setFailOnFirstError(false);
      try {
        mediator.mediateNewDocument(new DocumentContentResolver(u.getId(), group.getName()).getContent(db));
      } catch (XRefException | URIException ex) {
        updateStatus(ProcessStage.Status.WARNING, "Failed to resolve XRefs for "+u.getDecodedPath()+": "+ex.getMessage());
      }
    }
  }

  /*
   * --------------------------------------------------------------------- INTERNAL CLASSES ---------------------------------------------------------------------
   */

  /**
   * Class to track resources moved.
   */
  protected static final class URIToIndex {
    /**
     * The URI that was modified/deleted/added.
     */
    private final URI uri;

    /**
     * The groups that were removed.
     */
    private final List<Group> removedGroups = new ArrayList<Group>();

    /**
     * The groups that were added.
     */
    private final List<Group> addedGroups = new ArrayList<Group>();

    /**
     * The groups that were modified.
     */
    private final List<Group> modifiedGroups = new ArrayList<Group>();

    /**
     * Construct a new index to track movements.
     * 
     * @param document The URI that was moved.
     */
    public URIToIndex(URI document) {
      this.uri = document;
    }

    public URI uri() {
      return uri;
    }

    public List<Group> addedGroups() {
      return addedGroups;
    }

    public List<Group> removedGroups() {
      return removedGroups;
    }

    public List<Group> modifiedGroups() {
      return modifiedGroups;
    }
  }

  /**
   * Internal details.
   */
  protected static final class URIToMove {

    private final Long uriid;

    private File sourceFile;

    private URI uri = null;

    private final String newName;

    private final String titlePrefix;

    public URIToMove(Long id, String name, String prefix) {
      this.uriid = id;
      if (prefix != null && !prefix.isEmpty())
        this.titlePrefix = prefix;
      else
        this.titlePrefix = null;
      if (name != null && !name.isEmpty())
        this.newName = name;
      else
        this.newName = null;
    }

    public void computeURI(Database db) throws QueryFailedException {
      this.uri = DatabaseQuery.getURIById(db, this.uriid);
      // If no URI exists for the id, the URI and source file are left null.
      if (this.uri != null)
        this.sourceFile = new File(URIRule.getRealPath(Settings.getContextPath(), this.uri.getPath()));
    }

    public URI getURI() {
      return this.uri;
    }

    public File getSourceFile() {
      return this.sourceFile;
    }

    /**
     * @return the uriid
     */
    public Long uriid() {
      return uriid;
    }

    /**
     * @return the newName
     */
    public String newName() {
      return newName;
    }

    /**
     * @return the titlePrefix
     */
    public String titlePrefix() {
      return titlePrefix;
    }
  }

  /**
   * Class to track the URI Destination.
   */
  protected static final class Destination {
    /**
     * The destination URI.
     */
    private final URI uri;

    /**
     * The destination GroupURI.
     */
    private final GroupURI guri;

    /**
     * Construct a destination from a URI.
     * 
     * @param document The destination URI.
     */
    public Destination(URI document) {
      this.uri = document;
      this.guri = null;
    }

    /**
     * Construct a destination from a GroupURI.
     * 
     * @param gu The destination GroupURI.
     */
    public Destination(GroupURI gu) {
      this.uri = null;
      this.guri = gu;
    }

    public String getScheme() {
      // A destination wraps exactly one of uri or guri. A null uri means the GroupURI is used.
      return uri == null ? this.guri.getScheme() : this.uri.getScheme();
    }

    public Host getHost() {
      return uri == null ? this.guri.getHost() : this.uri.getHost();
    }

    public Integer getPort() {
      return uri == null ? this.guri.getPort() : this.uri.getPort();
    }

    public String getDecodedPath() {
      return uri == null ? GroupURIs.truncatePath(URLCoder.decode(this.guri.getPath())) : this.uri.getDecodedPath();
    }

    public String getPath() {
      // GroupURI paths are truncated before use, unlike URI paths, which are used as stored.
      return uri == null ? GroupURIs.truncatePath(this.guri.getPath()) : this.uri.getPath();
    }
  }
}
