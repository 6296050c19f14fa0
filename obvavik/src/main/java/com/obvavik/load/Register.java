package com.obvavik.load;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.load.LoadingThread.OverwriteBehavior;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is used to register files and URLs and move the files to their new location.
 */
public final class Register implements LoadingThreadAction {

  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(Register.class);

  /**
   * Used to replace all folder names when resolving the future real name of a folder
   */
  private static final String STAR = "*";

  private static final String SLASH = "/";

  private static final char SLASH_CHAR = '/';

  public static final String MANIFEST_FILE_NAME = "uploaded-uris.xml";

  /**
   * The parent thread
   */
  private final LoadingThread parent;

  /**
   * The zone to register file in
   */
  private final LoadingZone loadingZone;

  /**
   * The target folder
   */
  private final URL url;

  /**
   * What to do in case of an overwrite
   */
  private final OverwriteBehavior overwrite;

  /**
   * A list of files to register
   */
  private final List<IncomingFile> filesToRegister = new ArrayList<>();

  /**
   * A list of URLs to register
   */
  private final List<IncomingFile> urlsToRegister = new ArrayList<>();

  /**
   * The URI history event labels to apply to all new and modified URIs
   */
  private final String[] uriHistoryEventLabels;

  /**
   * Should the properties be overridden
   */
  private boolean overwriteProperties = false;

  /**
   * Should a manifest file be created with all uris uploaded
   */
  private boolean createManifest = true;

  /**
   * The list of GroupURIs found that are possible parents.
   */
  private final List<GroupURI> guris = new ArrayList<>();

  /**
   * All backups for the existing files
   *
   * map the path of the incoming file with the backup file
   */
  private final Map<String, File> backups = new HashMap<>();

  private int currentFile = 0;

  private volatile boolean cancelled = false;

  private boolean overwriteChecked = false;

  private List<IncomingFile> filesWithMetadataCreated = new ArrayList<>();

  private List<Long> createdFolderURIID = new ArrayList<>();

  private Long destinationFolderURIID = null;

  private XMLWriter urisOutput = null;

  private Collection<Long> created = new ArrayList<>();

  /**
   * A map to keep real name for folders already checked ( may save lots of queries )
   *
   * The map is between a truncated path and the resolved real path
   */
  private final Map<String, String> realPaths = new HashMap<>();

  public Register(LoadingThread dad, LoadingZone zone, URL folderurl, OverwriteBehavior behavior, boolean manifest, String[] eventLabels) {
    this.parent = dad;
    this.loadingZone = zone;
    this.url = folderurl;
    this.overwrite = behavior;
    this.createManifest = manifest;
    this.uriHistoryEventLabels = eventLabels;
  }

  public void setOverwriteProperties(boolean overwriteProperties) {
    this.overwriteProperties = overwriteProperties;
  }

  @Override
  public String name() {
    return "Register";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.currentFile);
    out.field("total", this.filesToRegister.size()+this.urlsToRegister.size());
    out.field("name", name(), FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * @return <code>true</code> if the URI was created during this action.
   */
  public boolean wasCreated(Long uriid) {
    return this.created.contains(uriid);
  }

  /**
   * 1) Opens a database connection
   * 2) Opens a transaction
   * 3) Checks if the destination of each file exists
   * 4) If overwrite is disabled and a file exists, sets the status of the action to FAILED
   * 5) Returns an overwrite summary, records the files with metadata created
   *
   * @return an overwrite summary with all files already existing in the destination folder or <code>null</code>
   *         if overwrites were prohibited or an error occurred.
   */
  public OverwriteSummary checkOverwrite() {

    // If already checked, return an empty summary
    if (this.overwriteChecked) return new OverwriteSummary(null, null);

    final Database db;
    try {
      db = Database.open();

    } catch (OpenDatabaseException e) {
      parent.fail("Failed to open the database:" + e.getMessage());
      return null;
    }

    // Abort check
    if (this.cancelled) {
      db.close();
      return null;
    }

    final Transaction tr = new Transaction(db);
    try {
      tr.begin();

      final OverwriteSummary summary = checkOverwrite(db);
      // Set before the null check so perform() may run even after a failed check; the failure
      // itself is reported through the parent.
      this.overwriteChecked = true;

      // The summary is null if an error occurs
      if (summary == null) {
        tr.abort();
        return null;
      }

      tr.commit();
      return summary;

    } catch (DatabaseException e) {
      this.parent.fail("Failed to check for overwrite: "+e.getMessage());
      tr.abort();
      return null;

    } finally {
      db.close();
    }
  }

  public void perform() {
    // perform() relies on checkOverwrite() having resolved real paths and the metadata list, so it
    // refuses to run otherwise.
    if (!this.overwriteChecked) {
      this.parent.fail("Should check for overwrite first!");
      return;
    }

    final Database db;
    try {
      db =  Database.open();
    } catch (OpenDatabaseException e) {
      this.parent.fail("Failed to open the database:" + e.getMessage());
      return;
    }

    // Abort check
    if (this.cancelled) {
      db.close();
      return;
    }

    // Files registered but that needs to be reverted
    final Transaction tr = new Transaction(db);
    // Holds every file not yet committed; the entries are removed only after each commit, so
    // revert never undoes work already persisted.
    final List<IncomingFile> torevert = new ArrayList<>(this.filesToRegister);
    torevert.addAll(this.urlsToRegister);
    FileOutputStream urisOutputStream = null;

    try {
      tr.begin();

      // load the group
      final Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());

      // Important, retrieve the list of valid Group URIs, stop if none
      if (!ensureValidParentGroupURIs(db)) {
        tr.abort();
        return;
      }

      final Member author = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());

      // check the target folder exists in the database
      if (!ensureFolderURIExists(db, tr)) {
        tr.abort();
        return;
      }

      // create the manifest file, if it fails, just warn
      urisOutputStream = prepareManifestFile(author, group);

      // move the files one by one and commit every 1000 files
      List<IncomingFile> registered = new ArrayList<>();
      for (IncomingFile toRegister : this.filesToRegister) {
        if (this.cancelled) break;

        try {
          // Keep the original full path in case the flag should be cleared
          // only if we are sure it's been moved
          // This path is absolute
          String originalFullPath = toRegister.getFile().getAbsolutePath();

          // Resolve the file if it is marked 'resolve'
          toRegister.resolve();

          // check doc ID - abort if invalid
          if (!checkDocID(toRegister, db, false, author)) {
            revert(torevert);
            cleanup();
            tr.abort();
            closeManifestFile(urisOutputStream);
            return;
          }

          // Move the file to its new location in the loading zone
          if (!moveFile(toRegister, db)) {
            // if the move failed, abort the whole job as it might be a file system error
            revert(torevert);
            cleanup();
            tr.abort();
            closeManifestFile(urisOutputStream);
            return;
          }

          // CANCEL
          if (this.cancelled) break;

          // register the new URI in the database or update an existing one
          final URI uri = registerFile(db, toRegister, author);

          // CANCEL
          if (this.cancelled) break;

          // If the URI is null at that point, it failed
          if (uri == null) {
            revert(torevert);
            cleanup();
            tr.abort();
            closeManifestFile(urisOutputStream);
            return;
          }

          // associate to import
          toRegister.setUriID(uri.getId());

          // CANCEL
          if (this.cancelled) break;

          // Clear all attributes from the original file to avoid re-checking the file
          FileAttributes.clear(new File(originalFullPath));

          // update counter
          this.currentFile++;

          // output
          this.parent.updateStatus(Status.INPROGRESS,
              "Registered file "+toRegister.getFile().getName()+" as URI "+uri.getId());

          // add the URI to the manifest file, won't commit
          addURIToManifestFile(uri);

          // count how many registered since last commit
          registered.add(toRegister);
          // Committing every 1000 files bounds the transaction size; the committed files are
          // dropped from the revert list so a later failure leaves them in place.
          if (registered.size() == 1000) {
            tr.commitAndStart();
            torevert.removeAll(registered);
            registered.clear();
          }

        } catch (DatabaseException ex) {
          // close the output
          closeManifestFile(urisOutputStream);
          // revert and stop
          revert(torevert);
          cleanup();
          this.parent.fail("Failed to register file "+ toRegister.getFile().getName()+
              ": "+ex.getMessage());
          return;
        }
      }

      // commit all files still to commit
      tr.commitAndStart();
      torevert.removeAll(registered);
      // register the URLs and commit every 1000 URLs
      for (IncomingFile toRegister : this.urlsToRegister) {
        if (this.cancelled) break;

        try {
          // Resolve the file
          toRegister.resolve();

          // check doc ID - abort if invalid (URLs can have a Doc ID)
          if (!checkDocID(toRegister, db, true, author)) {
            revert(torevert);
            cleanup();
            tr.abort();
            closeManifestFile(urisOutputStream);
            return;
          }

          // CANCEL
          if (this.cancelled) break;

          // register the new URI in the database or update an existing one
          Object results[] = registerURL(db, group, toRegister, author);
          // registerURL returns null for URLs it skips with a warning; these are still counted and
          // kept, so one bad URL does not stop the batch.
          URI uri = results == null ? null : (URI) results[0];

          // CANCEL
          if (this.cancelled) break;

          // Save the ID if available
          if (uri != null) {
            // associate the URI from the import
            toRegister.setUriID(uri.getId());

            // output info
            this.parent.updateStatus(Status.INPROGRESS,
                "Registered URL "+toRegister.getFile().getName()+" as URI "+uri.getId());

            // add the URL to the manifest file (won't commit)
            addURLToManifestFile(uri, (GroupForURI)results[1]);
          }

          // update counter
          this.currentFile++;

          // count how many registered since last commit
          registered.add(toRegister);
          if (registered.size() == 1000) {
            tr.commitAndStart();
            torevert.removeAll(registered);
            registered.clear();
          }

        } catch (DatabaseException e) {
          // close the output
          closeManifestFile(urisOutputStream);
          // revert and stop
          revert(torevert);
          cleanup();
          this.parent.fail("Failed to register file "+toRegister.getFile().getName()+": "+e.getMessage());
          return;
        }
      }

      // commit all files
      tr.commit();

      // close the output
      closeManifestFile(urisOutputStream);

      // Delete remaining files and folders in the zone
      cleanupFolders();

    // Unexpected error
    } catch (Throwable ex) {
      // close the output
      closeManifestFile(urisOutputStream);
      // try to revert
      revert(torevert);
      cleanup();
      this.parent.fail("Failed to run register action "+": "+ex.getMessage());
      GENERAL_LOGGER.error("Failed to run register action", ex);
      tr.abort();

    } finally {
      db.close();
    }
  }

  public void addFiles(Collection<IncomingFile> files) {
    this.filesToRegister.addAll(files);
  }

  public void addURL(IncomingFile incomingUrl) {
    if (!this.urlsToRegister.contains(incomingUrl)) {
      this.urlsToRegister.add(incomingUrl);
    }
  }

  /**
   * Returns the original backup file of an existing file in the zone.
   *
   * @param original The original file
   *
   * @return The original backup file, possibly <code>null</code>.
   */
  public File getBackupFile(IncomingFile original) {
    return this.backups.get(original.getPath());
  }

  /**
   * @return List of IncomingFile with metadata created/overwrite
   */
  public List<IncomingFile> getFilesWithMetadataCreated() {
    return this.filesWithMetadataCreated;
  }

  private FileOutputStream prepareManifestFile(Member author, Group group) {
    // The manifest is optional: any missing input or a failure only gives a warning and a null
    // stream, and every later manifest call then does nothing.
    if (author == null || group == null || !createManifest) return null;

    File tempFolder = MemberTempFiles.getTempFolder(author, group);

    String uploadid = this.loadingZone.uploadID();
    // The upload ID prefix keeps manifests from different uploads by the same member in the same
    // group apart.
    String manifestName = (uploadid != null ? uploadid + '-' : "")+Register.MANIFEST_FILE_NAME;

    File outputFile = new File(tempFolder, manifestName);

    FileOutputStream urisOutputStream = null;
    try {
      if (!outputFile.exists() && !outputFile.createNewFile()) {
        this.parent.updateStatus( Status.WARNING,
            "Failed to create manifest file "+outputFile.getAbsolutePath());
        return null;
      }
      // An existing manifest with the same name is truncated, not appended to.
      urisOutputStream = new FileOutputStream(outputFile);
      this.urisOutput = new XMLWriterImpl(new OutputStreamWriter(urisOutputStream, StandardCharsets.UTF_8));
      this.urisOutput.openElement("uris");

      return urisOutputStream;

    } catch (IOException e) {
      this.parent.updateStatus( Status.WARNING,
          "Failed to create/write to manifest file: "+e.getMessage());
      this.urisOutput = null;
      if (urisOutputStream != null) {
        try {
          urisOutputStream.close();
        } catch (IOException closeEx) {
          this.parent.updateStatus(Status.WARNING, "Failed to close manifest file: "+closeEx.getMessage());
        }
      }
    }
    return null;
  }

  private void addURLToManifestFile(URI uri, GroupForURI gfu) {
    if (this.urisOutput == null || uri == null) return;
    try {
      UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML);
      p.writeExternalURI(uri, gfu);
      this.urisOutput. writeXML(p.toString());

    } catch (IOException e) {
      this.parent.updateStatus(Status.WARNING, "Failed to write URL "+uri.getId()+" to manifest file: "+e.getMessage());
    }
  }

  private void addURIToManifestFile(URI uri) {
    if (this.urisOutput == null || uri == null) return;
    try {
      UniversalPrinter p = UniversalPrinter.newWriter(OutputType.XML);
      p.writeURI(uri);
      this.urisOutput. writeXML(p.toString());

    } catch (IOException e) {
      this.parent.updateStatus(Status.WARNING, "Failed to write URI "+uri.getId()+" to manifest file: "+e.getMessage());
    }
  }

  private void closeManifestFile(FileOutputStream stream) {
    // Both the writer and the stream must exist; the root element opened in prepareManifestFile is
    // closed here so the XML is well formed.
    if (this.urisOutput == null || stream == null) return;
    try {
      this.urisOutput.closeElement();
      this.urisOutput.close();

      stream.close();

    } catch (IOException e) {
      this.parent.updateStatus(Status.WARNING, "Failed to close manifest file: "+e.getMessage());
    }
    this.urisOutput = null;
  }

  /**
   * Note: may run on an online server
   *
   * <ol>
   * <li>Checks if the destination of each file exists</li>
   * </ol>
   *
   * @return An overwrite summary
   */
  private OverwriteSummary checkOverwrite(Database db) {
    String destinationFolder = this.url.getPath();

    File afolder = new File(URIRule.getRealPath(destinationFolder));

    OverwriteSummary summary = new OverwriteSummary(afolder, destinationFolder);
    boolean foundExisting = false;
    for (IncomingFile file : this.filesToRegister) {
      File destination = computeDestination(file, db);

      // OVERWRITE and RENAME never block, so for them only metadata files are checked; every other
      // behaviour builds the summary of existing and new objects.
      if (this.overwrite != OverwriteBehavior.OVERWRITE && this.overwrite != OverwriteBehavior.RENAME) {
        if (destination.exists()) {
          // FAIL stops at the first existing destination, so the summary is never returned
          // partially filled for this behaviour.
          if (this.overwrite == OverwriteBehavior.FAIL) {
            this.parent.fail("Document "+file.getPath()+ " already exists and overwrite is disabled.");
            return null;
          }
          try {
            summary.addExistingObject(file);
            foundExisting = true;
          } catch (IOException ex) {
            this.parent.fail("Failed to compute path for document "+file.getPath()+": "+ex.getMessage());
            return null;
          }
        } else {
          try {
            summary.addObjectToCreate(file);
          } catch (IOException ex) {
            this.parent.fail("Failed to compute path for document "+file.getPath()+": "+ex.getMessage());
            return null;
          }
        }

        // Is there already a metadata file (possibly imported)
      } else if ((this.overwriteProperties || !destination.exists()) && file.checkMetadataFile(this.loadingZone)) {
        this.filesWithMetadataCreated.add(file);
      }

    }

    // With no clash found, these behaviours return an empty summary so the caller can proceed
    // without showing one.
    if (  (this.overwrite == OverwriteBehavior.SUMMARY_IF_NEEDED ||this.overwrite == OverwriteBehavior.FAIL)
        && !foundExisting) {
      return new OverwriteSummary(afolder, destinationFolder);
    }

    return summary;
  }

  private File computeDestination(IncomingFile file, Database db) {
    String filepath = file.getPath();
    String realpath = realPath(filepath, db);
    // update the path of the file to the resolved real path
    file.updatePath(realpath);

    File afolder = new File(URIRule.getRealPath(this.url.getPath()));
    File destination = new File(afolder, realpath);

    if (  destination.exists()
       && (this.overwrite == OverwriteBehavior.RENAME || this.overwrite == OverwriteBehavior.SUMMARY_RENAME)) {
      // Only a dot after the first character counts as an extension separator, so a name like
      // ".hidden" gets a suffix at its end rather than before the dot.
      int lastDot = filepath.lastIndexOf('.');
      String originalPath, extension;
      if (lastDot > 0) {
        originalPath = filepath.substring(0, lastDot);
        extension = filepath.substring(lastDot);
      } else {
        originalPath = filepath;
        extension = "";
      }
      String newpath = null;
      int counter = 1;
      // Tries "name-1.ext", "name-2.ext" and so on until a free destination is found; each
      // candidate goes through realPath again so existing folder casing is respected.
      while (destination.exists()) {
        newpath = originalPath+'-'+(counter++)+extension;
        destination = new File(afolder, realPath(newpath, db));
      }

      // The file path is updated twice: first to the real path, then, when renamed, to the
      // suffixed path built from the original unresolved path.
      file.updatePath(newpath);
    }

    return destination;
  }

  /**
   * Deletes remaining files and empty directories inside the base folder of the zone.
   */
  private void cleanupFolders() {
    File[] remainings = this.loadingZone.baseDirectory().listFiles();
    if (remainings != null) {
      for (File file : remainings) {
        // listFiles() is not recursive, so a non-empty directory fails to delete here and is only
        // scheduled for deletion on exit.
        if (!file.delete()) {
          file.deleteOnExit();
        }
      }
    }
  }

  /**
   * <ol>
   * <li>Delete all the backuped original files (e.g. overwritten files)
   * </ol>
   */
  public void cleanup() {
    while (!this.backups.isEmpty()) {
      // Drains the map one entry at a time; any backup that cannot be deleted now is scheduled for
      // deletion when the JVM exits.
      File backup = this.backups.remove(this.backups.keySet().iterator().next());
      if (backup.exists() && !backup.delete()) {
        backup.deleteOnExit();
      }
    }
  }

  public List<Long> getCreatedFolderURIIDs() {
    return this.createdFolderURIID;
  }

  public Long getDestinationFolderURIID() {
    return this.destinationFolderURIID;
  }

  /**
   * Tries to revert a move: move the file back and rename its backup if any.
   *
   * @param torevert List of file to try and revert
   **/
  private void revert(Collection<IncomingFile> torevert) {
    for (IncomingFile toRegister : torevert) {
      String path = toRegister.getPath();
      File original = new File(this.loadingZone.baseDirectory(), path);

      // The original file should not exist
      if (original.exists()) continue;

      // Move the file back to its original location
      if (!moveFile(toRegister.getFile(), original)) {
        this.parent.updateStatus(Status.WARNING,
            "Failed to revert to original file "+original.getAbsolutePath());
      }

      // restore backup
      if (this.backups.containsKey(path)) {
        File backup = this.backups.get(path);
        // The backup is renamed back to the destination that the incoming file now points to,
        // restoring the overwritten file there.
        if (!backup.renameTo(new File(toRegister.getFile().getAbsolutePath()))) {
          this.parent.updateStatus(Status.WARNING,
              "Failed to revert backup file "+backup.getAbsolutePath());
        }
        this.backups.remove(path);
      }
    }
  }

  /**
   * Find the real-path for a file based on its calculated path.
   *
   * Each parent folder is looked up in the database: if a URI exists for it, its
   * real path is used, otherwise {@link #STAR} is recorded for it and the rest of
   * the path is appended as is.
   *
   * Using this in conjunction with a summary overwrite behaviour allows the
   * correct display of overwrites in case the target folder already exists.
   *
   * @param filepath The path of the file relative to the target folder
   * @param db       The database to use
   *
   * @return The real path of the file relative to the target folder
   */
  private String realPath(String filepath, Database db) {
    String realDestination = "";
    String[] folders = filepath.split(Register.SLASH);
    // Look for a URI which matches the path and check behaviour for each
    for (int i = 0; i < folders.length; i++) {
      // The loop visits every path segment, including the file name itself, so the last cached
      // real path covers the whole file path; empty segments from a leading or doubled slash are
      // skipped.
      if (folders[i].isEmpty()) continue;

      // path to test is the parent folder of the file
      String subfolder = join(folders, 0, i);
      // This does not filter out any resources
      String path = buildPath(subfolder);

      // Cached per encoded path so that sibling files under the same folder reuse one database
      // lookup; an unmatched folder is cached as the star marker.
      String realPath = this.realPaths.get(path);
      if (realPath == null) {

        URI uri = null;
        try {
          int port = this.url.getPort();
          if (port == -1) {
            port = Rules.getDefaultPort(this.url.getProtocol());
          }
          uri = DatabaseQuery.getURIBySchemeHostPortPath(
              db, this.url.getProtocol(), this.url.getHost(), port, path);

        } catch (QueryFailedException e) {
          parent.updateStatus(Status.WARNING, "Failed to retrieve URI for file "+subfolder);
        }

        if (uri != null) {
          realPath = buildPathFromURI(subfolder, uri);
        } else {
          // Use a star to say anything
          realPath = STAR;
        }
        this.realPaths.put(path, realPath);
      }

      // Star was set
      if (STAR.equals(realPath)) {
        // Then we need to append all the other folders
        realDestination += (i == 0 ? "" : SLASH)+join(folders, i, folders.length-1);
        return realDestination;
      }

      // A found URI supplies the full real path up to this segment, so it replaces rather than
      // extends the previous value.
      realDestination = realPath;
    }

    return realDestination;
  }

  /**
   * Join strings between two boundaries
   *
   * @param strings List of string - CANNOT be NULL
   * @param from    Index of first string
   * @param until   Index of last string - inclusive
   * @return the strings joined with slashes
   */
  private static String join(String[] strings, int from, int until) {
    StringBuilder s = new StringBuilder();
    // The upper bound is inclusive: join(["a","b","c"], 0, 1) gives "a/b".
    for (int i = from; i <= until; i++) {
      s.append(i == from? "" : SLASH).append(strings[i]);
    }
    return s.toString();
  }

  /**
   * Note: may run on an online server
   *
   * @return <code>false</code> if the list is empty.
   */
  private boolean ensureValidParentGroupURIs(Database db) {
    String scheme = this.url.getProtocol();
    String host = this.url.getHost();
    int port = this.url.getPort();
    if (port == -1) {
      port = Rules.getDefaultPort(scheme);
    }

    // Replace the non folder characters before encoding the path
    String newPath = RuleUtils.replaceNonFolderCharsKeepSlashes(this.url.getPath());
    String encodedPath = RuleUtils.URLEncodeFilepath(newPath);

    try {
      // Firstly, get the list of possible parent groups with the full path
      // e.g. /content/locale/fr/article
      this.guris.addAll(URIRule.matchGroupURIs(db, scheme, host, Integer.valueOf(port), encodedPath));

      // Then add the group URIs matching the subpath
      this.guris.addAll(DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme, host, Integer.valueOf(port),
          encodedPath));

      if (this.guris.isEmpty()) {
        this.parent.fail("Invalid destination URL: no parent group folders found.");
      }
      // An empty list has already been reported as a failure, so the caller only needs to abort.
      return !this.guris.isEmpty();

    } catch (DatabaseException ex) {
      this.parent.fail("Failed to load parent group folders: "+ex.getMessage()+".");
      return false;
    }
  }

  /**
   * It is assumed that the parent groups have been retrieved in advanced, using
   * the {@link #ensureValidParentGroupURIs(Database)} method.
   *
   * This attempts to find any valid parent groups for the path.
   *
   * @param path the path of a file or folder
   * @return the list of ancestor groups.
   */
  private List<GroupURI> filterGroupURIs(String path) {
    List<GroupURI> filtered = new ArrayList<>();
    if (path == null) return filtered;

    // check what group is valid for this folder
    for (GroupURI guri : this.guris) {
      // Compared case-insensitively against the truncated group URI path; a group is kept when the
      // file path lies inside it.
      if (path.toLowerCase().startsWith(GroupURIs.truncatePath(guri.getPath().toLowerCase()))) {
        filtered.add(guri);
      }
    }
    return filtered;
  }

  /**
   * Note: may run on an online server
   *
   * <ol>
   * <li>Check that each folder exists in the database, if not create them</li>
   * <li>If this fails, the action fails</li>
   * </ol>
   */
  private boolean ensureFolderURIExists(Database db, Transaction tr) {
    String scheme = this.url.getProtocol();
    String host = this.url.getHost();
    int port = this.url.getPort();
    if (port == -1) {
      port = Rules.getDefaultPort(scheme);
    }

    // ensure all new folders are owned by a group
    String destinationFolder = this.url.getPath();
    // Walks up from the target folder, creating each missing folder, and stops at the first folder
    // that exists, the first group folder, or the root.
    while (true) {
      try {
        String newPath = RuleUtils.replaceNonFolderCharsKeepSlashes(destinationFolder);
        String encodedPath = RuleUtils.URLEncodeFilepath(newPath);
        URI folderURI =  DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encodedPath);

        // the folder exists - so, we are done
        if (folderURI != null) {
          // Only the first, deepest folder becomes the destination, because later iterations are
          // its ancestors.
          if (this.destinationFolderURIID == null) {
            this.destinationFolderURIID = folderURI.getId();
          }
          return true;
        }

        // Does not exist: create the folder with the groups that are its ancestors
        // If the path was changed, use the unescaped folder name as user title
        String usertitle = newPath.equals(destinationFolder) ? null : URIRule.getFilenameAsString(newPath);

        // Get the new folder URI ID
        folderURI = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(
            db, tr, scheme, host, port, encodedPath, null, null, usertitle, "folder", null, false, filterGroupURIs(newPath));
        this.createdFolderURIID.add(folderURI.getId());

        // if the destination folder URI ID is not set, set it
        if (this.destinationFolderURIID == null) {
          this.destinationFolderURIID = folderURI.getId();
        }

        // check if it is a group folder... if it is, we are done
        boolean foundGURI = false;
        for (GroupURI guri : this.guris) {
          if (GroupURIs.truncatePath(guri.getPath()).equals(encodedPath.toLowerCase())) {
            foundGURI = true;
            break;
          }
        }

        // we are good
        if (foundGURI) return true;

      } catch (DatabaseException ex){
        // The URI may already exist, in which case we carry on with the parent folder
        if (ex.getMessage() == null || !ex.getMessage().startsWith("URI already exist:")) {
          this.parent.fail("Failed to create URI for folder "+destinationFolder+": "+ex.getMessage());
          return false;
        }
      }

      // not a group folder - so, we can continue until we hit the top
      int slash = destinationFolder.lastIndexOf("/");

      // we hit the root
      if (slash == -1) return true;

      // keep going
      destinationFolder = destinationFolder.substring(0, slash);
    }
  }

  /**
   * Check if a file has a docid and if it is already used by another URI.
   *
   * If another URI uses this docid, the author must be allowed to edit that URI.
   * The docid must also be valid.
   *
   * @param file   the incoming file to check
   * @param db     the database to use
   * @param isUrl  if the file is a URL
   * @param author the user uploading
   *
   * @return <code>true</code> if this document ID is valid and can be used.
   */
  private boolean checkDocID(IncomingFile file, Database db, boolean isUrl, Member author) {

    String docid = file.getDocumentid();

    // Check if it has a docid
    if (docid != null) {

      URI otherURI = null;
      boolean found;
      try {
        otherURI = DatabaseQuery.getUriByHostDocumentID(db, this.url.getHost(), docid);
        found = otherURI != null;
      } catch (QueryFailedException e) {
        this.parent.fail("Failed to connect to database: "+e.getMessage());
        return false;
      }

      // A document ID held by the URI being replaced is not a conflict; only a different URI needs
      // an edit permission check.
      boolean different = found;
      if (isUrl && different) {
        String urlString = file.getAttribute("url");
        // For URLs a missing url attribute is treated as no conflict.
        different = urlString != null && !urlString.equals(URIRule.getURIString(otherURI));
      } else if (different) {
        String path = buildPath(file.getPath());
        different = !path.equals(otherURI.getPath());
      }

      if (different) {

        Permissions perm;
        try {
          perm = CustomFactory.getPermissions();
        } catch (FactoryException ex) {
          this.parent.fail("Failed to load custom permissions: "+ex.getMessage());
          return false;
        }

        UserDetails details = SecurityUtils.getUserDetails(db, false, author.getId());

        // Check permissions
        if (!PermissionManager.check(author.getId(), details, db, perm, new EditURICheck(otherURI))) {
          this.parent.fail("There is already a URI with the Document ID "+docid+" ("+otherURI.getDecodedPath()+")");
          return false;
        }

      }

      // Check if it's a valid docid
      if (!URIRule.isValidDocumentID(docid)) {
        this.parent.fail("Invalid Document ID "+docid);
        return false;
      }

    }

    return true;
  }

  /**
   * Moves the file specified to a destination folder
   *
   * @param file The file to move.
   * @param db   The database connection to use.
   * @return if the file was successfully moved.
   */
  private boolean moveFile(IncomingFile file, Database db) {
    File destination = computeDestination(file, db);
    // getParentFile() is never null here because the destination is always built under the target
    // folder.
    if (!destination.getParentFile().exists() && !destination.getParentFile().mkdirs()) {
      this.parent.fail("Failed to create parent directory "+destination.getParent());
      return false;
    }

    // Directories are created, not moved, so their content is moved file by file; the directory
    // itself is left for cleanupFolders.
    if (file.getFile().isDirectory()) {
      if (!destination.exists() && !destination.mkdir()) {
        this.parent.fail("Failed to create directory "+file.getPath());
        return false;
      }
      return true;
    }

    // if the file already exists, backup and replace
    if (destination.exists()) {
      String absPath = destination.getAbsolutePath();
      File backup = new File(absPath+".bak");
      // The current file is renamed to ".bak" before the new one moves in, so revert() can restore
      // it; the backup is keyed by the incoming path.
      if (!moveFile(destination, backup)) {
        this.parent.fail("Failed to save backup file "+backup.getAbsolutePath());
        return false;
      }
      this.backups.put(file.getPath(), backup);
      destination = new File(absPath);
    }

    if (!moveFile(file.getFile(), destination)) {
      this.parent.fail("Failed to move file "+file.getPath());
      return false;
    }

    file.setFile(destination);
    return true;
  }

  /**
   * Tries several times to move the file, waiting between attempts.
   *
   * @param source The original file.
   * @param target The target path.
   *
   * @return <code>true</code> if the move was successful,
   *         <code>false</code> if errors occurred.
   */
  private boolean moveFile(File source, File target) {
    boolean success = false;
    int tries = 1;
    while (true) {
      try {
        FileUtils.moveFile(source, target);
        success = true;
        break;

      } catch (IOException ex) {
        // At most four attempts with 100 ms between them; an interruption stops retrying at once
        // and counts as a failure.
        if (tries > 3) break;
        try {
          Thread.sleep(100);
          tries++;

        } catch (InterruptedException interruptedEx) {
          this.parent.updateStatus(Status.ERROR, "Failed to wait after trying to move file "+interruptedEx.getMessage());
          break;
        }
      }
    }
    return success;
  }

  /**
   * Create the URI if it does not already exist or updates it if it does.
   *
   * It does not commit anything. Commit and rollback should be performed at a higher level.
   *
   * @param db          The database to use, cannot be <code>null</code>
   * @param toRegister  The file to register, cannot be <code>null</code>
   * @param author      The author doing the change/overwrite
   *
   * @return The newly created URI or updated URI.
   *
   * @throws DatabaseException Should the database connection fail.
   */
  private URI registerFile(Database db, IncomingFile toRegister, Member author) throws DatabaseException {
    String scheme = this.url.getProtocol();
    String host = this.url.getHost();
    int port = this.url.getPort();
    if (port == -1) {
      port = Rules.getDefaultPort(scheme);
    }

    // The destination folder may have changed from the original file.
    // See computeDestination()
    String path = buildPath(realPath(toRegister.getPath(), db));
    URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);

    // Resolve the mediatype
    String type = toRegister.getMediatype();
    if (type == null) {
      // A file without a media type falls back to the "mime" setting for its extension, then to
      // application/octet-stream.
      type = Settings.get("mime", toRegister.getExtension(), "application/octet-stream");
    }

    // Resolve the behavior (can be null)
    String behavior = toRegister.getBehavior();

    boolean changed = false;
    if (uri == null) {
      // Creates a new URI if none exists already
      try {
        uri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabelsGroupURIs(
          db, null, scheme, host, port, path, behavior, toRegister.getDescription(),
          toRegister.getUsertitle(), type, toRegister.getLabels(), false, filterGroupURIs(path));
        changed = true;
      } catch(DatabaseException e) {
        // The URI may already exist, in which case load it
        if (e.getMessage() == null || !e.getMessage().startsWith("URI already exist:"))
          throw e;
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db,
            scheme, host, port, path);
      }
      // Counted as created even when it was loaded after an "already exist" error, so wasCreated()
      // returns true for it.
      this.created.add(uri.getId());

    // Update an existing URI
    } else {
      String[] existingLabels = Labels.getLabels(uri);
      // Incoming labels apply when the URI has none; replacing existing labels needs
      // overwriteProperties.
      if (  (toRegister.getLabels() != null && ((existingLabels == null || existingLabels.length == 0)))
          || (this.overwriteProperties && Labels.labelsAreDifferent(existingLabels, toRegister.getLabels()))) {
        Labels.setLabels(uri, toRegister.getLabels());
        changed = true;
      }

      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(toRegister.getUsertitle());
      // A new title fills an empty one; clearing or changing an existing title needs
      // overwriteProperties. Description follows the same rule below.
      if (  (newTitleSpecified && !oldTitleSpecified)
          || (this.overwriteProperties && ((!newTitleSpecified && oldTitleSpecified)
             || (newTitleSpecified && !toRegister.getUsertitle().equals(uri.getUserTitle()))))) {

        uri.setUserTitle(toRegister.getUsertitle());
        changed = true;
      }

      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(toRegister.getDescription());
      if (  (newDescriptionSpecified && !oldDescriptionSpecified)
          || (this.overwriteProperties && ((!newDescriptionSpecified && oldDescriptionSpecified)
           || (newDescriptionSpecified && !toRegister.getDescription().equals(uri.getDescription()))))) {

        uri.setDescription(toRegister.getDescription());
        changed = true;
      }
    }

    if (type != null && !type.equals(uri.getType())) {
      uri.setType(type);
      changed = true;
    }
    if (behavior != null && !behavior.equals(uri.getBehavior())) {
      uri.setBehavior(behavior);
      changed = true;
    }

    // Only binary file has a size
    if (!URIRule.isPSML(uri) && !"folder".equals(type)) {
      long size =  toRegister.getFile().length();
      if (uri.getSize() == null || uri.getSize().longValue() != size) {
        uri.setSize(size);
      }
      changed = true;
    }

    // Lastly, check if we need to set a Doc ID
    String docid = toRegister.getDocumentid();
    // With overwriteProperties and no incoming ID, isValidDocumentID decides whether a null ID may
    // clear the existing one.
    if (docid != null || this.overwriteProperties) {

      if (!URIRule.isValidDocumentID(docid)) {
        this.parent.updateStatus(Status.WARNING, "Ignoring invalid document ID \""+docid+"\"");

      } else {

        String oldDocID = uri.getDocID();

        // Only set the docid if it was not set, or if it has been changed and properties are overwritten
        if (oldDocID == null || (this.overwriteProperties && !oldDocID.equals(docid))) {

          // Get another uri with same docid
          URI otherURI = docid == null ? null : DatabaseQuery.getUriByHostDocumentID(db, host, docid);

          // Only replace if properties are overwritten or if no doc ID is used yet
          // Otherwise, we can safely remove the id from the other URI
          if (  (this.overwriteProperties || (otherURI == null && oldDocID == null))) {

            if (otherURI != null) {
              // Save the change
              otherURI.setDocID(null);
              otherURI.setLastModified(new Date());
              this.parent.updateStatus(Status.WARNING, "Removing existing Document ID ("+docid+") of document \""+otherURI.getDecodedPath()+"\"");
            }

            // Set the doc ID on the uri
            uri.setDocID(docid);
            // Clearing or changing an ID is reported and marks a change; setting a first ID does
            // not set the flag by itself.
            if (oldDocID != null && docid == null) {
              this.parent.updateStatus(Status.WARNING, "Removing existing Document ID ("+
                  oldDocID+") of document \""+uri.getDisplayTitle()+"\"");
              changed = true;
            } else if (oldDocID != null && !docid.equals(oldDocID)) {
              this.parent.updateStatus(Status.WARNING, "Changing the existing Document ID ("+
                  oldDocID+") of document \""+uri.getDisplayTitle()+"\" to the new Document ID \""+docid+"\"");
              changed = true;
            }

          } else if (otherURI != null && oldDocID == null) {
            // Parameter was ignored
            this.parent.updateStatus(Status.WARNING, "Ignoring Document ID ("+
                    docid+") as it's already used by document \""+otherURI.getDecodedPath()+"\"");
          }
        }

      }
    }

    URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), "upload", this.uriHistoryEventLabels, db);

    if (changed) uri.setLastModified(new Date());
    return uri;
  }

  /**
   * Try to register the url as a URI
   *
   * @param db         Database connection to use
   * @param group      The group the URL is registered in
   * @param toRegister Incoming file containing the URL
   * @param author     The author doing the change/overwrite
   *
   * @return An Object array where index 0 is the URI and index 1 is the GroupForURI,
   *         or <code>null</code> if the URL could not be registered
   *
   * @throws DatabaseException should an error occur
   */
  private Object[] registerURL(Database db, Group group, IncomingFile toRegister, Member author) throws DatabaseException {
    String urlString = toRegister.getAttribute("url");

    if (urlString == null) {
      this.parent.updateStatus(Status.WARNING,"Ignoring URL "+toRegister.getPath()+
            " with missing/invalid scheme, host, port or decodedpath");
      return null;
    }

    // Remove trailing slashes
    while (urlString.endsWith("/")) {
      urlString = urlString.substring(0, urlString.length()-1);
    }

    URL theurl;
    String originalPath;
    try {
      theurl = RuleUtils.URLEncodeNormalize(urlString);
      originalPath = RuleUtils.URLEncodeNormalize(urlString, false).getFile();
      // The original path is kept for history only when it differs from the target folder path.
      if (originalPath.equals(this.url.getFile())) {
        originalPath = null;
      }
    } catch (MalformedURLException ex) {
      this.parent.updateStatus(Status.WARNING, "Ignoring invalid URL with path "+urlString);
      return null;
    }

    URI uri = URIRule.getURIByURL(db, theurl);
    GroupForURI gfu = null;
    boolean existing = uri != null;

    boolean shouldUnarchive = false; // does the URI have to be unarchived?
    if (existing) {
      // URI archived -- Check rights for unarchiving
      if (uri.isArchived()) {
        shouldUnarchive = true;
      }

      gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
      if (gfu != null && gfu.isArchived()) {
        gfu.setArchived(Boolean.FALSE);
      }
      // From here "existing" means the URI is already linked to this group, not only that the URI
      // exists.
      existing = gfu != null;
    }

    Permissions perm;
    try {
      perm = CustomFactory.getPermissions();
    } catch (FactoryException ex) {
      this.parent.updateStatus(Status.WARNING, "Failed to create permissions when creating URL "+urlString);
      return null;
    }

    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, author.getId());
    // Ownership decides whether details go on the shared URI or only on this group's link to it.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new EditURICheck(group, urlString));
    if (shouldUnarchive) {
      if (!uriOwner){
        this.parent.updateStatus(Status.WARNING, "Ignoring archived URL with path "+urlString);
        return null;
      }

      // Only an owner may unarchive; others skip an archived URL with a warning.
      uri.setArchived(Boolean.FALSE);
    }

    // URI does not exist
    if (uri == null) {
      // Create the URI using the original URL
      uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, theurl, null, null,null,null,null, true);
      if (uri == null) {
        this.parent.updateStatus(Status.WARNING, "Failed to create URL with path "+urlString);
        return null;
      }
      this.created.add(uri.getId());
    }

    // Set the uri details only if the user owns the URL
    if (uriOwner && (!existing || this.overwriteProperties)) {
      String sizeString = toRegister.getAttribute("size");
      if (sizeString != null) {
        try {
          uri.setSize(Long.parseLong(sizeString));
        } catch (NumberFormatException ex) {
          this.parent.updateStatus(Status.WARNING, "Ignoring invalid size "+sizeString+" for URL "+urlString);
        }
      }

      uri.setType(toRegister.getType());
      if (toRegister.getDocumentid() != null) {
        this.parent.updateStatus(Status.WARNING, "Ignoring docid for URL "+urlString);
      }
    }

    // Set GFU details
    if (gfu == null) {
      gfu = GroupForURI.create(db);
      gfu.setGroup(group);
      gfu.setURI(uri);
    }

    if (!existing || this.overwriteProperties) {

      // Set the details on the URI if the user owns it, otherwise on the GFU
      String title = toRegister.getUsertitle();
      if (title != null && !title.isEmpty()) {
        if (uriOwner) {
          uri.setUserTitle(title);
        } else {
          gfu.setTitle(title);
        }
      }
      String description = toRegister.getDescription();
      if (description != null && !description.isEmpty()) {
        if (uriOwner) {
          uri.setDescription(description);
        } else {
          gfu.setDescription(description);
        }
      }
      String[] labels  = toRegister.getLabels();
      if (labels != null && labels.length > 0) {
        if (uriOwner) {
          Labels.setLabels(uri, labels);
        } else {
          gfu.setLabels(Labels.labelsToCommaSeparated(labels));
        }
      }

      // Mark as folder if requested
      if ("true".equals(toRegister.getAttribute("folder"))) {
        if (uriOwner) {
          uri.setFolder(Boolean.TRUE);
        } else {
          gfu.setFolder(Boolean.TRUE);
        }
      }

    }

    // Insert the GFU if newly created
    if (!existing) gfu.insert(db);

    URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), originalPath, "upload", this.uriHistoryEventLabels, db);
    URIRule.ensureFolderExternalURIsExist(db, uri, group);
    return new Object[] { uri, gfu };
  }

  /**
   * Returns the encoded absolute path of a file imported into a zone.
   *
   * @param filepath The path of the file relative to the target folder.
   * @return The full path
   */
  private String buildPath(String filepath) {
    String path = this.url.getPath();
    if (path.charAt(0) != '/') path = '/'+path;
    if (filepath.charAt(0) != '/') path += '/';
    path += filepath;
    return RuleUtils.URLEncodeFilepath(path);
  }

  private String buildPathFromURI(String filepath, URI uri) {
    if (uri == null) return filepath;
    String path = this.url.getPath();
    if (path.charAt(0) != '/') path = '/'+path;
    if (filepath.charAt(0) != '/') path += '/';
    return uri.getDecodedPath().substring(path.length());
  }

}
