/*
 * A publication config bundle holds the single publication-config.xml found in the template zone
 * under /publication/<type>/. load adds that file only when Publications.isValidPublicationType
 * accepts the type. list finds valid type names among the kit's directories, forLocation recovers
 * the type from a resource path, and toXML writes each file with ROLES describing it.
 */
package com.obvavik.developer.config;

import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitResources.Zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

public final class PublicationConfigBundle extends BundleBase implements Bundle {

  /**
   * Every file is tagged "Publication Config". Editable is "false" when its location starts under
   * the default kit's template or web folder, and "true" otherwise.
   */
  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File file, String location) {
      out.field("role", "Publication Config");
      boolean isDefault = location.startsWith(Zone.TEMPLATE.folder(Kit.DEFAULT))
                        || location.startsWith(Zone.WEB.folder(Kit.DEFAULT));
      out.field("editable", Boolean.toString(!isDefault));
    }
  };

  protected PublicationConfigBundle(String name) {
    super(name);
  }

  /**
   * Load the list of associated config files from the context.
   */
  @Override
  public void load(Kit kit, File webapp) {
    // An invalid type leaves the file list empty, so toXML then writes a bundle element with no
    // file children.
    if (!Publications.isValidPublicationType(name())) return;
    KitResources resources = new KitResources(kit, webapp);
    // Publication config
    File publicationConfig = resources.get(Zone.TEMPLATE, "/publication/"+ name() +'/'+ "publication-config.xml");
    // Add to the list
    add(publicationConfig, true);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", "publication");
    for (File file : files()) {
      // Each file is printed by a fresh XML printer, and its text is inserted raw with writeXML
      // inside the bundle element opened above.
      UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.XML);
      printer.writeFile(file, 0, false, ROLES);
      xml.writeXML(printer.toString());
    }
    xml.closeElement();
  }

  /**
   * Returns the publication config bundle that the resource at the specified location belongs to.
   *
   * @param location the resource location
   *
   * @return The corresponding bundle or <code>null</code>
   */
  public static PublicationConfigBundle forLocation(String location) {
    Kit kit = KitFactory.forLocation(location);
    if (kit == null) return null;

    String prefix = Zone.TEMPLATE.folder(kit);
    // Example: for the kit's template folder followed by
    // "/publication/report/publication-config.xml", the prefix is cut off and forTemplateLocation
    // yields a bundle named "report". A location outside the template folder gives null.
    if (location.startsWith(prefix)) {
      return forTemplateLocation(location.substring(prefix.length()));
    }

    return null;
  }

  /**
   * List all the publication config bundles within the specified kit.
   *
   * @param kit
   * @param webapp
   * @return the list of publication config bundle names,
   */
  public static List<String> list(Kit kit, File webapp) {
    KitResources resources = new KitResources(kit, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(Zone.TEMPLATE, "/publication/");
    // listFiles returns null when the directory cannot be read, and that case is checked before
    // iterating.
    if (documents.exists() && documents.listFiles() != null) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden()) {
          if (Publications.isValidPublicationType(name)) {
            names.add(name);
          }
        }
      }
    }
    return names;
  }

  private static PublicationConfigBundle forTemplateLocation(String location) {
    // The type segment must be letters, digits, underscores or hyphens followed by a slash, so
    // "/publication/report" with no trailing slash does not match.
    Pattern pattern = Pattern.compile("/publication/([a-zA-Z0-9_\\-]+)/.*");
    Matcher matcher = pattern.matcher(location);
    if (matcher.matches()) {
      return new PublicationConfigBundle(matcher.group(1));
    }
    return null;
  }

}
