package com.obvavik.developer.config;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitResources.Zone;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

public final class PSMLDocConfigBundle extends BundleBase implements Bundle {

  /**
   * Wider than DocConfigBundle: digits, uppercase letters and underscores are allowed.
   */
  private static final Pattern VALID_TYPE = Pattern.compile("[a-zA-Z0-9_]+");

  private static final String DOCUMENT_CSS    = "document.css";
  private static final String TEMPLATE_ICON   = "template-icon.png";

  /**
   * Same mapping as document bundles plus document config and template icon; editable is written
   * as a boolean field here.
   */
  private static final UniversalPrinter.FileFields ROLES = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File file, String location) {
      String name = file.getName();
      String role = null;
      if ("document-template.psml".equals(name)) {
        role = "Document Template";
      }
      else if ("document-config.xml".equals(name)) {
        role = "Document Config";
      }
      else if ("editor-config.xml".equals(name)) {
        role = "Editor Config";
      }
      else if (TEMPLATE_ICON.equals(name)) {
        role = "Template Icon";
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
      out.field("editable", !isDefault);
    }
  };

  /**
   * Creates a new PSML document config bundle for the specified type.
   *
   * @param name the type name
   */
  public PSMLDocConfigBundle(String name) {
    super(name);
  }

  /**
   * Load the list of associated config files from the context.
   */
  @Override
  public void load(Kit kit, File webapp) {
    // Invalid names leave the file list empty.
    if (!VALID_TYPE.matcher(name()).matches()) return;
    KitResources resources = new KitResources(kit, webapp);
    File dir = resources.get(Zone.TEMPLATE, "/psml/"+ name() +'/');
    File template        = resources.get(Zone.TEMPLATE,     "/psml/"+ name() +'/'+ "document-template.psml");
    File documentConfig  = resources.get(Zone.TEMPLATE,     "/psml/"+ name() +'/'+ "document-config.xml");
    File editorConfig    = resources.get(Zone.TEMPLATE,     "/psml/"+ name() +'/'+ "editor-config.xml");
    // The stylesheet and icon come from the web zone; every other file comes from the template
    // zone.
    File css             = resources.get(Zone.WEB,  "/psml/"+ name() +'/'+ DOCUMENT_CSS);
    File icon            = resources.get(Zone.WEB,  "/psml/"+ name() +'/'+ TEMPLATE_ICON);
    // list all the schema
    File[] schemas = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(".sch") && !name.equals("default.sch");
      }
    });
    // Add to the list
    add(template, true);
    add(documentConfig, true);
    add(editorConfig, true);
    // Add specific (user defined) schema
    if (schemas != null) {
      for (File schema : schemas) {
        add(schema, true);
      }
    }
    // Default schema
    File defaultSchema = resources.get(Zone.TEMPLATE, "/psml/"+ name() + '/'+ "default.sch");
    // The default schema follows the user schemas; style and icon close the list, and that is the
    // output order.
    add(defaultSchema, true);
    add(css, true);
    add(icon, false);
  }

  /**
   * Serialise this bundle in XML.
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
    // Unlike the other bundles, files are written straight into this writer rather than through an
    // intermediate string.
    UniversalPrinter out = new UniversalPrinter(new XMLOutputPrinter(xml));
    out.startObject("bundle");
    out.field("name", name());
    out.field("type", "psml-document");
    for (File file : files()) {
      out.writeFile(file, 0, false, ROLES);
    }
    out.endObject();
  }

  /**
   * List all the PSML document config bundles within the specified kit.
   *
   * @param kit
   * @param webapp
   * @return the list of PSML document config bundle names,
   */
  public static List<String> list(Kit kit, File webapp) {

    KitResources resources = new KitResources(kit, webapp);

    // The list of names
    List<String> names = new ArrayList<>();

    // Template-zone names come first; web-zone names are appended after them.
    File documents = resources.get(Zone.TEMPLATE, "/psml/");
    if (documents.exists()) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden()) {
          if (VALID_TYPE.matcher(name).matches()) {
            names.add(name);
          }
        }
      }
    }

    // Repeat this for the WEB zone
    documents = resources.get(Zone.WEB, "/psml/");
    if (documents.exists()) {
      for (File f : documents.listFiles()) {
        String name = f.getName();
        if (f.isDirectory() && !f.isHidden()) {
          // A name present in both zones appears once, at its template-zone position.
          if (VALID_TYPE.matcher(name).matches() && !names.contains(name)) {
            names.add(name);
          }
        }
      }
    }
    return names;

  }

}
