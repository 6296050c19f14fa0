package com.obvavik.search.flint;

import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
 * A ObvaVik Lucene Index specific to groups.
 * 
 * This index uses the group ID as the index ID.
 */
public final class GroupIndex extends LuceneIndex {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndex.class);

  /**
   * Name of the field to keep the group name.
   */
  private static final String PSGROUPNAME_FIELD_NAME = "psgroupname";

  /**
   * Name of the field to keep the group id.
   */
  private static final String PSGROUPID_FIELD_NAME = "psgroupid";

  /**
   * content template folder
   */
  private static final String INDEX_TEMPLATE_FOLDER = "index";

  /** Name of the catalog -> maps to compiled XSLT templates */
  private final String _catalog;

  /** The backed hash map for the parameters */
  private final Map<String, String> originalParameters;

  /** Template for loading tempaltes */
  private final Kit _template;

  /** The psgroupname name field */
  private final String _groupname;

  /** The psgroupid name field */
  private final Long _groupid;

  /**
   * Gets the catalog name for a given group. 
   * @param group The group 
   * @return The catalog name, null if the given group is null.
   */
  public static String getCatalogName(Group group) {
    // Groups sharing an owner directory share one catalog. A group without one uses its own name.
    return group == null? null : group.getOwnerDirectory() == null ? group.getName() : group.getOwnerDirectory();
  }

  /**
   * Create a new Index for Brand specific index.
   * 
   * @param dir The directory in which the index will be stored
   * @param group The group
   * @param analyzer The Lucene analyser for this index
   * @param webapp webapp folder location
   * @throws IOException should an I/O error occur
   */
  public GroupIndex(File dir, Group group, Analyzer analyzer, File webapp) throws IOException, IndexException {
    // The index ID is the group ID as text.
    super(String.valueOf(group.getId()), dir, analyzer);

    this._catalog = getCatalogName(group);

    // A concurrent map, because parameters may be added while indexing threads read them through
    // getParameters.
    this.originalParameters = new ConcurrentHashMap<>();
    // The timezone parameters are present from construction and are restored by clear.
    this.addTimezoneParameters();

    String style = group.getOwnerDirectory();
    // Templates are looked up under the owner directory, or under "default" when the group has
    // none.
    this._template = new Kit(style == null ? "default" : style);

    this._groupid  = group.getId();
    this._groupname = group.getName();
  }

  /**
   * Returns the registered group id. 
   * @return the registered group id.
   */
  public Long getGroupID() {
    return this._groupid;
  }

  /**
   * Clears all cached parameters.
   */
  public void clear() {
    this.originalParameters.clear();
    // Clearing also drops the timezone values, so they are added again straight away with the
    // current offset.
    this.addTimezoneParameters();
  }

  /**
   * Adds a parameter to the parameters list
   * 
   * @param name The parameter key
   * @param value The parameter's value
   */
  public void addParameter(String name, String value) {
    this.originalParameters.put(name, value);
  }

  /**
   * Add parameters
   * 
   * @param params The parameters to add.
   */
  public void addParameters(Map<String, String> params) {
    this.originalParameters.putAll(params);
  }

  @Override
  public String getCatalog() {
    return this._catalog;
  }

  /**
   * Return the fields for the given XML Fragment.
   *  
   * @param content The content
   * 
   * @return Additional Index Field information which will be indexed 
   *         along with a document for indexing
   */
  @Override
  public Collection<FlintField> getFields(Content content) {
    Collection<FlintField> fields = new ArrayList<>();
    
    // add group name
    fields.add(new FlintField(this._catalog).name(PSGROUPNAME_FIELD_NAME).tokenize(false).value(this._groupname));
    
    // add group id
    fields.add(new FlintField(this._catalog).name(PSGROUPID_FIELD_NAME).tokenize(false).numeric(FlintField.NumericType.LONG).docValues(FlintField.DocValuesType.SORTED_NUMERIC).value(String.valueOf(this._groupid)));

    return fields;
  }

  @Override
  public Templates getTemplates(ContentType type, String mimeType) {
    // Check in defaults
    Templates loaded = super.getTemplates(type, mimeType);
    // Templates already registered take priority over any file lookup.
    if (loaded != null) return loaded;
    // Load from Brand
    String templateName = INDEX_TEMPLATE_FOLDER+"-"+mimeType.toLowerCase().replaceAll("\\W", "-");
    File template = findIndexTemplate(templateName);
    if (template == null) {
      // Falls back to the generic "index" template when no media-type-specific one exists.
      template = findIndexTemplate(INDEX_TEMPLATE_FOLDER);
    }
    if (template == null) return null;
    try {
      setTemplates(type, mimeType, template.toURI());
    } catch (TransformerException ex) {
      // A template that fails to compile is only logged; the method then returns whatever is
      // registered, possibly null.
      LOGGER.error("Failed to load iXML templates {}", template.getName(), ex);
    }
    return super.getTemplates(type, mimeType);
  }

  @Override
  public Map<String, String> getParameters(Content content) {
    // The live map is returned, so callers see later additions and clears.
    return this.originalParameters;
  }

  @Override
  public String toString() {
    String id = this.getIndexID().replace(File.separatorChar, '/');
    // Uses only the last path segment of the index ID.
    return "Index for Group " + id.substring(id.lastIndexOf('/') + 1);
  }

  /**
   * Find a template in a group vs included with core
   */
  public File findIndexTemplate(String name) {
    File webapp = new File(Settings.getContextPath());
    return KitResources.find(this._template, KitResources.Zone.TEMPLATE, webapp, "index/"+name+".xsl");
  }

  /**
   * Add timezone parameters
   */
  private void addTimezoneParameters() {
    TimeZone tz = TimeZone.getDefault();
    // The current offset includes daylight saving; the raw offset does not.
    this.originalParameters.put("timezone.offset",    offsetAsString(tz.getOffset(System.currentTimeMillis())));
    this.originalParameters.put("timezone.rawoffset", offsetAsString(tz.getRawOffset()));
  }

  /**
   * Returns the the time offset in the format (-/+)HH:MM.
   *  
   * @param offsetinMS offset in ms
   * @return The time offset in the format (-/+)HH:MM
   */
  private String offsetAsString(int offsetinMS) {
    // Integer division happens before the widening to double, so the offset is whole hours. For
    // example, -18000000 ms gives "-05:00", 36000000 ms gives "+10:00", and 19800000 ms (5.5 h)
    // gives "+05:00".
    double offset = offsetinMS / 3600000; // always an integer number of hour as we do not support half hour TZ
    double offsetAbs = Math.abs(offset);
    int minutes = (int)(offsetAbs - (int) offsetAbs) * 100;
    return (offset != offsetAbs? "-" : "+") + (offsetAbs < 10? "0" : "") + (int)offsetAbs + ":" + (minutes < 10? "0" : "") + minutes;
  }

}
