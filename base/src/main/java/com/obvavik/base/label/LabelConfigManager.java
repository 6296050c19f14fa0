package com.obvavik.base.label;

import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Helper class for loading and saving labels configurations.
 *
 */
public final class LabelConfigManager {

  /**
   * Logger instance used internally
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LabelConfigManager.class);

  /**
   * Utility class, so private constructor.
   */
  private LabelConfigManager() { /* has only static methods */ }

  /**
   * Returns the label configuration for the specified group.
   *
   * <p>If the label configuration cannot be retrieved from the project folder,
   * the config returned is set to have the scope {@link LabelConfig.Scope#SERVER}.</p>
   *
   * @param group The project
   *
   * @return the label config.
   *
   * @throws IOException      if thrown by the handler
   * @throws SAXException     if thrown by the handler
   */
  public static LabelConfig getLabelConfig(Group group) throws IOException, SAXException {
    // A null group is passed on as a null owner, which resolves to the custom folder or "default"
    // rather than failing.
    String owner = group == null? null : group.getOwnerDirectory();
    return getLabelConfig(owner);
  }

  /**
   * Returns the label configuration for the specified group.
   *
   * <p>If the label configuration cannot be retrieved from the project folder,
   * the config returned is set to have the scope {@link LabelConfig.Scope#SERVER}.</p>
   *
   * @param owner The owner of the project
   *
   * @return the label config.
   *
   * @throws IOException      if thrown by the handler
   * @throws SAXException     if thrown by the handler
   */
  public static LabelConfig getLabelConfig(String owner) throws IOException, SAXException {
    File f = findConfigFile(owner);
    LabelConfig config = null;
    // A missing file yields a fresh, empty server-scoped config, so callers never receive null
    // from here.
    if (f != null && f.exists()) {
      config = load(f);
      // Scope is set after loading because the parsed config does not carry it, and only a file
      // found in the project's kit counts as project scope.
      config.setScope(LabelConfig.Scope.PROJECT);
    } else {
      config = new LabelConfig("default");
      config.setScope(LabelConfig.Scope.SERVER);
    }
    return config;
  }

  /**
   * Returns the file for the configuration of the specified for the group.
   *
   * @param group The group
   *
   * @return The file or the most appropriate location.
   */
  public static File findConfigFile(Group group) {
    // Unlike the group-based getLabelConfig, a null group throws here.
    return findConfigFile(group.getOwnerDirectory());
  }

  /**
   * Returns the file for the configuration of the specified for the group.
   *
   * @param group The group
   *
   * @return The file if found; zero-length instance of the most appropriate one.
   */
  public static File getConfigFile(Group group) {
    return getConfigFile(group.getOwnerDirectory());
  }

  /**
   * Returns the file for the configuration of the specified for the group.
   *
   * @return The file if found; zero-length instance of the most appropriate one.
   */
  protected static File findConfigFile(String owner) {
    // Only finds an existing resource; compare getConfigFile, which resolves the location a new
    // file should be written to.
    Kit kit = KitFactory.getKit(toOwner(owner));
    return KitResources.findFile(kit, new File(Settings.getContextPath()), "Label/label-config.xml");
  }

  /**
   * Returns the file for the configuration of the specified for the group.
   *
   * @return The file if found; zero-length instance of the most appropriate one.
   */
  protected static File getConfigFile(String owner) {
    Kit kit = KitFactory.getKit(toOwner(owner));
    return KitResources.getFile(kit, new File(Settings.getContextPath()), "Label/label-config.xml");
  }

  /**
   * Load a label configuration from a file.
   *
   * <p>Only supports one level of document for working version of labels.
   *
   * @param f The file containing the label configuration
   *
   * @return the resulting label configuration
   *
   * @throws SAXException if thrown by the handler
   * @throws IOException  if thrown by the handler
   */
  public static synchronized LabelConfig load(File f) throws SAXException, IOException {
    try {
      XMLReader parser = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities when parsing the configuration
      try {
        // Failing to set either feature is only logged, so parsing still goes ahead with the
        // parser's defaults.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException ex) {
        LOGGER.debug("Unable to disable external entities for label configuration parser", ex);
      }
      // Only support one level of folders for working folders
      String owner;
      // The owner name is taken from the folder layout: normally the grandparent of the file, or
      // one level higher when the parent folder is named "Document". Deeper nesting gives the
      // wrong folder name, and a file too near the root throws a NullPointerException.
      if ("Document".equals(f.getParentFile().getName()))
        owner = f.getParentFile().getParentFile().getParentFile().getName();
      else
        owner = f.getParentFile().getParentFile().getName();
      Handler handler = new Handler(owner);
      parser.setContentHandler(handler);
      parser.parse(new InputSource(f.toURI().toString()));
      LabelConfig config = handler.getConfig();
      // The file's modification time is recorded so later readers can tell how fresh the config
      // is.
      config.setUpdated(f.lastModified());
      return config;
    } catch (SAXException ex) {
      LOGGER.warn("Error occurred while parsing label configuration.", ex);
      // The error is logged and rethrown, so callers still see the failure.
      throw ex;
    }
  }

  /**
   * Save a label configuration to a file.
   *
   * @param f The file to save the label configuration in
   * @param config The configuration to save
   *
   * @throws IOException If thrown by the writer
   */
  public static synchronized void save(File f, LabelConfig config) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    config.toXML(xml);
    File dir = f.getParentFile();
    // The parent folder is created when missing; if it cannot be made, nothing is written.
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("Unable to create label config folder");
    FileUtils.writeStringToFile(f, xml.toString(), StandardCharsets.UTF_8);

    try {
      File context = new File(Settings.getContextPath());
      String location = Files.path(context, f);
      Kit kit = KitFactory.forLocation(location);
      KitResources kr = new KitResources(kit, context);
      KitHistory history = new KitHistory(kr);
      // The backup runs only after the file is written, and a failed backup is logged without
      // undoing the save.
      history.backup(KitResources.Zone.TEMPLATE, "/"+Files.path(kr.get(KitResources.Zone.TEMPLATE), f));
    } catch (IOException ex) {
      LOGGER.error("Unable to save a backup copy of the project labels", ex);
    }
  }

  /**
   * Fallback order: the given owner, then the "customFolder" template constant, then "default".
   */
  private static String toOwner(String owner) {
    String o = owner;
    if (o == null)
      o = TemplateConstants.get("customFolder");
    if (o == null)
      o = "default";
    return o;
  }

  /**
   * Default handler.
   */
  private static final class Handler extends DefaultHandler {

    private final LabelConfig config;
    /**
     * Holds the type of the latest "labels" element; labels seen before any known type are
     * dropped.
     */
    private transient LabelType type;

    public Handler(String owner) {
      this.config = new LabelConfig(owner);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      // Nested "label" elements are added under the current type; the config's add decides how
      // repeated names are handled.
      if ("label".equals(qName) && this.type != null) {
        LabelInfo label = new LabelInfo(atts.getValue("name"), atts.getValue("description"));
        label.setColor(atts.getValue("color"));
        this.config.add(this.type, label);
      } else if ("labels".equals(qName)) {
        String name = atts.getValue("type");
        try {
          if (name != null) {
            // A type written as "edit-note" maps to EDIT_NOTE. An unknown value is logged and
            // clears the current type, so its labels are dropped.
            this.type = LabelType.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
          }
        } catch (IllegalArgumentException ex) {
          this.type = null;
          LOGGER.warn("Unknown label type {}", name);
        }
      }
    }

    public LabelConfig getConfig() {
      return this.config;
    }
  }
}
