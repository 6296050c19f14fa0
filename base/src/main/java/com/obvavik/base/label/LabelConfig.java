package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Contains a set of labels.
 */
public final class LabelConfig implements XMLWritable, UniversallyPrintable {

  /**
   * Where the configuration came from.
   */
  protected static enum Scope {
    /**
     * Order goes from widest to narrowest source; the lowercase name is written as the "scope"
     * attribute.
     */
    SERVER, PROJECT, GROUP, DOCUMENT;
  };

  /**
   * List of labels configurations information.
   */
  private final Map<LabelType, List<LabelInfo>> config = new LinkedHashMap<LabelType, List<LabelInfo>>();

  /**
   * Name of the configuration file (for information)
   */
  private final String _owner;

  /**
   * Document type if config came from this
   */
  private String _documenttype;

  /**
   * Time the configuration was last modified.
   */
  private long _updated = -1L;

  /**
   * Scope of the config
   */
  private Scope _scope = Scope.SERVER;

  /**
   * Creates a new and empty label config.
   *
   * @param config The owner of the config.
   */
  public LabelConfig(String config) {
    // The owner may be null, and the "template" attribute is then left out.
    this._owner = config;
  }

  /**
   * Creates a new label config as a copy of another.
   *
   * @param labels The copied Label Config.
   */
  public LabelConfig(LabelConfig labels) {
    if (labels == null) throw new NullPointerException("Cannot copy a null Label Config");
    this._owner = labels._owner;
    this._scope = labels._scope;
    this._documenttype = labels._documenttype;
    this._updated = labels._updated;
    // Each list is copied so that changing the copy never changes the source; the LabelInfo
    // objects themselves are shared.
    for (LabelType type : labels.config.keySet()) {
      Collection<LabelInfo> labs = labels.config.get(type);
      this.config.put(type, new ArrayList<LabelInfo>(labs));
    }
  }

  /////////////////////////////////////////////////////////////////////

  /**
   * Sets the labels of a given type, each replacing previous ones.
   *
   * @param type   The type of labels
   * @param labels The labels to set.
   */
  public void set(LabelType type, Collection<LabelInfo> labels) {
    // A null labels collection throws only after the type has been registered with an empty list.
    if (type == null) throw new NullPointerException("type");
    List<LabelInfo> current = this.config.get(type);
    if (current == null) {
      current = new ArrayList<LabelInfo>();
      this.config.put(type, current);
    } else {
      // The existing list is cleared in place, so callers holding it from getLabelInfos see the
      // change.
      current.clear();
    }
    for (LabelInfo label : labels) {
      current.add(label);
    }
  }

  /**
   * Adds a labels of a given type.
   *
   * @param type  The type of label
   * @param label The labels to add.
   */
  public void add(LabelType type, LabelInfo label) {
    if (type == null) throw new NullPointerException("type");
    List<LabelInfo> labels = this.config.get(type);
    if (labels == null) {
      labels = new ArrayList<LabelInfo>();
      this.config.put(type, labels);
    } else {
      // Remove first to make sure it's the last one
      labels.remove(new LabelInfo(label.name(), null));
    }
    // Adding a label of a new type also appends that type to the map's insertion order, which sets
    // output order.
    labels.add(label);
  }

  /**
   * Removes a specific label of a given type.
   *
   * @param type  The type of label
   * @param name  The name of the label to remove.
   */
  public void remove(LabelType type, String name) {
    List<LabelInfo> labels = this.config.get(type);
    // An unknown type or name does nothing.
    if (labels != null) labels.remove(new LabelInfo(name, null));
  }

  /**
   * @return The types of available labels.
   */
  public Set<LabelType> getTypes() {
    // This is the live key set, not a copy, so removing from it changes the config.
    return this.config.keySet();
  }

  /**
   * @param type  The label type to retrieve.
   * @return The label information of given type.
   */
  public List<LabelInfo> getLabelInfos(LabelType type) {
    // Returns null for a type with no labels, and otherwise the live list.
    return this.config.get(type);
  }

  /**
   * @return The scope of the config
   */
  protected Scope getScope() {
    return _scope;
  }

  /**
   * Set the scope of the config
   * @param scope the scope
   */
  protected void setScope(Scope scope) {
    _scope = scope;
  }

  /**
   * @return indicates whether this is a config for a legacy document.
   */
  public boolean isLegacy() {
    // A placeholder for now
    return false;
  }

  /**
   * Sets when the label configuration was last changed.
   * @param updated The time the config was last updated (or -1 if unknown)
   */
  public void setUpdated(long updated) {
    this._updated = updated;
  }

  /**
   * @return The date when the label configuration was last changed.
   */
  public Date getUpdated() {
    // When the update time is unknown (-1) this returns a date 1 ms before the epoch, not null.
    return new Date(this._updated);
  }

  /**
   * Set the document type.
   * @param documenttype the document type for this config
   */
  public void setDocumentType(String documenttype) {
    _documenttype = documenttype;
  }

  /**
   * @return indicates whether this label config is empty.
   */
  public boolean isEmpty() {
    return this.config.isEmpty();
  }

  /////////////////////////////////////////////////////////////////////

  /**
   * Writes the XML version of the labels configuration.
   *
   * @param xml The XML writer
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    toXML(xml, null);
  }

  // UniversallyPrintable
  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * Writes the XML version of the given labels only.
   *
   * @param xml   The XML writer
   * @param types The label types to include; enter null to include all
   */
  public void toXML(XMLWriter xml, Collection<LabelType> types) throws IOException {
    xml.openElement("label-config");
    xml.attribute("scope", this._scope.name().toLowerCase());
    if (this._owner != null) {
      xml.attribute("template", this._owner);
    }
    if (this._documenttype != null) {
      xml.attribute("documenttype", this._documenttype);
    }
    // -1 means unknown, and the attribute is then omitted.
    if (this._updated != -1L) {
      xml.attribute("updated", ISO8601.format(this._updated, ISO8601.DATETIME));
    }
    // Types are written in the order they were first added, because the map keeps insertion order.
    for (Map.Entry<LabelType, List<LabelInfo>> entry : this.config.entrySet()) {
      // A type filter that matches nothing still writes an empty label-config element with its
      // attributes.
      if (types != null && !types.contains(entry.getKey())) {
        continue;
      }
      xml.openElement("labels");
      xml.attribute("type", entry.getKey().key());
      for (LabelInfo info : entry.getValue()) {
        info.toXML(xml);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * @param out  The output printer
   * @param types The label types to include; enter null to include all
   */
  public void print(OutputPrinter out, Collection<LabelType> types) {
    out.startObject("label-config");
    out.field("scope", this._scope.name().toLowerCase());
    if (this._owner != null) {
      out.field("template", this._owner);
    }
    if (this._documenttype != null) {
      out.field("documenttype", this._documenttype);
    }
    if (this._updated != -1L) {
      out.field("updated", ISO8601.format(this._updated, ISO8601.DATETIME));
    }
    // The "types" wrapper exists in JSON only; XML output puts labels objects directly under
    // label-config.
    out.startCollection("types", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Map.Entry<LabelType, List<LabelInfo>> entry : this.config.entrySet()) {
      if (types != null && !types.contains(entry.getKey())) {
        continue;
      }
      out.startObject("labels");
      out.field("type", entry.getKey().key());
      out.startCollection("labels", OutputPrinter.CollectionOption.JSON_ONLY);
      for (LabelInfo info : entry.getValue()) {
        info.print(out);
      }
      out.endCollection();
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }
}
