package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.thread.ProcessStage.Status;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread in charge of loading content.
 */
public final class LoadingThread extends ProcessThread {

  /**
   * Behaviour when a file to load already exists.
   */
  public static enum OverwriteBehavior {
    /**
     * Fails if any of the files already exist.
     */
    FAIL,

    /**
     * Creates a competition summary even if none are necessary.
     */
    SUMMARY_ALWAYS,

    /**
     * Creates a competition summary only if needed.
     */
    SUMMARY_IF_NEEDED,

    /**
     * Creates a competition summary only if rename is necessary.
     */
    SUMMARY_RENAME,

    /**
     * Automatically renames files which already exist.
     */
    RENAME,

    /**
     * Overwrites the existing file.
     */
    OVERWRITE
  }

  private static final Logger GENERAL_LOGGER = LoggerFactory.getLogger(LoadingThread.class);

  /**
   * A list of user-defined scripts to process the uploaded files.
   */
  private final List<AntScript> scripts = new ArrayList<>();

  /**
   * The destination folder - or null if it is not relevent.
   */
  private URL _url = null;

  private int nbOfWarnings = 0;

  /**
   * The current processing component.
   */
  private LoadingThreadAction currentAction = null;

  /**
   * Contains the summary of overwriting.
   */
  private String overwriteSummaryAsXML = null;

  /**
   * When an unpredictable error in thrown.
   */
  private Throwable badError = null;

  /**
   * Should the loading process validate the uploaded PSML?
   */
  private boolean _validate = true;

  /**
   * Should the loading process validate the uploaded files with Schematron?
   */
  private boolean _validateSchematron = true;

  /**
   * Whether to overwrite existing files.
   */
  private OverwriteBehavior _overwrite = OverwriteBehavior.FAIL;

  /**
   * If overwriting existing files, whether should we overwrite the existing properties (labels/tags)
   */
  private boolean _overwriteExistingProperties = false;

  /**
   * Whether to create XLinks between overwritten files.
   */
  private boolean _createXRefs = true;

  /**
   * Whether to index the loaded files.
   */
  private boolean _index = true;

  /**
   * The loading zone used by this thread.
   */
  private final LoadingZone loadingZone;

  /**
   * Where backup files are created for overwriting.
   */
  private final File backupDirectory;

  /**
   * The group to use instead of default ones.
   */
  private String _groupowner = null;

  /**
   * Whether to remove the loading zone at the end of the process.
   */
  private boolean _removeLoadingZone = false;

  /**
   * Whether to create a manifest at the target location and put custom metadata there.
   */
  private boolean _createManifest = true;

  /**
   * If warranted, adds a workflow to all the new URIs.
   */
  private AddWorkflow _workflow = null;

  /**
   * If necessary, sends an email to a list of people.
   */
  private SendNotification _notificationSender = null;

  /**
   * Are these files beeing loaded by a contributor application.
   */
  private final boolean _isContributor;

  /**
   * Creates a new LoadingThread.
   *
   * @param username The user who asked to process the action.
   * @param contributor Are we being called from a contributor.
   * @param group The group the files to load are for.
   * @param lZone The loading zone to process.
   */
  public LoadingThread(String username, boolean contributor, Group group, LoadingZone lZone) {
    super(username, "Loading", group);
    this.loadingZone = lZone;
    this.backupDirectory = new File(this.loadingZone.baseDirectory().getAbsolutePath() + ".backup");
    this.backupDirectory.mkdir();
    this._isContributor = contributor;
    this._notificationSender = new SendNotification(this);
  }

  /**
   * Creates a new LoadingThread.
   *
   * @param username The user who asked to process the action.
   * @param contributor Are we being called from a contributor.
   * @param groupid The ID of the group the files to load are for.
   * @param groupname The name of the group the files to load are for.
   * @param lZone The loading zone to process.
   */
  public LoadingThread(String username, boolean contributor, Long groupid, String groupname, LoadingZone lZone) {
    super(username, "Loading", groupid, groupname);
    this.loadingZone = lZone;
    this.backupDirectory = new File(this.loadingZone.baseDirectory().getAbsolutePath() + ".backup");
    this.backupDirectory.mkdir();
    this._isContributor = contributor;
    this._notificationSender = new SendNotification(this);
  }

  // Setters for the various options to upload ============================================================

  /**
   * @param removeLoadingZone Whether to remove the loading zone at the end of the process.
   */
  public void setRemoveLoadingZone(boolean removeLoadingZone) {
    this._removeLoadingZone = removeLoadingZone;
  }

  /**
   * @param createManifest Whether to create a manifest at the target location and put custom metadata there.
   */
  public void setCreateManifest(boolean createManifest) {
    this._createManifest = createManifest;
  }

  /**
   * Set the group to force the uploaded files into.
   *
   * @param groupowner The name of the group.
   */
  public void setGroupowner(String groupowner) {
    this._groupowner = groupowner;
  }

  /**
   * @return The group to use instead of default ones.
   */
  public String getGroupOwner() {
    return this._groupowner;
  }

  /**
   * @param workflow The workflow associated to some files to add.
   */
  public void setWorkflow(AddWorkflow workflow) {
    this._workflow = workflow;
  }

  /**
   * @param notificationSender The notificationSender to set
   */
  public void setNotificationSender(SendNotification notificationSender) {
    this._notificationSender = notificationSender;
  }

  /**
   * @return the sender of the notification.
   */
  public SendNotification getNotificationSender() {
    return this._notificationSender;
  }

  @Override
  public void cancel() {
    super.cancel();
    if (this.currentAction != null) this.currentAction.cancel();
  }

  /**
   * @param url The destination folder - or null if it is not relevent.
   */
  public void setDestination(URL url) {
    this._url = url;
  }

  /**
   * @param overwrite Whether to overwrite loaded files.
   */
  public void setOverwrite(OverwriteBehavior overwrite) {
    this._overwrite = overwrite;
  }

  /**
   * @param overwriteExistingProperties Whether to overwrite the existing properties of overwritten files.
   */
  public void setOverwriteExistingProperties(boolean overwriteExistingProperties) {
    this._overwriteExistingProperties = overwriteExistingProperties;
  }

  /**
   * @param createXRefs Whether to create XLinks between overwritten files.
   */
  public void setCreateXRefs(boolean createXRefs) {
    this._createXRefs = createXRefs;
  }

  /**
   * @param index Whether to index the loaded files.
   */
  public void setIndex(boolean index) {
    this._index = index;
  }

  /**
   * Sets whether to validate XML files before loading.
   *
   * @param validate <code>true</code> to validate; <code>false</code> otherwise.
   */
  public void setValidate(boolean validate) {
    this._validate = validate;
  }

  /**
   * Sets whether to use Schematron to validate files.
   *
   * <p>Default value is 'true'.
   *
   * @param validateSchematron <code>true</code> to validate with Schematron; <code>false</code> otherwise.
   */
  public void setValidateSchematron(boolean validateSchematron) {
    this._validateSchematron = validateSchematron;
  }

  /**
   * Add a user-defined Ant script to process the uploaded files.
   *
   * @param script The file with the script.
   */
  public void addAntScript(AntScript script) {
    this.scripts.add(script);
  }

  public void process() {
    try {
      updateStatus(Status.INPROGRESS, "Computing documents to upload...", false);
      this.loadingZone.loadExistingFiles();
      if (loadingZone.isEmpty()) {
        updateStatus(Status.COMPLETED, "No files to load!");
        return;
      }
      // Update name of this thread
      int nb = this.loadingZone.getIncomingFiles().size();
      setName("Loading " + nb + " document/folder"+(nb == 1?"":"s"));
      // Process all files
      processFiles();

    } catch (Throwable t) {
      this.badError = t;
      GENERAL_LOGGER.error("Unexpected error during upload", t);
      fail("Upload failed unexpectedly: " + (t.getMessage() == null? t.getClass().getName() : t.getMessage()));
    } finally {
      // clean backup directory
      deleteFile(this.backupDirectory);
      // finally delete the loading zone is requested
      if (this._removeLoadingZone) {
        deleteFile(this.loadingZone.baseDirectory());
      }
    }
    int nb = this.loadingZone.getIncomingFiles().size();
    complete(toMessage(nb, this.nbOfWarnings));
  }

  /**
   * Reset the processing parameters to their defaults.
   */
  public void setDefaults() {
    this.scripts.clear();
    this._validate = true;
    this._validateSchematron = true;
    this._overwrite = OverwriteBehavior.FAIL;
    this._createXRefs = true;
    this._notificationSender = new SendNotification(this);
    this._index = true;
  }

  public void addThreadElements(XMLWriter xml) throws IOException {
    if (this.currentAction != null) {
      this.currentAction.toXML(xml);
    }
    if (this.overwriteSummaryAsXML != null) {
      xml.writeXML(this.overwriteSummaryAsXML);
    }
    if (this.badError != null) {
      StringWriter sw = new StringWriter();
      this.badError.printStackTrace(new PrintWriter(sw));
      xml.element("stacktrace", sw.toString());
    }
  }

  public void writeThreadElements(OutputPrinter out) {
    if (this.currentAction != null) {
      this.currentAction.print(out);
    }
    if (this.overwriteSummaryAsXML != null) {
      out.field("summary", this.overwriteSummaryAsXML, FieldOption.XML_COPY);
    }
    if (this.badError != null) {
      StringWriter sw = new StringWriter();
      this.badError.printStackTrace(new PrintWriter(sw));
      out.field("stacktrace", sw.toString(), FieldOption.XML_ELEMENT);
    }
  }

  @Override
  public void updateStatus(Status status, String message, boolean log) {
    if (status == Status.WARNING) {
      this.nbOfWarnings++;
      // handle email sending
      if (this._notificationSender != null) {
        this._notificationSender.addWarning(message);
      }
    }
    super.updateStatus(status, message, log);
  }

  // Private helpers ============================================================

  /**
   * Process the files and log the progress.
   */
  private void processFiles() {
    // first run user-defined scripts to process the documents
    updateStatus(Status.INPROGRESS, "Analysing documents to upload...", false);
    Map<IncomingFile, File> backups = new HashMap<>();
    // run user-defined ant scripts
    for (AntScript script : this.scripts) {
      if (wasCancelled()) break;
      this.currentAction = script;
      saveBackup(script.getProcessedFile(), backups);
      script.setConfirmed(this._overwrite == OverwriteBehavior.OVERWRITE || this._overwrite == OverwriteBehavior.RENAME);
      script.run();
    }
    // Compare current files with what was loaded
    List<IncomingFile> created = new ArrayList<>();
    // if there were no ant scripts, then all files are kept and we don't recompute the list of files
    if (!this.scripts.isEmpty()) {
      List<IncomingFile> original = new ArrayList<>(this.loadingZone.getIncomingFiles());
      // get the new list of files after processing
      this.loadingZone.loadExistingFiles();
      List<IncomingFile> all = new ArrayList<>(this.loadingZone.getIncomingFiles());
      // remove files that no longer exist, drop the backups of the others and record new files
      for (IncomingFile file : all) {
        if (!file.exists()) {
          this.loadingZone.removeFile(file);
        } else {
          deleteFile(backups.remove(file));
        }
        if (!original.contains(file)) {
          created.add(file);
        }
      }
      original.clear();
      all.clear();
      original = null;
      all = null;
    }
    // if something failed or was canceled, revert everything and return;
    // Entry condition: backups contains the copies of modified files
    // Entry condition: created contains the copies of created files
    if (wasCancelled() || hasError()) {
      revert(backups, created);
      return;
    }
    // then prepare for registration
    Register reg = new Register(this, this.loadingZone, this._url, this._overwrite, this._createManifest, this._notificationSender == null ? null : this._notificationSender.getLabels());
    reg.setOverwriteProperties(this._overwriteExistingProperties);
    reg.addFiles(this.loadingZone.getIncomingFiles());
    for (IncomingFile f : this.loadingZone.getMetadataFiles()) {
      if (!f.getFile().isDirectory() && f.getPath().startsWith("META-INF/_urls/")) {
        // inspect the metadata
        f.inspect(this.loadingZone);
        // add as url to register
        reg.addURL(f);
      }
    }
    // prior to registration, check if some resources would be overwritten
    OverwriteSummary summary = reg.checkOverwrite();
    if (summary != null && summary.isEmpty()) {
      // then validate PSML and Schematron
      this.currentAction = null;
      if (this._validate) {
        ValidatePSML validator = new ValidatePSML(this);
        this.currentAction = validator;
        updateStatus(Status.INPROGRESS, null, false);
        // treat meta-inf psml as warnings
        List<IncomingFile> psmls = new ArrayList<>();
        for (IncomingFile file : this.loadingZone.getMetadataFiles()) {
          if (file.getFile().getName().toLowerCase().endsWith(".psml")) {
            psmls.add(file);
          }
        }
        if (!psmls.isEmpty()) {
          validator.setErrorsAsWarnings(true);
          validator.run(psmls);
          validator.setErrorsAsWarnings(false);
        }
        // validate all PSML files now
        validator.run(this.loadingZone.getIncomingFiles());
      }
      // remove the metadata files created by the register
      revertMetadataFiles(reg.getFilesWithMetadataCreated(), true);
      if (wasCancelled() || hasError()) {
        revert(backups, created);
        return;
      }

      // registration
      this.currentAction = reg;
      updateStatus(Status.INPROGRESS, null, false);
      reg.perform();
      if (wasCancelled() || hasError()) {
        revert(backups, created);
        return;
      }

      // link fragments whenever necessary
      MediateFragments mediator = new MediateFragments(this, this._createXRefs);
      for (IncomingFile file : this.loadingZone.getIncomingFiles()) {
        File backup = reg.getBackupFile(file);
        IncomingFile metadata = this.loadingZone.getCorrespondingMetadataFile(file);
        if (this._createXRefs || backup != null || metadata != null ||  "true".equals(file.getAttribute("has-metadata"))) {
          mediator.addURI(file.getUriID(), backup, metadata == null ? null : metadata.getFile());
        }
      }

      this.currentAction = mediator;
      updateStatus(Status.INPROGRESS, null, false);
      mediator.run();
      reg.cleanup();

      if (wasCancelled() || hasError()) return;

      // validate with Schematron
      this.currentAction = null;
      if (this._validateSchematron) {
        ValidateSchematron validator = new ValidateSchematron(this);
        this.currentAction = validator;
        updateStatus(Status.INPROGRESS, null, false);
        validator.run(this.loadingZone.getIncomingFiles());
        if (wasCancelled() || hasError()) return;
        this.currentAction = null;
      }

      // add workflows
      Index indexer = new Index(this);
      if (this._workflow != null) {
        this.currentAction = this._workflow;
        updateStatus(Status.INPROGRESS, null, false);
        this._workflow.addWorkflow(this.loadingZone.getIncomingFiles(), indexer);
        if (wasCancelled() || hasError()) return;
        // Entry condition: workflows have been added, indexer contains ids
        this.currentAction = null;
      }

      // index the loaded URIs
      if (this._index) {
        if (wasCancelled()) return;
        // add all created folders
        for (Long destFolderID : reg.getCreatedFolderURIIDs()) {
          indexer.addURI(destFolderID, true);
        }
        // get the URIs that have been loaded
        for (IncomingFile file : this.loadingZone.getIncomingFiles()) {
          indexer.addURI(file.getUriID(), reg.wasCreated(file.getUriID()));
        }
        // get URIs of the loaded metadata
        for (IncomingFile f : this.loadingZone.getMetadataFiles()) {
          Long uriid = f.getUriID();
          if (uriid != null) {
            // whether the URI was created is taken from the register, otherwise it is treated as modified
            indexer.addURI(f.getUriID(), reg.wasCreated(f.getUriID()));
          }
        }
        this.currentAction = indexer;
        updateStatus(Status.INPROGRESS, null, false);
        indexer.run();
        if (wasCancelled() || hasError()) return;
        this.currentAction = null;
      }
      // send notification
      if (this._notificationSender != null) {
        this.currentAction = this._notificationSender;
        updateStatus(Status.INPROGRESS, null, false);
        this._notificationSender.setDestinationFolderURIID(reg.getDestinationFolderURIID());
        this._notificationSender.send(this.loadingZone.getIncomingFiles());
        if (wasCancelled() || hasError()) return;
        this.currentAction = null;
      }
      // everything went fine, delete the zone
      for (File f : this.loadingZone.baseDirectory().listFiles()) {
        deleteFile(f);
      }
    } else {
      if (summary != null) {
        // Overwrite conflicts, generates a summary
        this.overwriteSummaryAsXML = summary.toXML();
      }
      revert(backups, created);
      revertMetadataFiles(reg.getFilesWithMetadataCreated(), false);
    }
  }

  private void saveBackup(IncomingFile processedFile, Map<IncomingFile, File> backups) {
    File backup = new File(this.backupDirectory, processedFile.getPath());
    try {
      FileUtils.copyFile(processedFile.getFile(), backup, true);
    } catch (IOException e) {
      updateStatus(Status.WARNING, "Failed to create backup file for "+processedFile.getPath()+": "+e.getMessage());
      return;
    }
    backups.put(processedFile, backup);
  }

  private void revert(Map<IncomingFile, File> backups, List<IncomingFile> created) {
    for (Entry<IncomingFile, File> e : backups.entrySet()) {
      IncomingFile original = e.getKey();
      File backup = e.getValue();
      try {
        if (!original.getFile().exists()) {
          FileUtils.copyFile(backup, original.getFile(), true);
        }
        deleteFile(backup);
      } catch (IOException ex) {
        updateStatus(Status.WARNING, "Failed to revert backup file for "+original.getPath()+": "+ex.getMessage());
      }
    }
    for (IncomingFile createdFile : created) {
      deleteFile(createdFile.getFile());
    }
  }

  /**
   * Removes the metadata files corresponding to the given files.
   *
   * @param files The list of files which metadata should be reverted
   * @param inspect Whether to inspect the file again when its metadata did not fail validation
   */
  private void revertMetadataFiles(List<IncomingFile> files, boolean inspect) {
    // Only delete the metadata files...
    for (IncomingFile f : files) {
      IncomingFile md = this.loadingZone.getCorrespondingMetadataFile(f);
      if (inspect && md != null && !"true".equals(md.getAttribute("com.obvavik.load.validation_failed")))
        f.inspect(this.loadingZone);
      // remove FileMetadata created in the loading zone
      this.loadingZone.removeFile(md);
      // then delete the FileMetadata file
      if (md != null) FileUtils.deleteQuietly(md.getFile());
    }
  }

  /**
   * Delete the specified file
   * @param file The file to delete.
   */
  public static void deleteFile(File file) {
    if (file == null || !file.exists()) return;
    if (file.isDirectory()) {
      File[] all = file.listFiles();
      if (all != null && all.length > 0) {
        for (File child : all) {
          deleteFile(child);
        }
      }
    }
    file.delete();
  }

  private String toMessage(int documentCount, int warningCount) {
    if (this.overwriteSummaryAsXML != null)
      return "Overwrite confirmation needed";
    StringBuilder m = new StringBuilder();
    m.append("Successfully uploaded ").append(documentCount).append(" document");
    if (documentCount > 1) {
      m.append('s');
    }
    if (warningCount > 0) {
      m.append(" with ").append(warningCount).append(" warning");
      if (warningCount > 1) {
        m.append('s');
      }
    }
    return m.toString();
  }

}
