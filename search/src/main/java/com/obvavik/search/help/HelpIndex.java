package com.obvavik.search.help;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.search.flint.PSHelpContent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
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
 * The index for help.
 */
public final class HelpIndex extends LuceneIndex {

  /**
   * Field name holding the file modification time as yyyyMMddHHmmss, at second resolution.
   */
  public static final String HELP_LAST_MODIFIED = "pshelplastmodified";

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndex.class);

  /**
   * The default name for template when indexing content.
   */
  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /**
   * The catalog under which the index will be found.
   */
  public static final String CATALOG_NAME = "help";

  /**
   * Where to find templates
   */
  private final Kit _template;

  /**
   * map of parameters passed to the indexing transformations (timezone information)
   */
  private final Map<String, String> originalParameters = new ConcurrentHashMap<>();

  /**
   * Creates a new help index.
   *
   * @param dir      The directory where the index will be found.
   * @param analyzer The analyzer to use.
   * @throws IOException    Should any IO error occur while creating or opening an existing index in the specified directory.
   * @throws IndexException Should an error occur while connecting to an existing index in the specified directory.
   */
  public HelpIndex(File dir, Analyzer analyzer) throws IOException, IndexException {
    super(CATALOG_NAME, dir, analyzer);
    // Timezone parameters are computed once, when the index is constructed. They are not refreshed
    // later, for example when daylight saving changes.
    addTimezoneParameters();
    // Where to find templates
    this._template = Kit.DEFAULT;
  }

  @Override
  public String getCatalog() {
    return CATALOG_NAME;
  }

  @Override
  public Collection<FlintField> getFields(Content content) {
    String cid = content.getContentID();
    // Everything after the last slash is the file name and the rest is the folder. For "a/b.psml"
    // this gives psfilename "b.psml" and psfolder "/help/a".
    int separator = cid.lastIndexOf('/');
    Collection<FlintField> fields = new ArrayList<>();
    if (separator != -1) {
      fields.add(new FlintField(CATALOG_NAME).name("psfilename").value(cid.substring(separator + 1)).tokenize(false));
      fields.add(new FlintField(CATALOG_NAME).name("psfolder").value("/help/" + cid.substring(0, separator)).tokenize(false));
    } else {
      fields.add(new FlintField(CATALOG_NAME).name("psfilename").value(cid).tokenize(false));
      fields.add(new FlintField(CATALOG_NAME).name("psfolder").value("/help/").tokenize(false));
    }
    // The modification date is only indexed when the file exists under the help content root.
    File f = new File(PSHelpContent.CONTENT_ROOT, cid);
    if (f.exists()) {
      // The date is formatted in the JVM default timezone.
      String format = "yyyyMMddHHmmss";
      FlintField field = new FlintField(CATALOG_NAME).name(HELP_LAST_MODIFIED).
          dateFormat(format).value(new SimpleDateFormat(format).format(new Date(f.lastModified()))).
          resolution(FlintField.Resolution.SECOND).docValues(FlintField.DocValuesType.SORTED).tokenize(false);
      // The field is added twice: once without doc values and once with sorted doc values.
      fields.add(field.cloneNoDocValues());
      fields.add(field);
    }
    return fields;
  }

  @Override
  public Templates getTemplates(ContentType type, String mimeType) {
    // already loaded?
    Templates loaded = super.getTemplates(type, mimeType);
    if (loaded != null) {
      return loaded;
    }
    // Look for templates to transform the document before indexing
    String templateName = "index-" + mimeType.toLowerCase().replaceAll("\\W", "-");
    File template = this.findIndexTemplate(templateName);
    if (template == null) {
      // If there is no template for the MIME type, the fallback is the generic "index" template in
      // the same folder.
      template = this.findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    if (template == null) {
      return null;
    }
    // validate and cache
    try {
      setTemplates(type, mimeType, template.toURI());
    } catch (TransformerException ex) {
      LOGGER.error("Failed to load iXML templates {}", template.getName(), ex);
    }
    return super.getTemplates(type, mimeType);
  }

  /**
   * Returns the timezone parameters passed to all transformations.
   */
  @Override
  public Map<String, String> getParameters(Content content) {
    // Every content item shares this same map; it does not depend on the content.
    return this.originalParameters;
  }

  /**
   * @return A descriptive title of this index type.
   */
  @Override
  public String toString() {
    return "Index for help content";
  }

  /**
   * Locates the index template for specified file name.
   * @param name the file name
   * @return Path to the tepmlate
   */
  public File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    return KitResources.find(this._template, KitResources.Zone.TEMPLATE, webapp, INDEX_TEMPLATE_FOLDER + "/" + name + ".xsl");
  }

  /**
   * Adds some parameters about the timezone to all transformations
   * (we could put it only for the ones that actually use it...)
   */
  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();
    this.originalParameters.put("timezone.offset", offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  /**
   * Returns a string representation of the given TimeZone offset
   *
   * @param offsetinMS Offset in milli-seconds
   * @return a string representation of the given TimeZone offset
   */
  private String offsetAsString(int offsetinMS) {
    // Worked example: -12600000 ms is -3.5 h, which gives "-03:30". An offset of 0 gives "+00:00".
    double offset = offsetinMS / 3600000.0; // 1hr = 3600000ms
    double offsetAbs = Math.abs(offset);
    // Only the fractional hour becomes minutes, rounded. This covers offsets such as +05:45.
    int minutes = (int) Math.round((offsetAbs - (int) offsetAbs) * 60);
    return (offset != offsetAbs ? "-" : "+") +
        (offsetAbs < 10 ? "0" : "") + (int) offsetAbs +
        ":" +
        (minutes < 10 ? "0" : "") + minutes;
  }
}
