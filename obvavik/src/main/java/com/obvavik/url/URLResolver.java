package com.obvavik.url;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.url.URLFiles;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.developer.PSMLMetadataHandler;
import com.obvavik.load.edits.Fragment;
import com.obvavik.psml.FragmentEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class used to resolve URLs with dynamic templates, editing both the URI's metadata
 * properties (e.g. title), and its stored metadata fragment.
 *
 * The resolve() method will throw a FoundationException on fatal errors, otherwise non-fatal
 * conditions are returned as warnings.
 *
 */
public class URLResolver {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLResolver.class);

  /** Name of default metadata fragment. */
  private static final String METADATA_FRAGMENT = "default";

  /** If URI properties will be overwritten. */
  private final boolean overwriteProperties;

  /** If we fallback on external/generic metadata extraction. */
  private final boolean fallbackOnExternal;

  /** Properties to be updated. */
  private final List<String> propertiesToUpdate = new ArrayList<>();

  /** Warnings from resolve calls. */
  private final List<String> warnings = new ArrayList<>();


  /**
   * Create a new resolver with the default settings.
   */
  public URLResolver() {
    // The default neither overwrites properties nor falls back on external data, and updates no
    // listed properties.
    this(false, false, null);
  }

  /**
   * Create a new resolver with the given settings.
   *
   * @param overwriteProps    If existing property data are overwritten with imported data.
   * @param fallbackOnExternal If properties will fallback to external data if no data was found.
   * @param propsToUpdate     List of properties to update (e.g. title, description, metadata).
   */
  public URLResolver(boolean overwriteProps, boolean fallbackOnExternal, List<String> propsToUpdate) {
    this.overwriteProperties = overwriteProps;
    this.fallbackOnExternal = fallbackOnExternal;
    // A null list is treated as empty, so no existing metadata properties are cleared before
    // patching.
    if (propsToUpdate != null)
      this.propertiesToUpdate.addAll(propsToUpdate);
  }

  /**
   * @return The warnings on non-fatal conditions from resolve calls since the last clear.
   */
  public List<String> getWarnings() {
    // Returns the live list, so it reflects and accumulates every resolve call until
    // clearWarnings.
    return this.warnings;
  }

  /**
   * Clear warnings (typically after calling getWarnings(), to avoid getting same warnings if resolve() throws exception).
   */
  public void clearWarnings() {
    this.warnings.clear();
  }

  /**
   * Resolve the URL template and update its properties and stored metadata.
   *
   * @param uri    The URI to resolve.
   * @param author The author doing the modification.
   * @param db     The database.
   *
   * @return If the URI was modified.
   *
   * @throws FoundationException Should a fatal error occur, e.g. failing to edit fragment.
   *
   * @see #resolve(URI, URLMetadata, Member, Database)
   */
  public boolean resolve(URI uri, Member author, Database db) throws FoundationException {
    return resolve(uri, null, author, db);
  }

  /**
   * Resolve the URL template and update its properties and stored metadata.
   *
   * @param uri      The URI to resolve.
   * @param external Any external metadata (optional).
   * @param author   The author doing the modification.
   * @param db       The database.
   *
   * @return If the URI was modified.
   *
   * @throws FoundationException Should a fatal error occur, e.g. failing to edit fragment.
   */
  public boolean resolve(URI uri, URLMetadata external, Member author, Database db) throws FoundationException {
    URLMetadata externalData = external;
    ByteArrayOutputStream metadata = new ByteArrayOutputStream();
    try {
      // Returns the external metadata that was passed in or extracted, so later steps can reuse it
      // without extracting again.
      externalData = generateURLMetadata(uri, external, metadata, db);
    } finally {
      // Closing a ByteArrayOutputStream does nothing, but the bytes stay readable after the close.
      try { metadata.close(); } catch (IOException ex) { /* ignore */ }
    }
    // Empty when the URI has no URL template; both update steps then treat the template as giving
    // nothing.
    byte[] processedTemplate = metadata.toByteArray();

    // change properties on the URI

    // we have edited anything in the URI metadata so far?
    boolean uriPropertiesUpdated = this.overwriteProperties &&
        editURIProperties(uri, author,  processedTemplate, externalData, db);

    // Change fragment
    boolean metadataUpdated = false;
    if (processedTemplate.length > 0) {
      // Get new content
      String psml = new String(processedTemplate, StandardCharsets.UTF_8);
      int start = psml.indexOf("<metadata>");
      // The end is searched from the start, so a closing tag before the opening tag is not
      // matched.
      int end   = psml.indexOf("</metadata>", start);
      if (start != -1 && end != -1) {
        // Adding 11, the length of "</metadata>", keeps the closing tag in the extracted content.
        String newContent = psml.substring(start, end + 11).trim();
        if (!newContent.isEmpty())
          metadataUpdated = editMetadata(uri, author, newContent, db);
      }
    }

    // set modify date
    if (metadataUpdated || uriPropertiesUpdated) {
      // Set only when something actually changed, so a resolve with no effect keeps the old
      // modified date.
      uri.setLastModified(new Date());
      return true;
    }
    return false;
  }

  /**
   * Generate the URL metadata.
   *
   * @param uri      The URI to resolve.
   * @param external Any external metadata already extracted.
   * @param metadata Where to output the new metadata.
   * @param db       The database, to check the host.
   */
  private URLMetadata generateURLMetadata(URI uri, URLMetadata external, OutputStream metadata, Database db) throws FoundationException {
    // generate new URL metadata
    String urltype = URIRule.getStyleConfig(uri);
    File urlTemplate = URLFiles.findURLTemplate(urltype);
    // Without a template nothing is written to the output, and any given external data is passed
    // through unchanged.
    if (urlTemplate == null) return external;

    // build params
    Map<String, String> params = new HashMap<>();
    // One timestamp is shared by all three parameters so the date, datetime and time agree.
    long now = System.currentTimeMillis();
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));
    URLMetadata externalData = external;

    // check if template uses external metadata, if not we don't need it
    Reader in;
    // External data is already present, so the template is streamed from the file with no need to
    // scan it.
    if (externalData != null) {
      try {
        in = new FileReader(urlTemplate);
      } catch (FileNotFoundException ex) {
        LOGGER.error("Failed to load URL template file for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
        throw new FoundationException("Failed to load URL template for URL " + uri.getId());
      }
    } else {
      // Extract external metadata if the URI requires it
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
        Files.copy(urlTemplate, stream);
      } catch (IOException ex) {
        LOGGER.error("Failed to read URL template file for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
        throw new FoundationException("Failed to read URL template for URL " + uri.getId());
      }
      String urlTemplateContent = new String(stream.toByteArray(), StandardCharsets.UTF_8);
      // The template is scanned for meta references so that external extraction, a remote lookup,
      // runs only when needed.
      boolean usesMetadata = urlTemplateContent.contains("name=\"meta.") ||
          urlTemplateContent.contains("{$meta.");
      if (usesMetadata) {
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }
      in = new StringReader(urlTemplateContent);
    }

    // Add external data properties to the list of properties
    if (externalData != null) {
      Map<String, String> data = externalData.getData();
      for (String name : data.keySet()) {
        // Each external field becomes a parameter named with the meta. prefix, for example
        // meta.title.
        params.put("meta." + name, data.get(name));
      }
    }

    // process metadata URL template
    Processor processor = new Processor(StandardCharsets.UTF_8);
    // Template errors become a FoundationException instead of yielding partial metadata.
    processor.setFailOnError(true);
    // Closing the writer flushes it and also closes the caller's metadata stream.
    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(metadata, StandardCharsets.UTF_8))) {
      processor.process(new InputSource(in), output, params);
    } catch (IOException | TemplateException ex) {
      LOGGER.error("Failed to create metadata URL for {} (type {}): {}", uri.getId(), urltype, ex.getLocalizedMessage(), ex);
      throw new FoundationException("Failed to create metadata for URL " + uri.getId());

    } finally {
      // The reader is closed on every path; a close failure is only logged.
      try { in.close(); } catch (IOException ex) {
        LOGGER.warn("Failed to close stream for URL template for {} (type {}): {}",
            uri.getId(), urltype, ex.getLocalizedMessage(), ex);
      }
    }
    return externalData;
  }

  /**
   * Edit the stored (PSML) metadata fragment for the URI.
   *
   * @param uri    The URI to edit.
   * @param author The author of the change.
   * @param db     The Database
   *
   * @throws FoundationException For fatal errors, e.g. failing to edit the fragment.
   */
  private boolean editMetadata(URI uri, Member author, String newContent, Database db) throws FoundationException {

    // get the existing contents
    PSMLMetadataHandler existingContentHandler;
    try {
      existingContentHandler = new PSMLMetadataHandler();
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), null);
      resolver.setFragment(METADATA_FRAGMENT);
      // set fragment info flag to true to indicate to resolver we want fragment infos
      resolver.setFragmentInfo(true);
      resolver.setPSMLFormat(true);
      existingContentHandler.parse(resolver.getContent(db));
    } catch (SAXException | IOException | URIException ex) {
      throw new FoundationException("Failed to read the existing metadata for URL " + uri.getId());
    }

    // build properties patch
    Map<String, String> existingProperties = existingContentHandler.getProperties();
    for (String propName : this.propertiesToUpdate) {
      // Listed properties are dropped from the existing ones so the new template values replace
      // them, not merge with them.
      existingProperties.remove(propName);
    }

    // get the new contents using patch
    PSMLMetadataHandler newContentHandler;
    try {
      newContentHandler = new PSMLMetadataHandler();
      newContentHandler.setExistingProperties(existingProperties);
      newContentHandler.parse(new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8)));
    } catch (SAXException | IOException ex) {
      throw new FoundationException("Failed to read the existing metadata for URL " + uri.getId());
    }

    Fragment newOne = newContentHandler.getFragment();
    Fragment oldOne = existingContentHandler.getFragment();
    // A deleted fragment, or one with no comparison contents, counts as absent.
    String o = oldOne != null && !oldOne.isDeleted()
        && oldOne.getComparisonContents() != null?
        oldOne.getComparisonContents().toString().trim() : null;
    String n = newOne != null && !newOne.isDeleted()
        && newOne.getComparisonContents() != null?
        newOne.getComparisonContents().toString().trim() : null;

    // if we don't have a previous or new one
    if (n == null && o == null)
      return false;

    // if we have both equals and equal length
    if (n != null && o != null && n.length() == o.length() && o.equals(n)) {
      // update the modified date of the last edit of the metadata fragment
      try {
        XLink lastEdit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
            db, uri, GroupRule.getPublicGroup(db), METADATA_FRAGMENT, true, false, true, null, null, null);
        if (lastEdit != null) {
          lastEdit.setModifiedDate(new Date());
        }
      } catch (DatabaseException ex) {
        throw new FoundationException(
            "Failed to load last edit of metadata fragment for URL " + uri.getId() + ": " + ex.getLocalizedMessage());
      }
      return false;
    }

    // generate a new edit
    if (newOne == null) {
      // Reached when the old fragment exists but the new content gave no fragment; this is a
      // warning, not a fatal error.
      LOGGER.warn("Failed to create URL metadata for URL {}", uri.getId());
      this.warnings.add("Failed to create URL metadata for URL");
      return false;
    }

    // edit the fragment
    FragmentEditor editor;
    try {
      editor = new FragmentEditor(uri, METADATA_FRAGMENT, author, GroupRule.getPublicGroup(db));
      editor.edit(db, newOne.getContents().toString(), "application/vnd.obvavik.psml+xml", "properties-fragment", null, false);
      XLink edit = editor.getCreatedEdit();
      if (edit != null) {
        edit.setModifiedDate(new Date());
      }
    } catch (DatabaseException | IOException ex) {
      throw new FoundationException("Failed to edit metadata fragment for URL " + uri.getId() + ": " + ex.getLocalizedMessage());
    }

    // check for errors
    FragmentEditor.Status status = editor.getStatus();
    boolean updated = status == FragmentEditor.Status.OK;
    // NOT_MODIFIED is an expected result and adds no warning; any other status other than OK does.
    if (!updated && status != FragmentEditor.Status.NOT_MODIFIED) {
      this.warnings.add("Failed to edit metadata fragment for URL " + uri.getId() + ", status was " + status.name());
    }
    return updated;
  }

  /**
   * Edit the URI metadata properties with the processed template.
   *
   * @param uri                 The URI to modify.
   * @param author              The author of the change.
   * @param processedTemplate   The processed URL template
   * @param external            Any external metadata already extracted or null.
   * @param db                  The database
   *
   * @return If the URI metadata were edited (title, description, labels).
   *
   * @throws FoundationException Should a fatal error occur, e.g. failing to add history event.
   */
  private boolean editURIProperties(URI uri, Member author, byte[] processedTemplate, URLMetadata external, Database db)
      throws FoundationException {
    // Create new metadata
    Map<String, String> attributes;

    if (processedTemplate.length == 0) {
      // An empty template gives no attributes, so only the external fallback can set the title or
      // description.
      attributes = Collections.emptyMap();

    } else {
      try (ByteArrayInputStream in = new ByteArrayInputStream(processedTemplate)) {
        attributes = PSMLFileInspector.inspect(in);
      } catch (IOException ex) {
        throw new FoundationException("Failed to load new metadata for URI " + uri.getId(), ex);
      }
    }

    URLMetadata externalData = external;
    boolean changedURIMetadata = false;

    // Labels
    // - empty string for labels means we should remove all labels from URI
    String labels = attributes.get("labels");
    if (labels != null) {
      String[] existingLabels = Labels.getLabels(uri);
      // An empty labels value maps to null, which clears all labels. A missing labels attribute
      // leaves them unchanged.
      String[] newLabels = labels.isEmpty()? null : Labels.toArray(labels);
      // The length is checked before labelsAreDifferent, so differing counts are caught first.
      if ((newLabels != null && existingLabels == null) ||
          (newLabels == null && existingLabels != null) ||
          (newLabels != null && existingLabels != null &&
              (newLabels.length != existingLabels.length ||
              Labels.labelsAreDifferent(existingLabels, newLabels)))) {
        Labels.setLabels(uri, newLabels);
        changedURIMetadata = true;
      }
    }

    // Title
    String newTitle = attributes.get("title");
    // The external fallback is used only when the template does not give a title at all; an empty
    // title still clears it.
    if (newTitle == null && this.fallbackOnExternal) {
      if (externalData == null) {
        // This title fallback passes the database to the extractor, as the description
        // fallback below does.
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }
      // The extracted data is kept, so the description fallback reuses it and does not extract
      // again.
      newTitle = externalData.getTitle();
    }
    if (newTitle != null) {
      // Titles are cut to 250 characters before comparing, so a longer title that matches the
      // stored cut version causes no change.
      if (newTitle.length() > 250) newTitle = newTitle.substring(0,250);
      boolean oldTitleSpecified = !Strings.isEmpty(uri.getUserTitle());
      boolean newTitleSpecified = !Strings.isEmpty(newTitle);
      if ((newTitleSpecified && !oldTitleSpecified) ||
          (!newTitleSpecified && oldTitleSpecified) ||
          (newTitleSpecified && !newTitle.equals(uri.getUserTitle()))) {
        uri.setUserTitle(newTitle);
        changedURIMetadata = true;
      }
    }

    // Description
    String newDescription = attributes.get("description");
    if (newDescription == null && this.fallbackOnExternal) {
      if (externalData == null) {
        externalData = URLMetadataExtractor.extract(URIs.getURIString(uri), db);
      }
      newDescription = externalData.getDescription();
    }
    if (newDescription != null) {
      boolean oldDescriptionSpecified = !Strings.isEmpty(uri.getDescription());
      boolean newDescriptionSpecified = !Strings.isEmpty(newDescription);
      if ((newDescriptionSpecified && !oldDescriptionSpecified) ||
          (!newDescriptionSpecified && oldDescriptionSpecified) ||
          (newDescriptionSpecified && !newDescription.equals(uri.getDescription()))) {
        uri.setDescription(newDescription);
        changedURIMetadata = true;
      }
    }

    // if URI metadata were modified - add history xlink
    if (changedURIMetadata) {
      // add history event
      try {
        // One history event is added for all property changes together, not one for each field.
        URIRule.addURIHistoryXLink(uri, author, new Date(), null, null, db);
      } catch (DatabaseException ex) {
        throw new FoundationException("Failed to add an history event: " + ex.getLocalizedMessage(), ex);
      }
    }

    return changedURIMetadata;
  }

}
