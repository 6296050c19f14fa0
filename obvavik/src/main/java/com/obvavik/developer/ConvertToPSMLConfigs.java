/*
 * Converts a group's existing document templates and editor configs, found in the format-standard
 * folders of its kit's template zone, into PSML-form files, and reports what it converted as XML.
 * process walks the NewDocument folder: it sends newDocConfig.xml through a config stylesheet and
 * each *DocTemplate.xsl through a three-phase XSLT pipeline. It then walks the Document folder,
 * copying each *EditorConfig.json with its config classes renamed. Generated files go to
 * psml/<type> under the template zone. The three bundled stylesheets are compiled once and cached
 * in static fields shared by all instances. The first failing file ends the request with a server
 * error, and files already written remain.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.uri.URIErrorID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

@Requires(database=true, group=true)
public final class ConvertToPSMLConfigs implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConvertToPSMLConfigs.class);

  /**
   * Web application root, resolved from the configured context path on the first process call and
   * reused by later calls on this instance.
   */
  private volatile File webapp = null;

  /**
   * Compiled bundled stylesheets, loaded lazily by the create* methods and shared by every
   * instance; each stays null until its first successful compile.
   */
  private static volatile Templates documentConfigToPSMLTemplates = null;
  private static volatile Templates documentTemplatePreprocessTemplates = null;
  private static volatile Templates thePSXMLToPSMLTemplates = null;

  /**
   * Fixed input for phase 1 of generateDocumentTemplate, to which the group's own DocTemplate
   * stylesheet is applied; the brace placeholders such as {$ps.title} are plain text here and are
   * not expanded by this class.
   */
  private static final String standardInput =
    "<root>" +
    "  <title>{$ps.title}</title>" +
    "  <prefix>{$prefix}</prefix>" +
    "  <prefixTitle>false</prefixTitle>" +
    "  <creator>{$ps.author}</creator>" +
    "  <description>{$ps.description}</description>" +
    "  <documentid>{$ps.docid}</documentid>" +
    "  <date>4000-01-01</date>" +
    "  <seeding>false</seeding>" +
    "  <group>" +
    "    <name>{$ps.group}</name>" +
    "  </group>" +
    "</root>";

  /**
   * The check depends only on the administrator system check; the group is not consulted here.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Get servlet context path
    if (this.webapp == null) {
      this.webapp = new File(Settings.getContextPath());
    }

    // Execute
    String owner = group.getOwnerDirectory();
    // These stay empty when the group has no owner directory or the folders are missing, and the
    // response then lists no conversions.
    String doc_configs_xml = "";
    ArrayList<String> doc_templates = new ArrayList<String>();
    ArrayList<String> edit_configs = new ArrayList<String>();
    if (owner != null) {
      // Group Folder
      Kit kit = KitFactory.getKit(owner);
      // All reading and writing happens below this template zone folder of the owner's kit, inside
      // the web application.
      File root = new File(this.webapp, KitResources.Zone.TEMPLATE.folder(kit));

      // Process NewDocument folder
      File f = new File(root, "format-standard/NewDocument");
      if (f.exists() && f.isDirectory()) {
        // Files are handled in listing order, so the reported order follows the file system; files
        // matching neither pattern are ignored.
        for (File x : f.listFiles()) {
          String filename = x.getName();
          if (filename.equals("newDocConfig.xml")) {
            try {
              doc_configs_xml = generateDocumentConfigs(root, x);
            } catch (Exception e) {
              res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.UNABLE_TO_GENERATE_CONFIG_FILE, "Can not generate document configs: " + e.getMessage());
              return;
            }
          } else
          if (filename.endsWith("DocTemplate.xsl")) {
            // Strips the 15-character suffix "DocTemplate.xsl", so "articleDocTemplate.xsl" gives
            // type "article".
            String doc_type = filename.substring(0, filename.length()-15);
            try {
              generateDocumentTemplate(root, x, doc_type);
            } catch (Exception e) {
              res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.UNABLE_TO_GENERATE_CONFIG_FILE, "Can not generate document template for type " + doc_type + ": " + e.getMessage());
              return;
            }
            // A type is listed only after its template file was written.
            doc_templates.add(doc_type);
          }
        }
      }

      // Process Document folder
      f = new File(root, "format-standard/Document");
      if (f.exists() && f.isDirectory()) {
        for (File x : f.listFiles()) {
          String filename = x.getName();
          if (filename.endsWith("EditorConfig.json")) {
            // Strips the 17-character suffix "EditorConfig.json", so "articleEditorConfig.json"
            // gives "article". The type is recorded before conversion, but a failure returns
            // before the list is written out.
            String doc_type = filename.substring(0, filename.length()-17);
            edit_configs.add(doc_type);
            try {
              generateEditorConfig(root, x, doc_type);
            } catch (Exception e) {
              res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.UNABLE_TO_GENERATE_CONFIG_FILE, "Can not generate editor config for type " + doc_type + ": " + e.getMessage());
              return;
            }
          }
        }
      }
    }

    // Response
    PrintWriter p = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(p);
    xml.openElement("config-conversion");
    // Inserts the config transform's output as raw markup inside the root element; the empty
    // default adds nothing.
    xml.writeXML(doc_configs_xml);
    xml.openElement("document-templates");
    for (String type : doc_templates) {
      xml.openElement("document");
      xml.attribute("type", type);
      xml.closeElement();
    }
    xml.closeElement();
    xml.openElement("editor-configs");
    for (String type : edit_configs) {
      xml.openElement("document");
      xml.attribute("type", type);
      xml.closeElement();
    }
    xml.closeElement();
    xml.closeElement();
    xml.flush();
  }


  /**
   * Applies the cached config stylesheet to newDocConfig.xml, passing the template folder's
   * canonical path as template-folder. It returns the UTF-8 decoded result for embedding in the
   * response and writes nothing to disk.
   */
  private String generateDocumentConfigs(File root, File existing) throws IOException, SAXException, TransformerException {
    // Input
    FileInputStream in = new FileInputStream(existing);

    // Output
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // Convert to document templates
    Transformer t = createDocumentConfigTemplates().newTransformer();
    try {
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(in));
      t.setParameter("template-folder", root.getCanonicalPath());
      t.transform(source, new StreamResult(out));

    } finally {
      in.close();
      out.close();
      t = null;
    }

    // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
    // finally block.
    String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
    LOGGER.debug("Document Configs: {}", output);
    return output;
  }


  /**
   * Builds psml/<type>/document-template.psml in three in-memory XSLT passes. The group's
   * stylesheet is applied to standardInput. The cached preprocess stylesheet then runs with the
   * template folder and document type. Finally the cached PSML stylesheet runs with template set
   * to true. The result is patched as text and overwrites any existing file.
   */
  private void generateDocumentTemplate(File root, File existing, String doc_type) throws IOException, TransformerException, SAXException {
    // Create folders
    File dir = new File(root, "psml/" + doc_type);
    if (!dir.exists())
      dir.mkdirs();

    // Phase 1: Convert to PS Standard
    InputStream in = new ByteArrayInputStream(standardInput.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream out1 = new ByteArrayOutputStream();
    Transformer t1 = null;
    try {
      // The group's stylesheet is compiled on every call rather than cached.
      t1 = TransformerFactory.newInstance().newTemplates(new StreamSource(new FileInputStream(existing))).newTransformer();
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(in));
      t1.transform(source, new StreamResult(out1));

    } catch (TransformerConfigurationException e) {
      throw new IOException("Failed to load template stylesheet: " + e.getMessageAndLocation(), e);
    } catch (TransformerFactoryConfigurationError e) {
      throw new IOException("Failed to load template stylesheet", e);
    } finally {
      in.close();
      out1.close();
      t1 = null;
    }
    LOGGER.debug("PS Standard Template for type {}: {}", doc_type, new String(out1.toByteArray(), StandardCharsets.UTF_8));

    // Phase 2: Apply cleanup and processing templates
    ByteArrayOutputStream out2 = new ByteArrayOutputStream();
    Transformer t2 = createPreprocessTemplates().newTransformer();
    try {
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(new ByteArrayInputStream(out1.toByteArray())));
      t2.setParameter("template-folder", root.getCanonicalPath());
      t2.setParameter("document-type", doc_type);
      t2.transform(source, new StreamResult(out2));

    } finally {
      out2.close();
      t2 = null;
    }
    LOGGER.debug("Preprocessed Template for type {}: {}", doc_type, new String(out2.toByteArray(), StandardCharsets.UTF_8));

    // Phase 3: Convert to PSML
    ByteArrayOutputStream out3 = new ByteArrayOutputStream();
    Transformer t3 = createPSMLTemplates().newTransformer();
    try {
      Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(new ByteArrayInputStream(out2.toByteArray())));
      t3.setParameter("template", "true");
      t3.transform(source, new StreamResult(out3));

    } finally {
      out3.close();
      t3 = null;
    }
    String psml = new String(out3.toByteArray(), StandardCharsets.UTF_8);
    LOGGER.debug("PSML Template for type {}: {}", doc_type, psml);

    // Save
    psml = psml.replaceAll("<document ",                                                  "\n<document xmlns:t=\"http://obvavik.com/psml/template\" ");
    psml = psml.replaceAll("<fragment xmlns=\"http://obvavik.com/psml/template\"",     "\n<t:fragment");
    // \s* lets the two closing tags be separated by any whitespace, including none.
    psml = psml.replaceAll("</fragment>\\s*</fragment>",                                  "</fragment>\n</t:fragment>\n");
    psml = psml.replaceAll("<value xmlns=\"http://obvavik.com/psml/template\"",        "<t:value");
    psml = psml.replaceAll(" xmlns=\"\"", "");
    psml = psml.replaceAll(" id=\"\"", "");
    LOGGER.debug("Cleaned Template for type {}: {}", doc_type, psml);
    // Written as UTF-8, replacing any earlier template for this type.
    OutputStream fout = new FileOutputStream(new File(dir, "document-template.psml"));
    try {
      IOUtils.write(psml, fout, StandardCharsets.UTF_8);

    } finally {
      fout.close();
    }
  }


  /**
   * Copies an EditorConfig.json to psml/<type>/editor-config.json as UTF-8 text. The JSON is not
   * parsed, so every occurrence of the two config class names is replaced wherever it appears.
   */
  private void generateEditorConfig(File root, File existing, String doc_type) throws IOException {
    // Create folders
    File dir = new File(root, "psml/" + doc_type);
    if (!dir.exists())
      dir.mkdirs();

    FileInputStream in = new FileInputStream(existing);
    String config;
    try {
      config = IOUtils.toString(in, StandardCharsets.UTF_8);
    } finally {
      in.close();
    }

    config = config.replaceAll("PSLabelValuesConfig", "PSMLPropertiesConfig");
    config = config.replaceAll("PSXRefListConfig", "PSMLXRefsConfig");
    LOGGER.debug("Editor Config for type {}: {}", doc_type, config);

    // Save
    OutputStream fout = new FileOutputStream(new File(dir, "editor-config.json"));
    try {
      IOUtils.write(config, fout, StandardCharsets.UTF_8);

    } finally {
      fout.close();
    }
  }


  /**
   * Compiles the bundled config stylesheet on first use and returns the cached Templates
   * afterwards. A failed compile is rethrown as IOException and leaves the field null, so the next
   * call tries again.
   */
  private static Templates createDocumentConfigTemplates() throws IOException {
    if (documentConfigToPSMLTemplates == null) {
      try {
        documentConfigToPSMLTemplates =
            TransformerFactory.newInstance().newTemplates(
                new StreamSource(ConvertToPSMLConfigs.class.getResourceAsStream("/com/obvavik/developer/psstandard-config-to-psml.xsl"))
            );
      } catch (TransformerConfigurationException e) {
        throw new IOException("Failed to load document config stylesheet: " + e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load document config stylesheet", e);
      }
    }
    return documentConfigToPSMLTemplates;
  }


  /**
   * Same lazy caching as createDocumentConfigTemplates, for the preprocess stylesheet.
   */
  private static Templates createPreprocessTemplates() throws IOException {
    if (documentTemplatePreprocessTemplates == null) {
      try {
        documentTemplatePreprocessTemplates =
            TransformerFactory.newInstance().newTemplates(
                new StreamSource(ConvertToPSMLConfigs.class.getResourceAsStream("/com/obvavik/developer/psstandard-template-preprocess.xsl"))
            );
      } catch (TransformerConfigurationException e) {
        throw new IOException("Failed to load preprocess stylesheet: " + e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to preprocess stylesheet", e);
      }
    }
    return documentTemplatePreprocessTemplates;
  }


  /**
   * Same lazy caching, for the PS-to-PSML stylesheet, which is loaded from the export package.
   */
  private static Templates createPSMLTemplates() throws IOException {
    if (thePSXMLToPSMLTemplates == null) {
      try {
        thePSXMLToPSMLTemplates =
            TransformerFactory.newInstance().newTemplates(
                new StreamSource(ConvertToPSMLConfigs.class.getResourceAsStream("/com/obvavik/export/psstandard-to-psml.xsl"))
            );
      } catch (TransformerConfigurationException e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet: " + e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet", e);
      }
    }
    return thePSXMLToPSMLTemplates;
  }

}
