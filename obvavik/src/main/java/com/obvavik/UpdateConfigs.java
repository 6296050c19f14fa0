/*
 * Walks the template directory tree and, for each editor-config.json found, writes an
 * editor-config.xml beside it by reading the JSON with Jackson and emitting elements through
 * XMLWriter. The JSON's xref section and its three field sections each become an editor-config
 * element under one editor-configs root, with autosuggest blocks shared by both paths. A file is
 * skipped when the XML already exists, and on any conversion error the error is logged and the
 * partial XML is deleted, so one bad file does not stop the rest of the walk.
 */
package com.obvavik;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts editor-config.json files to editor-config.xml
 */
public final class UpdateConfigs {

  private final static Logger LOGGER = LoggerFactory.getLogger(UpdateConfigs.class);

  /**
   * The walk starts at WEB-INF/template under the context path.
   */
  public static void convertAllEditorConfigs() {
    LOGGER.info("Converting all editor-config.json config files to XML");
    File dir = new File(Settings.getContextPath() + "WEB-INF" + File.separator + "template");
    convertEditorConfigs(dir);
  }

  public static void convertEditorConfigs(File dir) {
    // listFiles returns null for a path that is not a readable directory, in which case nothing is
    // converted.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          convertEditorConfigs(file);
        } else if ("editor-config.json".equals(file.getName())) {
          File target = new File(dir, "editor-config.xml");
          // An existing XML file is never overwritten; the JSON file is left in place and an error
          // is logged.
          if (target.exists()) {
            LOGGER.error("Unable to convert file as editor-config.xml already exists for {}", file.getAbsolutePath());
          } else {
            LOGGER.info("Converting {}/editor-config.json to XML", file.getParentFile().getName());
            boolean delete = false;
            // The writer is closed by try-with-resources before the delete check, so a
            // half-written file can be removed.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)){
              XMLWriter xml = new XMLWriterImpl(out);
              xml.setIndentChars("  ");
              convertEditorConfigJsonToXml(xml, file);
              xml.flush();
            } catch (Exception ex) {
              LOGGER.error("Unable to convert file {} error: {}", file.getAbsolutePath(), ex.getMessage());
              // Any exception, including malformed JSON, marks the output for deletion instead of
              // propagating.
              delete = true;
            }
            if (delete && target.exists()) {
              //noinspection ResultOfMethodCallIgnored
              target.delete();
            }
          }
        }
      }
    }
  }

  /**
   * ALLOW_COMMENTS lets the JSON contain comments. Sections absent from the JSON make get return
   * null, and each converter then writes nothing for them.
   */
  public static void convertEditorConfigJsonToXml(XMLWriter xml, File json) throws JsonProcessingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    JsonNode node = mapper.readTree(json);
    xml.openElement("editor-configs", true);
    convertXRefConfig(xml, node.get("PSMLXRefsConfig"));
    convertFieldsConfig(xml, "PSMLProperties", node.get("PSMLPropertiesConfig"));
    convertFieldsConfig(xml, "PSMLMetadata", node.get("PSMLMetadataConfig"));
    convertFieldsConfig(xml, "PSMLLabelValues", node.get("PSMLLabelValuesConfig"));
    xml.closeElement();
  }

  /**
   * Each top-level key becomes an xref-config with that key as fragmenttype. Within xref,
   * reversetype is dropped, manualtitle becomes title and type is lowercased, so
   * {"type":"None","manualtitle":"x"} yields type="none" title="x".
   */
  private static void convertXRefConfig(XMLWriter xml, @Nullable JsonNode psmlxref) throws IOException {
    if (psmlxref == null) return;
    xml.openElement("editor-config", true);
    xml.attribute("name", "PSMLXRefs");
    Iterator<Map.Entry<String, JsonNode>> topentries = psmlxref.fields();
    while (topentries.hasNext()) {
      Map.Entry<String, JsonNode> topentry = topentries.next();
      xml.openElement("xref-config", true);
      xml.attribute("fragmenttype", topentry.getKey());
      JsonNode topnode = topentry.getValue();
      JsonNode node = topnode.get("xref");
      if (node != null) {
        xml.openElement("xref", true);
        Iterator<Map.Entry<String, JsonNode>> entries = node.fields();
        while (entries.hasNext()) {
          Map.Entry<String, JsonNode> entry = entries.next();
          String name = entry.getKey();
          String value = entry.getValue().asText();
          if ("reversetype".equals(name)) continue;
          if ("manualtitle".equals(name)) name = "title";
          if ("type".equals(name)) value = value.toLowerCase();
          xml.attribute(name, value);
        }
        xml.closeElement();
      }

      node = topnode.get("autosuggest");
      if (node != null) {
        convertAutoSuggest(xml, node);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Writes one field element per entry of the fields object; a section without fields still gets
   * an empty editor-config element.
   */
  private static void convertFieldsConfig(XMLWriter xml, String name, @Nullable JsonNode psmlfields) throws IOException {
    if (psmlfields == null) return;
    xml.openElement("editor-config", true);
    xml.attribute("name", name);
    JsonNode fields = psmlfields.get("fields");
    if (fields != null) {
      Iterator<Map.Entry<String, JsonNode>> entries = fields.fields();
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        convertField(xml, entry.getKey(), entry.getValue());
      }
    }
    xml.closeElement();
  }

  /**
   * Only the seven listed keys become attributes; autosuggest and values become child elements and
   * any other key is ignored. All attributes are written before the first child element is opened.
   */
  private static void convertField(XMLWriter xml, String fieldname, JsonNode field) throws IOException {
    xml.openElement("field", true);
    xml.attribute("name", fieldname);
    Iterator<Map.Entry<String, JsonNode>> entries = field.fields();
    while (entries.hasNext()) {
      Map.Entry<String, JsonNode> entry = entries.next();
      String name = entry.getKey();
      if ("label".equals(name) ||
          "type".equals(name) ||
          "placeholder".equals(name) ||
          "pattern".equals(name) ||
          "autocomplete".equals(name) ||
          "unique".equals(name) ||
          "readonly".equals(name))
        xml.attribute(name, entry.getValue().asText());
    }
    JsonNode autosuggest = field.get("autosuggest");
    if (autosuggest != null) {
      // Here the autosuggest is wrapped in its own xref-config, whereas under PSMLXRefs it sits
      // directly inside the fragment's xref-config.
      xml.openElement("xref-config", true);
      convertAutoSuggest(xml, autosuggest);
      xml.closeElement();
    }
    JsonNode values = field.get("values");
    if (values != null) {
      Iterator<JsonNode> nodes = values.iterator();
      while (nodes.hasNext()) {
        JsonNode node = nodes.next();
        // Each array item becomes its own value element, in order.
        xml.element("value", node.asText());
      }
    }
    xml.closeElement();
  }

  /**
   * Maps group to group, fields to questionfields and display to displayfields. Inside with,
   * psancestor becomes folder, psdocumenttype is held back for a target element, and other pairs
   * join as filters, so {"psancestor":"/a","status":"x","level":"2"} gives folder="/a"
   * filters="status:x,level:2".
   */
  private static void convertAutoSuggest(XMLWriter xml, JsonNode autosuggest) throws IOException {
    String documenttype = null;
    xml.openElement("autosuggest", false);
    JsonNode node = autosuggest.get("group");
    if (node != null) {
      xml.attribute("group", node.asText());
    }
    node = autosuggest.get("fields");
    if (node != null) {
      xml.attribute("questionfields", childrenToCommaSeparated(node));
    }
    node = autosuggest.get("display");
    if (node != null) {
      xml.attribute("displayfields", childrenToCommaSeparated(node));
    }
    node = autosuggest.get("with");
    if (node != null) {
      StringBuilder filters = new StringBuilder();
      Iterator<Map.Entry<String, JsonNode>> entries = node.fields();
      boolean first = true;
      while (entries.hasNext()) {
        Map.Entry<String, JsonNode> entry = entries.next();
        String name = entry.getKey();
        String value = entry.getValue().asText();
        if ("psancestor".equals(name)) {
          xml.attribute("folder", value);
        } else if ("psdocumenttype".equals(name)) {
          documenttype = value;
        } else {
          if (!first) filters.append(",");
          filters.append(name).append(":").append(value);
          first = false;
        }
      }
      if (filters.length() != 0) {
        xml.attribute("filters", filters.toString());
      }
    }
    xml.closeElement();
    // The target element is opened after autosuggest is closed, making it a sibling inside the
    // enclosing element rather than a child.
    if (documenttype != null) {
      xml.openElement("target", false);
      xml.attribute("documenttype", documenttype);
      xml.closeElement();
    }
  }

  /**
   * Joins the text of each child with commas and no trailing comma: ["a","b"] gives "a,b", and an
   * empty array gives an empty string.
   */
  private static String childrenToCommaSeparated(JsonNode node) {
    StringBuilder res = new StringBuilder();
    Iterator<JsonNode> children = node.iterator();
    while (children.hasNext()) {
      JsonNode child = children.next();
      res.append(child.asText());
      if (children.hasNext()) res.append(",");
    }
    return res.toString();
  }

}
