package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.File;
import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A resource part of a config module (e.g. authentication) or a config bundle (e.g. page).
 */
public final class Resource implements XMLWritable, UniversallyPrintable {

  /**
   * The list of location prefixes to separate the absolute path into location/filename.
   */
  private static final String[] LOCATION_PREFIXES = new String[] {
      File.separatorChar + "WEB-INF", File.separatorChar + "weborganic", File.separatorChar + "woconfig"
  };

  /**
   * Location of the file on the server.
   */
  private final File _file;

  /**
   * Whether the file is editable or not.
   */
  private final boolean _editable;

  /**
   * The resource type.
   */
  private final ResourceType type;

  /**
   * Creates a new resource with the given file and editable flag.
   *
   * @param file     The file referenced by this resource
   * @param editable Whether the file is editable
   *
   * @throws IllegalArgumentException If the file argument is <code>null</code>
   */
  public Resource(File file, boolean editable) throws IllegalArgumentException {
    // Rejected up front because print and toLocation dereference the file.
    if (file == null) throw new IllegalArgumentException("Cannot create a new resource with a null file!");
    this._file = file;
    this._editable = editable;
    // The type is fixed from the file extension once, at construction.
    this.type = ResourceType.getType(file);
  }

  /**
   * @return the file
   */
  public File getFile() {
    return this._file;
  }

  /**
   * @return whether the file is editable or not
   */
  public boolean isEditable() {
    return this._editable;
  }

  /**
   * @return the type of the resource
   */
  public ResourceType getType() {
    return this.type;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("resource");
    // Existence is read at print time, so it reflects the file system when written.
    out.field("exists", this._file.exists());
    out.field("editable", this._editable);
    String location = toLocation(this._file);
    // Omitted when the path holds none of the location prefixes.
    if (location != null) {
      out.field("location", location, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    out.field("file", this._file.getName(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.field("type", this.type.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    out.endObject();
  }

  /**
   * Returns the location based on the specified file:
   *
   * <p>Example: <b>/weborganic/site-name/resources/config/</b>.
   *
   * <p>This method removes everything before "WEB-INF", "weborganic" or "woconfig".
   *
   * <p>Returns <code>null</code> if none of these parts can be found in the file's path.
   *
   * @param file the file for which to return the location.
   *
   * @return the base URL to access this file.
   */
  static String toLocation(File file) {
    // Uses the parent folder, so the file name is not part of the location. Prefixes are tried in
    // array order and the first found wins, e.g. "/srv/app/WEB-INF/config/a.xml" gives
    // "/WEB-INF/config". Each prefix starts with a separator, so "/myweborganic" does not match,
    // and backslashes are turned into slashes.
    String path = file.getParentFile().getPath();
    for (String prefix : LOCATION_PREFIXES) {
      int index = path.indexOf(prefix);
      if (index >= 0)
        return path.substring(index).replace("\\", "/");
    }
    return null;
  }

}
