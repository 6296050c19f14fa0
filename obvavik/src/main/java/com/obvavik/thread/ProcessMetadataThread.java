/*
 * Runs a background job that regenerates the metadata of every URI with one media type under a
 * group's default group URI, reporting progress as it goes. process opens the database and one
 * transaction, queries the matching URIs and hands each one to processURI. processURI builds a
 * metadata template from the file on disk, then takes one of two paths. With overwriteAll set, it
 * copies the template's metadata element and also updates the URI's labels, title, description and
 * document ID. Otherwise it merges the template into the existing "default" fragment. The fragment
 * is edited only when its comparable contents differ, and each changed URI is committed at once.
 * The two progress writers read the counters that process updates.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.document.URIException;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Labels;
import com.obvavik.load.edits.Fragment;
import com.obvavik.load.edits.PSMLFragmentMediatorHandler;
import com.obvavik.psml.DocumentTemplateHandler;
import com.obvavik.psml.FragmentEditor;
import com.obvavik.psml.PropertiesFragmentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

public class ProcessMetadataThread extends ProcessThread {

  /**
   * Name of the fragment that both generateMetadataFragment and editMetadata read, and that
   * editMetadata writes.
   */
  private static final String METADATA_FRAGMENT = "default";
  
  /**
   * Media type looked up from the "mime" settings by file extension; it filters the URI query and
   * appears in change messages.
   */
  private final String _mediatype;
  /**
   * Chooses the processing path in processURI: copy the template's metadata wholesale and update
   * URI properties, or merge with existing properties.
   */
  private final boolean _overwriteAll;
  
  /**
   * Volatile so a progress writer on another thread sees the latest value; -1 means unknown, which
   * stays the case if opening the database or the query fails.
   */
  private volatile int totalFiles = -1;
  /**
   * Number of URIs handled so far, counting skipped and unchanged ones as well as edited ones.
   */
  private volatile int currentProgress = -1;
  
  // Constructor
  /* ----------------------------------------------------------------------------------------------------------- */

  public ProcessMetadataThread(String author, Group group, String extension, boolean overwriteAll) {
    super(author, "Processing metadata for " + extension, group);
    _mediatype = Settings.get("mime", extension);
    _overwriteAll = overwriteAll;
  }

  // Progress
  /* ----------------------------------------------------------------------------------------------------------- */

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Both attributes are -1 until process has run its query and started the loop.
    xml.openElement("progress", false);
    xml.attribute("total", totalFiles);
    xml.attribute("current", currentProgress);
    xml.closeElement();
  }
  
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", totalFiles);
    out.field("current", currentProgress);
    out.endObject();
  }

  // Processing
  /* ----------------------------------------------------------------------------------------------------------- */
  
  @Override
  public void process() {
    // Open the database
    Database db;
    Transaction tr;
    try {
      // If opening fails the method returns here, before the try whose finally closes the
      // database, so close is never called on an unopened database.
      db = Database.open();
      tr = new Transaction(db);
    } catch (OpenDatabaseException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
      return;
    }
    try {
      tr.begin();
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      // The default group URI supplies the scheme, host, port and truncated path that limit the
      // query to this group's documents of the chosen media type.
      GroupURI defg = GroupURIRule.getDefaultGroupURI(group);
      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathMediaDocumentType(db, defg.getScheme(), defg.getHost().getName(), defg.getPort(), GroupURIs.truncatePath(defg.getPath()), _mediatype, null);
      // Set before the loop so progress readers see the total while currentProgress climbs from 0.
      totalFiles = uris.size();

      // Process each URI, committing after every edit
      currentProgress = 0;
      for (URI uri : uris) {
        if (processURI(db, uri, group, mem)) {
          // Commits this URI's edits and opens a new transaction, so a later failure aborts only
          // work done after this point; the change record is then made against committed data.
          tr.commitAndStart();
          ChangesManager.getInstance().modifyURI(db, "Reprocessing metadata for " + _mediatype, uri, group);
        }
        // Incremented whether or not processURI changed anything.
        currentProgress++;
      }
      
      // Finished!
      tr.commit();
      // Pluralises the count: 1 gives "1 file", 3 gives "3 files".
      complete("Successfully processed " + totalFiles + " file" + (totalFiles == 1 ? "" : "s"));
    } catch (StartTransactionException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction");
      tr.abort();
      return;
    } catch (CommitTransactionException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction");
      tr.abort();
      return;
    } catch (DatabaseException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: " + ex.getMessage());
      tr.abort();
      return;
    } finally {
      // Runs on every path after the database was opened, including the early returns in the catch
      // blocks above.
      db.close();
      db = null;
    }
  }

  /**
   * Process/edit the metadata for the specified URI.
   * 
   * @param db     The database.
   * @param uri    The URI to process.
   * @param group  The group that the URI belongs to.
   * @param mem    The "user" making the edit.
   * 
   * @return <code>true</code> if changes were made.
   */
  private boolean processURI(Database db, URI uri, Group group, Member mem) {
    // Resolves the stored URI path to a file on disk; a missing file yields a warning and false,
    // so no commit happens for it.
    File f = new File(URIRule.getRealPath(uri.getPath()));
    if (!f.exists()) {
      updateStatus(ProcessStage.Status.WARNING, "Ignoring URI " + uri.getId() + " (" + uri.getPath() + ") as file cannot be found");
      return false;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Processing URI " + uri.getId() + " (" + uri.getPath() + ")");

    // The generated template is buffered in memory; closing a ByteArrayOutputStream has no effect,
    // so toByteArray still works after the finally block.
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    boolean generated;
    try {
      generated = PSMLMetadata.generateMetadataFile(f, group.getOwnerDirectory(), group.getName(), metadata);
    } finally {
      try {
        metadata.close();
      } catch (IOException ex) {
      }
    }
    // A false result from generateMetadataFile ends processing of this URI without an edit.
    if (!generated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "No metadata to generate for URI " + uri.getId());
      return false;
    }
    byte[] processedTemplate = metadata.toByteArray();
    
    if (uri.getId() == 26952) {
      int i = 0;
    }
    
    // Short-circuit evaluation means URI properties are only inspected in overwrite mode; this can
    // change the URI and add a history event even if the fragment later turns out unchanged.
    boolean uriPropertiesUpdated = _overwriteAll && editURIProperties(uri, mem, processedTemplate, db);
    
    // Generate the new metadata fragment
    final String newContent;
    if (_overwriteAll) {
      // All we need to do is to copy the metadata fragment!
      String template = new String(processedTemplate, StandardCharsets.UTF_8);
      int start = template.indexOf("<metadata>");
      // Searching from start makes sure the closing tag follows the opening one; if start is -1
      // the check below still rejects it.
      int end = template.indexOf("</metadata>", start);
      if (start == -1 || end == -1) {
        updateStatus(ProcessStage.Status.WARNING, "No metadata found from template for URI " + uri.getId());
        return false;
      }
      // Adding 11, the length of "</metadata>", keeps the closing tag. For
      // "x<metadata>a</metadata>y", start is 1 and end is 12, so substring(1, 23) gives
      // "<metadata>a</metadata>".
      newContent = template.substring(start, end + 11).trim();
    } else {
      // General app so find the existing metadata so we don't overwrite stuff
      newContent = generateMetadataFragment(db, uri, group, processedTemplate);
    }
    
    // No new metadata? Then no need to edit!
    if (newContent == null || newContent.isEmpty()) return false;

    // Edit the new fragment...
    boolean metadataUpdated = editMetadata(uri, group, mem, newContent, db);
    // Returning false when neither part changed keeps process from committing or recording a
    // change for this URI.
    if (!uriPropertiesUpdated && !metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "No new metadata for URI " + uri.getId());
      return false;
    }
    else if (uriPropertiesUpdated && metadataUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "Metadata and URI properties updated for URI " + uri.getId());
    } else if (uriPropertiesUpdated) {
      updateStatus(ProcessStage.Status.INPROGRESS, "URI properties updated for URI " + uri.getId());
    } else {
      updateStatus(ProcessStage.Status.INPROGRESS, "Metadata updated for URI " + uri.getId());
    }
    // The last-modified date is touched only when at least one of the two updates succeeded.
    uri.setLastModified(new Date());
    return true;
  }
  
  // Helper methods
  /* ----------------------------------------------------------------------------------------------------------- */

  private String generateMetadataFragment(Database db, URI uri, Group group, byte[] processedTemplate) {

    // Get the current metadata fragment...
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // Same resolver setup as in editMetadata: the "default" fragment, with fragment info, in PSML
    // format.
    resolver.setFragment(METADATA_FRAGMENT);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);

    PropertiesFragmentHandler handler = new PropertiesFragmentHandler();
    try {
      // The handler records the XML before and after the properties, plus the fragment element,
      // type and property names that the template parse below needs.
      XMLHelpers.parse(resolver.getContent(db), handler);
    } catch (FoundationException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to load existing metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return null;
    }

    String start = handler.getBeforeXML().trim();
    String end = handler.getAfterXML().trim();
    
    // Get the new metadata
    try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
      // Builds property XML from the template using the existing fragment's element, type and
      // property names. The result is wrapped in the existing surrounding XML, so only the
      // properties part is replaced.
      DocumentTemplateHandler handler2 = new DocumentTemplateHandler(handler.getFragmentElement(), handler.getFragmentType(), handler.getPropertyNames(), true);
      XMLHelpers.parse(in, handler2);
      return start + handler2.getPropertyXML() + end;
    } catch (FoundationException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to create new metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return null;
    }
  }

  private boolean editMetadata(URI uri, Group group, Member author, String newContent, Database db) {
    // Create a fragment handler for the current content
    PSMLFragmentMediatorHandler existingContentHandler;
    try {
      // The first handler parses the fragment as stored now; the second parses the candidate
      // content, so the two can be compared by fragment name.
      existingContentHandler = new PSMLFragmentMediatorHandler(uri, db, false);
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      resolver.setFragment(METADATA_FRAGMENT);
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      existingContentHandler.parse(resolver.getContent(db));
    } catch (SAXException | IOException | URIException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to read the existing metadata for URI " + uri.getId());
      return false;
    }

    // Create a fragment handler for the new content
    PSMLFragmentMediatorHandler newContentHandler;
    try {
      newContentHandler = new PSMLFragmentMediatorHandler(uri, db, true);
      newContentHandler.parse(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
    } catch (SAXException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to read the existing metadata for URI " + uri.getId());
      return false;
    }

    // Check for differences
    Fragment newOne = newContentHandler.getFragment(METADATA_FRAGMENT);
    Fragment oldOne = existingContentHandler.getFragment(METADATA_FRAGMENT);
    // o and n are null when their fragment is missing, deleted or has no comparison contents; the
    // trimming means whitespace-only differences at the ends do not count.
    String o = (oldOne != null && !oldOne.isDeleted() && oldOne.getComparisonContents() != null) ? oldOne.getComparisonContents().toString().trim() : null;
    String n = (newOne != null && !newOne.isDeleted() && newOne.getComparisonContents() != null) ? newOne.getComparisonContents().toString().trim() : null;
    
    // Both sides null means there is nothing to write and nothing to remove.
    if (n == null && o == null) {
      // No new metadata and no old metadata, so no need to edit it...
      return false;
    }
    // If one hasn't got any metadata, then it does not match!
    if (n != null && o != null) {
      // Quickly check by same length - if different then definitely different!
      if (n.length() == o.length()) {
        // Only equal trimmed strings skip the edit; the length test just avoids the full
        // comparison, and when exactly one side is null an edit follows.
        if (o.equals(n)) return false;
      }
    }

    // Without a new fragment there is no content to give the editor, even if old metadata exists.
    if (newOne == null) {
      updateStatus(ProcessStage.Status.WARNING, "No new metadata fragment found for URI " + uri.getId());
      return false;
    }

    // => Create an editor
    FragmentEditor editor = new FragmentEditor(uri, METADATA_FRAGMENT, author, group);
    try {
      // Writes the new fragment's full contents, not the comparison contents, as a PSML properties
      // fragment.
      editor.edit(db, newOne.getContents().toString(), "application/vnd.obvavik.psml+xml", "properties-fragment", null, false);
    } catch (DatabaseException | IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to edit metadata fragment for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return false;
    }

    // Edited => OK, delayed or failed notification
    FragmentEditor.Status status = editor.getStatus();
    // The fragment itself was stored in each of these statuses; only the notification step
    // differed.
    boolean updated = (status == FragmentEditor.Status.OK ||
                       status == FragmentEditor.Status.NOTIFICATION_DELAYED ||
                       status == FragmentEditor.Status.NOTIFICATION_FAILED);
    // NOT_MODIFIED returns false quietly; any other non-success status is reported as a warning.
    if (!updated && status != FragmentEditor.Status.NOT_MODIFIED) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to edit metadata fragment for URI " + uri.getId() + ", status was " + status.name());
    }
    return updated;
  }
  

  private boolean editURIProperties(URI uri, Member author, byte[] processedTemplate, Database db) {

    // Get properties
    Map<String, String> attributes = null;
    try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
      // Reads the template's attributes into a map; a missing key leaves the matching URI property
      // untouched.
      attributes = PSMLFileInspector.inspect(in);
      
    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.WARNING, "Failed to load new metadata for URI " + uri.getId() + ": " + ex.getLocalizedMessage());
      return false;
    }
    
    boolean changedURIMetadata = false;
    
    // Update labels
    String labels = attributes.get("labels");
    if (labels != null) {
      String[] existingLabels = Labels.getLabels(uri);
      // An empty "labels" value means the labels should be cleared, so it becomes null rather than
      // an empty array.
      String[] newLabels = labels.isEmpty() ? null : Labels.toArray(labels);
      // Labels change when exactly one side is null, when the counts differ, or when
      // labelsAreDifferent reports a difference with equal counts.
      if ((newLabels != null && existingLabels == null) ||
          (newLabels == null && existingLabels != null) ||
          (newLabels != null && existingLabels != null &&
              (newLabels.length != existingLabels.length ||
               Labels.labelsAreDifferent(existingLabels, newLabels)))) {
        Labels.setLabels(uri, newLabels);
        changedURIMetadata = true;
      }
    }
    
    // Update title
    String newTitle = attributes.get("title");
    if (newTitle != null) {
      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(newTitle);
      // A null old title and an empty new one both count as unspecified, so they match and nothing
      // is written; otherwise any difference replaces the title, and an empty value clears it.
      if ((newTitleSpecified && !oldTitleSpecified) ||
          (!newTitleSpecified && oldTitleSpecified) ||
          (newTitleSpecified && !newTitle.equals(uri.getUserTitle()))) {
        uri.setUserTitle(newTitle);
        changedURIMetadata = true;
      }
    }
    
    // Update description
    String newDescription = attributes.get("description");
    if (newDescription != null) {
      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(newDescription);
      // Same rule as for the title: blank versus null is no change, and any other difference
      // overwrites the description.
      if ((newDescriptionSpecified && !oldDescriptionSpecified) ||
          (!newDescriptionSpecified && oldDescriptionSpecified) ||
          (newDescriptionSpecified && !newDescription.equals(uri.getDescription()))) {
        uri.setDescription(newDescription);
        changedURIMetadata = true;
      }
    }
    
    // Check Document ID vs. others in database!
    String docid = attributes.get("docid");
    if (docid != null) {
      // An invalid document ID is reported and skipped; the other property updates still stand.
      if (!URIRule.isValidDocumentID(docid)) {
        updateStatus(ProcessStage.Status.WARNING, "Ignoring invalid document ID \"" + docid + "\"");
      } else {
        String oldDocID = uri.getDocID();
        // The database lookup runs only when the ID actually changes, so reprocessing a URI that
        // already holds this ID is a no-op.
        if (oldDocID == null || !oldDocID.equals(docid)) {
          // See if it matches another URI
          try {
            // Document IDs must be unique per host; if another URI already holds this one it is
            // left there, and this URI keeps its old ID.
            URI otherURI = (docid == null) ? null : DatabaseQuery.getUriByHostDocumentID(db, uri.getHost().getName(), docid);
            if (otherURI != null) {
              updateStatus(ProcessStage.Status.WARNING, "Ignoring document ID \"" + docid + "\" as another URI (" + otherURI.getId() + ") already has it.");
            } else {
              uri.setDocID(docid);
              changedURIMetadata = true;
            }
          } catch (QueryFailedException ex) {
            updateStatus(ProcessStage.Status.WARNING, "Failed to load documents with document ID \"" + docid + "\": " + ex.getLocalizedMessage());
          }
        }
      }
    }
    
    // Add history event
    if (changedURIMetadata) {
      try {
        URIRule.addURIHistoryXLink(uri, author, new Date(), null, null, db);
      } catch (DatabaseException ex) {
        updateStatus(ProcessStage.Status.WARNING, "Failed to add an history event: " + ex.getLocalizedMessage());
      }
    }
    
    return changedURIMetadata;
  }

}
