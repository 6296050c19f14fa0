package com.obvavik.search.url;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;

import org.apache.lucene.analysis.Analyzer;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URLs index.
 */
public final class URLsIndex extends LuceneIndex {

  /**
   * Logger for this index.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URLsIndex.class);

  /**
   * Name of the folder holding index templates.
   */
  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /**
   * The name of the catalog for URLs.
   */
  public static final String CATALOG_NAME = "urls";

  /**
   * A template handler where to search for custom iXML.
   */
  private final Kit _template;

  /**
   * Parameter used when indexing XML.
   */
  private final Map<String, String> originalParameters = new ConcurrentHashMap<>();

  /**
   * Creates a new Lucene index in the specified directory.
   *
   * @param directory The directory where to store the index.
   * @param analyzer The analyser used by this index.
   * @throws IOException Exception thrown by Lucene.
   * @throws IndexException Should an exception occur when initialising the index.
   */
  public URLsIndex(File directory, Analyzer analyzer) throws IOException, IndexException {
    super(CATALOG_NAME, directory, analyzer);
    // The offsets are computed once from the default timezone when the index is created, so the
    // current offset reflects daylight saving at that moment only.
    addTimezoneParameters();
    this._template = Kit.DEFAULT;
  }

  @Override
  public String getCatalog() {
    return CATALOG_NAME;
  }

  @Override
  public Collection<FlintField> getFields(Content content) {
    return Collections.emptyList();
  }

  @Override
  public Templates getTemplates(ContentType type, String mimeType) {
    Templates loaded = super.getTemplates(type, mimeType);
    if (loaded != null) return loaded;
    // Builds a per-MIME template name by lowercasing and replacing every non-word character with a
    // hyphen, e.g. "application/pdf" becomes "index-application-pdf".
    String templateName = "index-"+mimeType.toLowerCase().replaceAll("\\W", "-");
    File template = findIndexTemplate(templateName);
    // Falls back to the generic "index" template when no MIME-specific one exists; with neither,
    // null is returned and no templates are set.
    if (template == null) {
      template = findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    if (template == null) return null;
    try {
      setTemplates(type, mimeType, template.toURI());
    } catch (TransformerException ex) {
      LOGGER.error("Failed to load iXML templates {}", template.getName(), ex);
    }
    // Reads back through the superclass so a template that failed to compile yields whatever the
    // superclass holds rather than a partial result.
    return super.getTemplates(type, mimeType);
  }

  /**
   * Every content item shares the same parameter map, holding only the timezone values set at
   * construction.
   */
  public Map<String, String> getParameters(Content content) {
    return this.originalParameters;
  }

  @Override
  public String toString() {
    return "Global index for URLs";
  }

  /**
   * Retrieves the first available index.xsl file.
   *
   * @param name Name of template to use (without the extension)
   *
   * @return The file for the template if found, <code>null</code> otherwise.
   */
  public File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    return KitResources.find(this._template, KitResources.Zone.TEMPLATE, webapp, INDEX_TEMPLATE_FOLDER+"/"+name+".xsl");
  }

  /**
   * Quick definition for the timezone
   */
  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();
    this.originalParameters.put("timezone.offset", offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  /**
   * @param offsetinMS The offset in milliseconds
   * @return A string version in the format: [+-]hh:mm
   */
  private String offsetAsString(int offsetinMS) {
    // The division converts milliseconds to fractional hours, e.g. 36000000 gives 10.0 and the
    // result becomes "+10:00".
    double offset = offsetinMS/(1000.0 * 60 * 60); // convert in hours
    double offsetAbs = Math.abs(offset);
    int minutes = (int) Math.round((offsetAbs - (int) offsetAbs) * 60); // fraction of an hour in minutes
    // The sign comes from comparing the offset with its absolute value, so zero prints as
    // "+00:00".
    return (offset != offsetAbs ?"-":"+")+(offsetAbs < 10 ? "0":"")+(int) offsetAbs+":"+(minutes < 10 ? "0" : "")+minutes;

  }

}
