package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.xml.FileXMLPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle for UI Components like Page, Block or Dialog.
 */
public final class UIComponentBundle extends BundleBase implements Bundle {

  /**
   * To create the file attributes.
   */
  private static final FileXMLPrinter.FileAttributes ROLES = new FileXMLPrinter.FileAttributes() {

    // Role comes only from the file extension: .xsl is Structure, .js is Behaviour and .css is
    // Style. Any other extension gets no role attribute. Files whose location starts with the
    // default kit's template or web folder are marked editable="false".
    @Override
    public void toXML(XMLWriter xml, File f, String location) throws IOException {
      String name = f.getName();
      String role = null;
      if (name.endsWith(".xsl")) {
        role = "Structure";
      } else if (name.endsWith(".js")) {
        role = "Behaviour";
      } else if (name.endsWith(".css")) {
        role = "Style";
      }
      if (role != null) {
        xml.attribute("role", role);
      }
      boolean isDefault = location.startsWith(KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT)) ||
          location.startsWith(KitResources.Zone.WEB.folder(Kit.DEFAULT));
      xml.attribute("editable", Boolean.toString(!isDefault));
    }

    // Applies the same rules as toXML so both outputs agree, but here editable is written as a
    // boolean rather than a string.
    @Override
    public void print(OutputPrinter out, File f, String location) {
      String name = f.getName();
      String role = null;
      if (name.endsWith(".xsl")) {
        role = "Structure";
      } else if (name.endsWith(".js")) {
        role = "Behaviour";
      } else if (name.endsWith(".css")) {
        role = "Style";
      }
      if (role != null) {
        out.field("role", role);
      }
      boolean isDefault = location.startsWith(KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT)) ||
          location.startsWith(KitResources.Zone.WEB.folder(Kit.DEFAULT));
      out.field("editable", !isDefault);
    }

  };

  // Instance variables
  // ----------------------------------------------------------------------------------------------

  private final String _type;

  // Constructors
  // ----------------------------------------------------------------------------------------------

  /**
   * Creates a new instance.
   *
   * @param name  Name of the bundle.
   * @param type  Type of the components (page, block, dialog)
   */
  public UIComponentBundle(String name, String type) {
    super(name);
    this._type = type;
  }

  // Implement Bundle
  // ----------------------------------------------------------------------------------------------

  public void findResources(Kit kit, File webapp) {
    // Every kit in the chain contributes its files, so one bundle can hold files from several
    // kits.
    List<Kit> chain = KitFactory.getChain(kit);
    for (Kit k : chain) {
      KitResources resources = new KitResources(k, webapp);
      File template = resources.get(KitResources.Zone.TEMPLATE, "Layout"+File.separator+this._type.toString()+File.separator+ this.name()+".xsl");
      File style = resources.get(KitResources.Zone.WEB, "css" +File.separator+this._type +File.separator+ this.name()+".css");
      File script = resources.get(KitResources.Zone.WEB, "script" +File.separator+this._type +File.separator+ this.name()+".js");
      // For the requested kit, unless it is the default kit, all three files are added with true
      // even when they do not exist. Files from other kits in the chain, and from the default kit,
      // are added with false and only when they exist.
      if (k == kit && !kit.isDefault()) {
        add(template, true);
        add(style, true);
        add(script, true);
      } else {
        if (template.exists()) add(template, false);
        if (style.exists()) add(style, false);
        if (script.exists()) add(script, false);
      }
    }
  }

  @Override
  public void load(Kit kit, File webapp) {
    findResources(kit, webapp);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", this.name());
    xml.attribute("type", this._type);
    for (File f : this.files()) {
      FileXMLPrinter.toXML(f, xml, 0, false, ROLES);
    }
    xml.closeElement();
  }

  /**
   * Returns the bundle for the component at the specified location
   *
   * @param location  The path to the file
   *
   * @return the bundle for this file
   */
  public static UIComponentBundle forLocation(String location) {
    Kit kit = KitFactory.forLocation(location);
    // Returns null when no kit matches the location.
    if (kit == null) return null;
    String prefix = KitResources.Zone.TEMPLATE.folder(kit);
    // The template folder is tried first, then the kit's web folder. Any other location returns
    // null.
    if (location.startsWith(prefix)) return forTemplateLocation(location.substring(prefix.length()));
    prefix = KitResources.Zone.WEB.folder(kit);
    if (!location.startsWith(prefix)) return null;
    return forWebLocation(location.substring(prefix.length()));
  }

  /**
   * Returns the list of all components of the specified type.
   *
   * @param kit     The Kit to search for components.
   * @param webapp  The application path.
   * @param type    The type of UI component: page, block or dialog.
   *
   * @return the list of component names.
   */
  public static List<String> list(Kit kit, File webapp, String type) {
    KitResources resources = new KitResources(kit, webapp);
    // A set keeps each name once. The returned list follows HashSet iteration, so its order is
    // unspecified.
    final Set<String> names = new HashSet<>();
    File layout = resources.get(KitResources.Zone.TEMPLATE, "/Layout/"+type.toString());
    // The filter is used only to collect names and its result array is discarded. Each name is the
    // file name without ".xsl", so "login.xsl" gives "login".
    layout.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        String dotxml = ".xsl";
        if (name.endsWith(dotxml)) {
          names.add(name.substring(0, name.length() - dotxml.length()));
          return true;
        } else
          return false;
      }
    });
    return new ArrayList<>(names);
  }

  /**
   * Template folders are capitalised, so the type is lowercased to match the web form. For
   * example, "/Layout/Page/login.xsl" gives name "login" and type "page". A name must start with a
   * lowercase letter followed by word characters or hyphens, and any other path returns null.
   */
  private static UIComponentBundle forTemplateLocation(String location) {
    // /Layout/Page/login.xsl
    Pattern p = Pattern.compile("/Layout/(Page|Block|Dialog)/([a-z][\\w\\-]*)\\.xsl");
    Matcher m = p.matcher(location);
    if (m.matches()) return new UIComponentBundle(m.group(2), m.group(1).toLowerCase());
    return null;
  }

  /**
   * Web folders are already lowercase. For example, "/layout/css/block/menu.css" gives name "menu"
   * and type "block". CSS is tried before script, and null is returned when neither pattern
   * matches.
   */
  private static UIComponentBundle forWebLocation(String location) {
    Pattern p = Pattern.compile("/layout/css/(page|block|dialog)/([a-z][\\w\\-]*)\\.css");
    Matcher m = p.matcher(location);
    if (m.matches()) return new UIComponentBundle(m.group(2), m.group(1));
    p = Pattern.compile("/layout/script/(page|block|dialog)/([a-z][\\w\\-]*)\\.js");
    m = p.matcher(location);
    if (m.matches()) return new UIComponentBundle(m.group(2), m.group(1));
    return null;
  }

}
