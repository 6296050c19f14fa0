package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitResources.Zone;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Java representation of a document config bundle.
 *
 * <p>A document config bundle regroups files used to configure a specific type of document
 * <strong>outside of a content type</strong>.
 *
 */
public final class DocConfigBundle extends BundleBase implements Bundle {

  /**
   * Lowercase letters only: a folder such as "my_doc" is neither listed nor loaded.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-z]+");

  /**
   * Adds a role for known file names and sets editable to "false" for files under the default
   * kit's template or web folder.
   */
  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File file, String location) {
      String name = file.getName();
      String role = null;
      if ("media-template.psml".equals(name)) {
        role = "Media Template";
      }
      if ("document-template.psml".equals(name)) {
        role = "Document Template";
      }
      else if ("editor-config.xml".equals(name)) {
        role = "Editor Config";
      }
      else if (name.endsWith(".css")) {
        role = "Style";
      }
      else if (name.endsWith(".sch")) {
        role = "Schematron";
      }
      if (role != null) {
        out.field("role", role);
      }
      boolean isDefault = location.startsWith(Zone.TEMPLATE.folder(Kit.DEFAULT))
                        || location.startsWith(Zone.WEB.folder(Kit.DEFAULT));
      out.field("editable", Boolean.toString(!isDefault));
    }
  };

  /**
   * Creates a new document config bundle for the specified type.
   *
   * @param name the type name
   */
  public DocConfigBundle(String name) {
    super(name);
  }

  /**
   * Load the list of associated config files from the context.
   */
  @Override
  public void load(Kit kit, File webapp) {
    // A name failing VALID_TYPE leaves the file list empty.
    if (!VALID_TYPE.matcher(name()).matches()) return;
    KitResources resources = new KitResources(kit, webapp);
    File dir = resources.get(Zone.TEMPLATE, "/document/"+ name() +'/');
    File template = resources.get(Zone.TEMPLATE,     "/document/"+ name() +'/'+ "media-template.psml");

    // Try older file name
    if (!template.exists()) {
      File oldTemplate = resources.get(Zone.TEMPLATE,     "/document/"+ name() +'/'+ "document-template.psml");
      if (oldTemplate.exists()) {
        template = oldTemplate;
      }
    }

    File editorConfig = resources.get(Zone.TEMPLATE, "/document/"+ name() +'/'+ "editor-config.xml");
    // list all the schema
    File[] schemas = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(".sch") && !name.equals("default.sch");
      }
    });
    // Add to the list
    if (!"psml".equals(name())) {
      add(template, true);
      add(editorConfig, true);
    }
    // Add specific (user defined) schematron
    if (schemas != null) {
      for (File schema : schemas) {
        add(schema, true);
      }
    }
    // Default schematron
    File defaultSchema = resources.get(Zone.TEMPLATE, "/document/"+ name() + "/default.sch");
    add(defaultSchema, true);
  }

  /**
   * Serialise this document config bundle in XML.
   *
   * @param xml the XML writer to write to
   *
   * @throws IOException Should be thrown when this instance of XMLWritable has encountered an exception
   *                     while carrying out the operations required to add serialised XML to
   *                     <code>xml</code> via its XMLWriter methods. Note, XMLWriter itself does not
   *                     throw IOExceptions directly, so serialisation of this instance may proceed in
   *                     the case that <code>xml</code> has already thrown an IOException
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("bundle");
    xml.attribute("name", name());
    xml.attribute("type", "document");
    for (File file : files()) {
      // A fresh printer per file; its output is inserted as raw XML inside the bundle element.
      UniversalPrinter printer = UniversalPrinter.newWriter(OutputType.XML);
      printer.writeFile(file, 0, false, ROLES);
      xml.writeXML(printer.toString());
    }
    xml.closeElement();
  }

  /**
   * Returns the document config bundle that the resource at the specified location belongs to.
   *
   * @param location the resource location
   *
   * @return The corresponding bundle or <code>null</code>
   */
  public static DocConfigBundle forLocation(String location) {
    Kit kit = KitFactory.forLocation(location);
    if (kit == null) return null;

    // Only locations inside the kit's template folder can map to a bundle; the prefix is stripped
    // before matching.
    String prefix = Zone.TEMPLATE.folder(kit);
    if (location.startsWith(prefix)) {
      return forTemplateLocation(location.substring(prefix.length()));
    }

    return null;
  }

  /**
   * List all the document config bundles within the specified kit.
   *
   * @param kit
   * @param webapp
   * @return the list of document config bundle names,
   */
  public static List<String> list(Kit kit, File webapp) {
    KitResources resources = new KitResources(kit, webapp);
    List<String> names = new ArrayList<>();
    File documents = resources.get(Zone.TEMPLATE, "/document/");
    if (documents.exists()) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        // Only visible subfolders whose names pass VALID_TYPE count; plain files are ignored.
        if (f.isDirectory() && !f.isHidden()) {
          if (VALID_TYPE.matcher(name).matches()) {
            names.add(name);
          }
        }
      }
    }
    return names;
  }

  private static DocConfigBundle forTemplateLocation(String location) {
    // Takes the first folder below /document/, e.g. "/document/report/x.sch" gives "report".
    Pattern pattern = Pattern.compile("/document/([a-zA-Z0-9_]+)/.*");
    Matcher matcher = pattern.matcher(location);
    if (matcher.matches()) {
      return new DocConfigBundle(matcher.group(1));
    }
    return null;
  }

}
