package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The configuration of the details (fields 1 to 15) that members give for a group.
 *
 * <p>Read from an XML file of the template:
 * <pre>{@code
 * <details shared="true">
 *   <field index="1" name="company" title="Company" visibility="group"/>
 * </details>
 * }</pre>
 * A shared configuration uses the same details in all the groups of the owner with this form.
 * Visibility "manager" shows a field to managers only, "member" to the member and managers,
 * "group" (default) to everyone in the group.
 */
public final class MemberDetailsConfig {

  /** Who is looking at the details, from most to least privileged. */
  public enum Visibility {
    MANAGER, MEMBER, GROUP
  }

  /** The configuration of one field. */
  public static final class FieldConfig {

    private final String name;

    private final @Nullable String title;

    private final Visibility visibility;

    FieldConfig(String name, @Nullable String title, Visibility visibility) {
      this.name = name;
      this.title = title;
      this.visibility = visibility;
    }

    public String name() {
      return this.name;
    }

    public @Nullable String getTitle() {
      return this.title;
    }

  }

  /** Number of detail fields. */
  static final int FIELDS = 15;

  private final boolean shared;

  private final @Nullable FieldConfig[] fields = new FieldConfig[FIELDS + 1];

  private MemberDetailsConfig(boolean shared) {
    this.shared = shared;
  }

  public boolean isShared() {
    return this.shared;
  }

  /**
   * @param index the field index, 1 to 15
   */
  public boolean isDefined(int index) {
    return index > 0 && index <= FIELDS && this.fields[index] != null;
  }

  public @Nullable FieldConfig getFieldConfig(int index) {
    return isDefined(index) ? this.fields[index] : null;
  }

  /**
   * @return true if the field is defined and can be seen by this viewer
   */
  public boolean isVisibleTo(int index, Visibility viewer) {
    FieldConfig fc = getFieldConfig(index);
    return fc != null && viewer.ordinal() <= fc.visibility.ordinal();
  }

  /**
   * @param file the configuration file
   * @return the configuration
   * @throws IOException if the file cannot be read or is invalid
   */
  static MemberDetailsConfig load(File file) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(file);
      Element root = doc.getDocumentElement();
      MemberDetailsConfig config = new MemberDetailsConfig("true".equals(root.getAttribute("shared")));
      NodeList nodes = root.getElementsByTagName("field");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element field = (Element) nodes.item(i);
        int index = Integer.parseInt(field.getAttribute("index"));
        if (index < 1 || index > FIELDS) throw new IOException("Invalid field index " + index + " in " + file.getName());
        String name = field.getAttribute("name").isEmpty() ? "field" + index : field.getAttribute("name");
        String title = field.getAttribute("title").isEmpty() ? null : field.getAttribute("title");
        String vis = field.getAttribute("visibility");
        Visibility visibility = vis.isEmpty() ? Visibility.GROUP : Visibility.valueOf(vis.toUpperCase(Locale.ROOT));
        config.fields[index] = new FieldConfig(name, title, visibility);
      }
      return config;
    } catch (ParserConfigurationException | SAXException | IllegalArgumentException ex) {
      throw new IOException("Invalid member details configuration " + file.getName() + ": " + ex.getMessage(), ex);
    }
  }

}
