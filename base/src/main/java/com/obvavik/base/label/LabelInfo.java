package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This class encapsulate a label and its data.
 *
 */
public final class LabelInfo implements XMLWritable, UniversallyPrintable {

  /**
   * The name of the label.
   */
  private final String _name;

  /**
   * The description of the label.
   */
  private final String _description;

  /**
   * The list of fragment types that can have this label
   */
  private final String _fragmenttypes;

  /**
   * The color of the label (used for display)
   */
  private String color;

  /**
   * Creates a new label with a name and description.
   *
   * @param name        the name
   * @param description the description
   */
  public LabelInfo(String name, String description) {
    // Name is required because equality and hashing rely on it alone.
    if (name == null) throw new NullPointerException("A label must have a name");
    this._name = name;
    this._description = description;
    this._fragmenttypes = null;
  }

  /**
   * Creates a new label with a name, description and fragment types.
   *
   * @param name          the name
   * @param description   the description
   * @param fragmenttypes the fragment types
   */
  public LabelInfo(String name, String description, String fragmenttypes) {
    if (name == null) throw new NullPointerException("A label must have a name");
    this._name = name;
    this._description = description;
    this._fragmenttypes = fragmenttypes;
  }

  /**
   * Set the color and export it for client.
   *
   * @param color the hex code for the color
   */
  public void setColor(String color) {
    this.color = color;
  }

  /**
   * @return The color hex code
   */
  public String getColor() {
    return this.color;
  }

  /**
   * @return the name of the label.
   */
  public String name() {
    return this._name;
  }

  /**
   * @return the description of the label.
   */
  public String description() {
    return this._description;
  }

  /**
   * @return the fragmenttypes
   */
  public String fragmenttypes() {
    return this._fragmenttypes;
  }

  /* REDEFINED METHODS TO MANAGE CONTROL */

  @Override
  public int hashCode() {
    // Consistent with equals: two labels with the same name are equal whatever their description,
    // color or fragment types.
    return this._name.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    if (o == this) return true;
    if (!(o instanceof LabelInfo)) return false;
    LabelInfo i = (LabelInfo) o;
    // Only the name is compared, so collections treat labels with different colors but the same
    // name as duplicates.
    return i._name.equals(this._name);
  }

  /* XML OUTPUT */

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("label");
    xml.attribute("name", this._name);
    // Optional fields are omitted rather than written empty, so a missing attribute reads back as
    // null.
    if (this._description != null) xml.attribute("description", this._description);
    if (this._fragmenttypes != null) xml.attribute("fragmenttypes", this._fragmenttypes);
    if (this.color != null) xml.attribute("color", this.color);
    xml.closeElement();
  }

  @Override
  public void print(OutputPrinter out) {
    // Mirrors toXML field for field; a change to one should be made to both.
    out.startObject("label");
    out.field("name", this._name);
    if (this._description != null) out.field("description", this._description);
    if (this._fragmenttypes != null) out.field("fragmenttypes", this._fragmenttypes);
    if (this.color != null) out.field("color", this.color);
    out.endObject();
  }
}
