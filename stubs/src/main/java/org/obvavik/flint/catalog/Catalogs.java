// Stand-in for the outside library org.obvavik.flint (class Catalogs), written from its callers.
package org.obvavik.flint.catalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.lucene.LuceneUtils;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The catalogs by name, saved as XML files under a root folder ("catalogs/[name].xml").
 */
public final class Catalogs {

  private static final Logger LOGGER = LoggerFactory.getLogger(Catalogs.class);

  private static final Map<String, Catalog> CATALOGS = new ConcurrentHashMap<>();

  private static volatile File root = null;

  private Catalogs() {
  }

  private static final class NamedCatalog extends Catalog {
    NamedCatalog(String name) {
      super(name);
    }
  }

  /**
   * @param folder the folder the catalogs are saved in
   */
  public static void setRoot(File folder) {
    root = folder;
  }

  /**
   * @return the catalog with that name, loaded from its file if needed, null if there is none
   */
  public static Catalog getCatalog(String name) {
    if (name == null) return null;
    Catalog catalog = CATALOGS.get(name);
    if (catalog == null) {
      File f = toFile(name);
      if (f != null && f.exists()) {
        try (InputStream in = new FileInputStream(f)) {
          catalog = loadCatalog(name, in);
        } catch (IOException ex) {
          LOGGER.error("Failed to load catalog {}", name, ex);
        }
      }
    }
    return catalog;
  }

  /**
   * Records the definition of a field in its catalog, creating the catalog if needed.
   */
  public static void record(FlintField field) {
    if (field.catalog() == null) return;
    Catalog catalog = getCatalog(field.catalog());
    if (catalog == null) catalog = CATALOGS.computeIfAbsent(field.catalog(), NamedCatalog::new);
    catalog.addFieldType(field);
  }

  /**
   * Reads a catalog written by {@link Catalog#toXML} and registers it under the name.
   */
  public static Catalog loadCatalog(String name, InputStream in) throws IOException {
    if (in == null) throw new IOException("No catalog data for " + name);
    Catalog catalog = new NamedCatalog(name);
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList fields = factory.newDocumentBuilder().parse(in).getElementsByTagName("field");
      for (int i = 0; i < fields.getLength(); i++) {
        catalog.addFieldType(LuceneUtils.toField(name, (Element) fields.item(i)));
      }
    } catch (SAXException | ParserConfigurationException | IllegalArgumentException ex) {
      throw new IOException("Invalid catalog " + name, ex);
    }
    CATALOGS.put(name, catalog);
    return catalog;
  }

  /**
   * Saves the catalog with that name to its file.
   */
  public static void save(String name) {
    Catalog catalog = name == null ? null : CATALOGS.get(name);
    File f = toFile(name);
    if (catalog == null || f == null) return;
    try {
      Files.createDirectories(f.getParentFile().toPath());
      try (Writer out = new OutputStreamWriter(Files.newOutputStream(f.toPath()), StandardCharsets.UTF_8)) {
        XMLWriterImpl xml = new XMLWriterImpl(out);
        catalog.toXML(xml);
        xml.flush();
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to save catalog {}", name, ex);
    }
  }

  /**
   * Saves every catalog.
   */
  public static void saveAll() {
    for (String name : new ArrayList<>(CATALOGS.keySet())) save(name);
  }

  private static File toFile(String name) {
    File folder = root;
    return folder == null || name == null ? null : new File(new File(folder, "catalogs"), name.replaceAll("[^\\w.-]", "_") + ".xml");
  }

}
