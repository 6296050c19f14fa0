package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;
import com.obvavik.uri.URIErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.psml.template.Template;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * This class is responsible for the main PSML commands that can't be performed on a fragment
 * alone, such as checking for concurrent edits, answering fragment edit requests and fetching
 * fragment templates.
 */
public final class PSML {

  public static final String PSML_SCHEMA_PATH = "/com/obvavik/load/psml-portable.xsd";

  public static final String PSML_SCHEMATRON_PATH = "/com/obvavik/load/psml-portable.sch";

  public static final String PUBLISH_CONFIG = "publish-config.xml";

  public static final String SCHEDULE_CONFIG = "schedule-config.xml";

  public static final String PUBLISH_FOLDER = "Publish";

  public static String DEFAULT_EDIT_NOTE_TITLE = "Edit note";

  private PSML() {
  }

  /**
   * Checks for any concurrently edited fragments if we have a value for lastmodified.
   * A matching XLink for the locator created after the last modification date is
   * considered an edit clash.
   * A 1-second offset is applied to the last modified datetime specified.
   *
   * @param loc        The locator referred to in the request.
   * @param group      The group associated with the locator.
   * @param lastMod    The last modification date (against all groups).
   * @param db         The database connection used to fetch the content.
   * @param res        The response generated.
   *
   * @return <code>true</code> if a conflicting change is detected or the date is invalid;
   *         <code>false</code> otherwise.
   */
  public static boolean editClash(Locator loc, Group group, String lastMod, Database db, GeneratorResponse res) {
    // Without a lastmodified value no clash check is possible, so the edit is allowed to proceed.
    if (lastMod != null) {
      try {
        // The one-second offset skips edits stamped within the same second as lastMod; ISO8601
        // text loses sub-second precision, so a draft saved at 10:00:00.400 would otherwise clash
        // with a lastMod of 10:00:00.
        Date last_date = new Date(ISO8601.DATETIME.parse(lastMod).getTime() + 1000);
        // Only draft XLinks in this group with a Documentation or Documentation-Hidden role,
        // created after last_date, count as a clash; one match is enough to reject the edit.
        Iterator<LocatorForXLink> thexlfs = loc.getXLinksForLocator(
            Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db,
                group.getId(),
                "Documentation-Draft",
                false, new String[]{"Documentation", "Documentation-Hidden"}, null, last_date));
        if (thexlfs.hasNext()) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_CLASH);
          return true;
        }
      } catch (ParseException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE, "lastmodified date is invalid");
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the structure was changed after the last modification date the client knows of,
   * with the same 1-second offset as {@link #editClash}.
   *
   * @param structure The current structure XLink, <code>null</code> if none.
   * @param lastMod   The last modification date (ISO8601), <code>null</code> to skip the check.
   * @param res       The response generated.
   *
   * @return <code>true</code> if a conflicting change is detected or the date is invalid.
   */
  public static boolean structureClash(XLink structure, String lastMod, GeneratorResponse res) {
    if (lastMod == null || structure == null) return false;
    try {
      Date last_date = new Date(ISO8601.DATETIME.parse(lastMod).getTime() + 1000);
      Date changed = structure.getModifiedDate() != null ? structure.getModifiedDate() : structure.getDate();
      if (changed != null && changed.after(last_date)) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EDIT_CLASH);
        return true;
      }
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DATE, "lastmodified date is invalid");
      return true;
    }
    return false;
  }

  /**
   * Finds the fragment template for the given type and the config for the specified document type in the project folder.
   *
   * @param ownerdir     The project folder.
   * @param doctype      The document type.
   * @param fragmentType The fragment type.
   *
   * @return A configuration with the fragment of the given type if found; <code>null</code> otherwise.
   *
   * @throws IOException       If thrown while retrieving the folder document template.
   * @throws TemplateException If thrown while retrieving the folder document template.
   */
  public static Template findFragmentTemplate(String ownerdir, String doctype, String fragmentType) throws IOException, TemplateException {
    // A null or empty fragment type means no template is wanted, so the template file is never
    // opened.
    if (Strings.isEmpty(fragmentType))
      return null;
    File config = PSMLFiles.findDocumentTemplate(ownerdir, doctype);
    // The template lookup may return null or a path that does not exist; both yield null rather
    // than an exception.
    if (config != null && config.exists()) {
      TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
      factory.setFragment(fragmentType);
      return factory.parse(config);
    }
    return null;
  }

  /**
   * Finds the document config or the specified document type in the custom or default folder.
   *
   * @param ownerdir     The custom folder to check first.
   * @param doctype      The document type
   * @param projectLabels The configured project labels
   * @param role         The role of the user (to filter labels).
   *
   * @return The document config as XML.
   *
   * @throws FoundationException If thrown whilst retrieving the document template or writing the config.
   */
  public static String findDocumentConfig(String ownerdir, String doctype, LabelConfig projectLabels, Role role) throws FoundationException {
    String documentType = Strings.isEmpty(doctype) ? "default" : doctype;
    File webapp = new File(Settings.getContextPath());
    File tmpl = new File(webapp, "WEB-INF/template");
    File defaultConfig = new File(tmpl, "default" + File.separator + "psml" + File.separator +
        "default" + File.separator + "document-config.xml");
    // Load labels from the default
    DocumentConfigHandler handler = new DocumentConfigHandler(projectLabels, documentType);
    // The default document-config.xml is always parsed first, so the handler holds the default
    // labels even when no more specific config exists.
    parseDocumentConfig(defaultConfig, handler);
    // Try the owner folder, then the custom folder, then the default folder
    File folderDad = Strings.isEmpty(ownerdir) ? null :
        new File(tmpl, ownerdir + File.separator + "psml" + File.separator + documentType);
    // Lookup order is owner folder, then the customFolder setting, then the default folder for
    // this type; each must be an existing directory to be chosen.
    if (folderDad == null || !folderDad.exists() || !folderDad.isDirectory()) {
      String custom = TemplateConstants.get("customFolder");
      folderDad = Strings.isEmpty(custom) ? null :
          new File(tmpl, custom + File.separator + "psml" + File.separator + documentType);
      if (folderDad == null || !folderDad.exists() || !folderDad.isDirectory()) {
        folderDad = new File(tmpl, "default" + File.separator + "psml" + File.separator + documentType);
        if (!folderDad.exists() || !folderDad.isDirectory()) {
          folderDad = null;
        }
      }
    }
    // Overwrite the labels in case  the custom-folder or default is different
    if (folderDad != null) {
      File cfg = new File(folderDad, "document-config.xml");
      // When the chosen folder is default/psml/default its config was already parsed above, and
      // parsing it again would load its labels twice.
      if (cfg.equals(defaultConfig)) {
        // nothing to do!
      } else {
        // The handler is reset before the second parse so the specific config replaces rather than
        // adds to what the default config loaded; the SAXException cannot be acted on here and is
        // dropped.
        try { handler.startDocument(); } catch (SAXException ex) { /* ignore */ }
        parseDocumentConfig(cfg, handler);
      }
    } else {
      // Without a matching folder the handler is still reset, so the default labels loaded above
      // are discarded before output.
      try { handler.startDocument(); } catch (SAXException ex) { /* ignore */ }
    }
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      // The role filters which labels are written into the returned XML.
      handler.toXML(xml, role);
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML document config: " + ex.getMessage(), ex);
    }
    return xml.toString();
  }

  /**
   * Returns the creation config that applies to the specified document type in the project folder.
   *
   * @param ownerdir The project folder.
   * @param doctype  The document type
   *
   * @return The creation config contained with a <document-config> element.
   *
   * @throws FoundationException If thrown while retrieving the config.
   */
  public static String findCreationConfig(String ownerdir, String doctype) throws FoundationException {
    // Labels are excluded, so projectLabels is never read and null is passed.
    return findCreationAndLabelingConfig(ownerdir, doctype, false, null);
  }

  /**
   * Returns the creation and labeling config that applies to the specified document type in the project folder.
   *
   * @param ownerdir      The project folder.
   * @param documentType  The document type
   * @param includeLabels Whether labels should be included.
   * @param projectLabels The project-level labels to combine with the configured labels.
   *
   * @return The creation and labeling config contained with a <document-config> element;
   *         the labeling element will only be included if it applies.
   *
   * @throws FoundationException If thrown whilst retrieving the document template or writing the config.
   */
  public static String findCreationAndLabelingConfig(String ownerdir, String documentType,
                                                     boolean includeLabels,
                                                     LabelConfig projectLabels)
    throws FoundationException
  {
    File webapp = new File(Settings.getContextPath());
    File tmpl = new File(webapp, "WEB-INF/template");
    String creation = null;
    LabelConfig labeling = null;
    boolean overrideAllLabels = false;
    DocumentConfigHandler handler = new DocumentConfigHandler();
    // Always load the document labels
    handler.addLabelTypeToLoad(LabelType.DOCUMENT);
    // Try the custom folder then the default folder
    File folderDad = Strings.isEmpty(ownerdir) ? null :
        new File(tmpl, ownerdir + File.separator + "psml" + File.separator + documentType);
    // Unlike findDocumentConfig, only one of owner or custom folder is tried: the custom folder is
    // consulted only when the owner folder is missing.
    if (folderDad != null && folderDad.exists() && folderDad.isDirectory()) {
      File cfg = new File(folderDad, "document-config.xml");
      if (parseDocumentConfig(cfg, handler)) {
        if (handler.creationWasFound()) {
          creation = handler.getCreation();
        }
        if (includeLabels && handler.getLabelConfig() != null) {
          labeling = handler.getLabelConfig();
          // The override flag is taken only from the owner folder config; custom and default
          // configs never set it.
          overrideAllLabels = handler.overrideLabeling();
        }
      }
    } else {
      String custom = TemplateConstants.get("customFolder");
      if (!Strings.isEmpty(custom)) {
        File cfg = new File(tmpl, custom + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
        if (parseDocumentConfig(cfg, handler)) {
          if (handler.creationWasFound()) {
            creation = handler.getCreation();
          }
          // Only use these labels if none were found already
          if (includeLabels && labeling == null && handler.getLabelConfig() != null) {
            labeling = handler.getLabelConfig();
          }
        }
      }
    }
    // The default folder fills only what is still missing: a creation element, or labels when they
    // were requested.
    if (creation == null || (includeLabels && labeling == null)) {
      File cfg = new File(tmpl, "default" + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
      if (parseDocumentConfig(cfg, handler)) {
        if (creation == null && handler.creationWasFound()) {
          creation = handler.getCreation();
        }
        // Only use these labels if none were found already
        if (includeLabels && labeling == null && handler.getLabelConfig() != null) {
          labeling = handler.getLabelConfig();
        }
      }
    }
    // A config without a creation element is useless to callers, so null is returned even if
    // labels were found.
    if (creation == null) {
      // There has to be a creation config
      return null;
    } else if (includeLabels && labeling != null) {
      // With override set, or with no project labels, the configured labels are used as they are.
      if (!overrideAllLabels && projectLabels != null) {
        // Combine the labels from the configuration with the project-level labels
        LabelConfig cfg = projectLabels;
        List<LabelInfo> labels = labeling.getLabelInfos(LabelType.DOCUMENT);
        if (labels != null) {
          for (LabelInfo label : labels) {
            cfg.add(LabelType.DOCUMENT, label);
          }
        }
        labeling = cfg;
      }
    }
    // Now back to XML to send back the document-config
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      xml.openElement("document-config");
      xml.attribute("type", documentType);
      // The creation string is written as raw XML, so it must be a well-formed fragment.
      xml.writeXML(creation);
      if (labeling != null) {
        // Only DOCUMENT labels are written; other label types in the config are left out of the
        // output.
        List<LabelInfo> labels = labeling.getLabelInfos(LabelType.DOCUMENT);
        if (labels != null) {
          xml.openElement("labeling");
          // The override attribute lets the client know project labels were replaced rather than
          // merged.
          if (overrideAllLabels) {
            xml.attribute("override", "true");
          }
          xml.openElement("labels");
          xml.attribute("type", "document");
          for (LabelInfo label : labels) {
            xml.openElement("label");
            xml.attribute("name", label.name());
            xml.attribute("description", label.description());
            xml.closeElement();
          }
          xml.closeElement();
          xml.closeElement();
        }
      }
      xml.closeElement();
    } catch (IOException ex) {
      throw new FoundationException("Failed to create XML ouptut: " + ex.getMessage(), ex);
    }
    return xml.toString();
  }

  /**
   * Returns the labeling config that applies to the specified document type in the project folder.
   *
   * In the case where the document config specifies that project labels be overridden,
   * (i.e. override="true" is included on the top labeling element),
   * then only the labels found in the document-config.xml file are included.
   * Otherwise the labels found are added to the project labels, when specified.
   *
   * @param ownerdir      The project folder.
   * @param documentType  The document type
   * @param projectLabels Labels specified at the project level.
   *
   * @return The labeling config, or <code>null</code> if no labeling is required.
   *
   * @throws FoundationException If thrown whilst retrieving the document template or writing the config.
   */
  public static LabelConfig findLabelingConfig(String ownerdir, String documentType, LabelConfig projectLabels)
      throws FoundationException {
    File webapp = new File(Settings.getContextPath());
    File tmpl = new File(webapp, "WEB-INF/template");
    LabelConfig labeling = null;
    boolean overrideAllLabels = false;
    // No label type is registered to load here, unlike findCreationAndLabelingConfig, so the
    // handler decides which label types it keeps.
    DocumentConfigHandler handler = new DocumentConfigHandler();
    // Try the custom folder then the default folder
    File folderDad = Strings.isEmpty(ownerdir) ? null :
        new File(tmpl, ownerdir + File.separator + "psml" + File.separator + documentType);
    if (folderDad != null && folderDad.exists() && folderDad.isDirectory()) {
      File cfg = new File(folderDad, "document-config.xml");
      if (parseDocumentConfig(cfg, handler)) {
        if (handler.getLabelConfig() != null) {
          labeling = handler.getLabelConfig();
          overrideAllLabels = handler.overrideLabeling();
        }
      }
    } else {
      String custom = TemplateConstants.get("customFolder");
      if (!Strings.isEmpty(custom)) {
        File cfg = new File(tmpl, custom + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
        if (parseDocumentConfig(cfg, handler) && handler.getLabelConfig() != null) {
            labeling = handler.getLabelConfig();
        }
      }
    }
    // The default folder is consulted only when neither the owner nor the custom folder supplied
    // labels.
    if (labeling == null) {
      File cfg = new File(tmpl, "default" + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
      if (parseDocumentConfig(cfg, handler) && handler.getLabelConfig() != null) {
          labeling = handler.getLabelConfig();
      }
    }
    if (labeling != null) {
      // Every label type is merged here, not only DOCUMENT as in findCreationAndLabelingConfig.
      if (!overrideAllLabels && projectLabels != null) {
        // Combine the labels from the configuration with the project-level labels
        LabelConfig cfg = projectLabels;
        for (LabelType type : labeling.getTypes()) {
          List<LabelInfo> labels = labeling.getLabelInfos(type);
          if (labels != null) {
            for (LabelInfo label : labels) {
              cfg.add(type, label);
            }
          }
        }
        labeling = cfg;
      }
    }
    // Null means no folder supplied any labeling.
    return labeling;
  }

  /**
   * Finds the publishing config for the specified document type and action types in the project folder.
   *
   * @param ownerdir   The project folder.
   * @param doctype    The document type.
   * @param actionTypes The comma-separated types of actions to include (empty to include all).
   * @param includeDefault If set to <code>true</code>, the default folder will be considered unless publishing is overridden
   * @param role       The role of the user (to filter labels).
   * @param handler    The document config handler to load the document config with.
   *
   * @return The config for publishing.
   *
   * @throws FoundationException If thrown while retrieving the config.
   */
  public static String findDocumentPublishConfig(String ownerdir, String doctype, String actionTypes,
                                                 boolean includeDefault, Role role, DocumentConfigHandler handler)
      throws FoundationException {
    String documentType = Strings.isEmpty(doctype) ? "default" : doctype;
    File webapp = new File(Settings.getContextPath());
    File tmpl = new File(webapp, "WEB-INF/template");
    // Try the owner folder then the custom folder
    String project = null;
    File config = Strings.isEmpty(ownerdir) ? null :
            new File(tmpl, ownerdir + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
    // The owner config takes priority; the custom folder is tried only when the owner has no
    // config file of this type.
    if (config != null && config.exists() && config.isFile()) {
      // Load the publish actions
      parseDocumentConfig(config, handler);
      // project records which folder supplied the actions, so the output can name it.
      project = ownerdir;
    } else {
      // Try the custom folder
      String custom = TemplateConstants.get("customFolder");
      config = Strings.isEmpty(custom) ? null :
              new File(tmpl, custom + File.separator + "psml" + File.separator + documentType + File.separator + "document-config.xml");
      if (config != null && config.exists() && config.isFile()) {
        // Load the publish actions
        parseDocumentConfig(config, handler);
        project = custom;
      }
    }
    // Parse the default folder unless publishing is overridden
    DocumentConfigHandler defaultHandler = null;
    // The default actions come from default/psml/default, not the requested type's folder, and are
    // added only when asked for or when the type is default, unless the loaded config overrides
    // publishing.
    if (!handler.overridePublishing() && (includeDefault || "default".equals(doctype))) {
      // Override targets seen in the project config are passed on so the default handler can apply
      // them to its own actions.
      defaultHandler = new DocumentConfigHandler(null, "default", handler.overrideTargets());
      config = new File(tmpl, "default"+ File.separator + "psml" + File.separator + "default" + File.separator + "document-config.xml");
      parseDocumentConfig(config, defaultHandler);
    }
    // Output the publishing actions
    return outputPublishActions(handler, project, defaultHandler, actionTypes, "document", null, null, role);
  }

  /**
   * Finds the group-level publishing config, looking in the owner Publish folder, then the custom
   * folder, then adding the default folder unless publishing is overridden.
   */
  public static String findGroupPublishConfig(String ownerdir, String actiontypes, String sourcetypes, String extension, String doctype, Role role, List<String> overridetargets)
      throws FoundationException {
    File webapp = new File(Settings.getContextPath());
    File tmpl = new File(webapp, "WEB-INF/template");
    // The override targets given by the caller are applied when parsing the project config.
    DocumentConfigHandler handler = new DocumentConfigHandler(overridetargets);
    // Try the owner folder then the custom folder
    String project = null;
    File config = Strings.isEmpty(ownerdir) ? null :
            new File(tmpl, ownerdir + File.separator + "Publish" + File.separator + "publish-config.xml");
    if (config != null && config.exists() && config.isFile()) {
      // Load the publish actions
      parseDocumentConfig(config, handler);
      project = ownerdir;
    } else {
      // Try the custom folder
      String custom = TemplateConstants.get("customFolder");
      config = Strings.isEmpty(custom) ? null :
              new File(tmpl, custom + File.separator + "Publish" + File.separator + "publish-config.xml");

      if (config != null && config.exists() && config.isFile()) {
        // Load the publish actions
        parseDocumentConfig(config, handler);
        project = custom;
      }
    }
    // Parse the default folder unless publishing is overridden
    DocumentConfigHandler defaultHandler = null;
    // When no project config was found, overridePublishing is read from a handler that parsed
    // nothing, so the default actions are still loaded.
    if (!handler.overridePublishing()) {
      defaultHandler = new DocumentConfigHandler(handler.overrideTargets());
      config = new File(tmpl, "default" + File.separator + "Publish" + File.separator + "publish-config.xml");
      parseDocumentConfig(config, defaultHandler);
    }
    // Output the publishing actions
    return outputPublishActions(handler, project, defaultHandler, actiontypes, sourcetypes, extension, doctype, role);
  }

  /**
   * Returns the file extension associated with the logical URI.
   *
   * @param uri The URI to test.
   *
   * @return The file extension associated with the URI.
   */
  public static String getFileExtension(URI uri) {
    // The second part of the filename is taken as the extension with its leading dot, so
    // "Report.PDF" gives ".pdf" and then "pdf".
    String ext = URIRule.getFilename(uri)[1].toLowerCase();
    if (!ext.isEmpty()) {
      ext = ext.substring(1);
    }
    // External URIs always report "url", whatever their path ends with.
    if (URIs.isExternal(uri)) {
      ext = "url";
    }
    return ext;
  }

  /**
   * Parses the document configuration with the specified handler.
   *
   * @param config  The document config file.
   * @param handler The handler that will parse the file.
   *
   * @return <code>true</code> if the file exists and was parsed; <code>false</code> otherwise.
   *
   * @throws FoundationException If the file could not be read or the XML parser reported errors.
   */
  @SuppressWarnings("UnusedReturnValue")
  private static boolean parseDocumentConfig(File config, DocumentConfigHandler handler) throws FoundationException {
    // A missing file is not an error; false tells callers to fall back to the next folder.
    if (config != null && config.exists()) {
      List<String> errors = new ArrayList<>();
      FileInputStream in = null;
      try {
        in = new FileInputStream(config);
        // Parse errors are collected in the list rather than thrown, and are checked after the
        // stream is closed.
        XMLHelpers.parse(in, handler, errors, null);
      } catch (FileNotFoundException ex) {
        throw new FoundationException("Failed to load document config: " + ex.getMessage());
      } finally {
        try {
          if (in != null) in.close();
        } catch (IOException ex) {
          throw new FoundationException("Failed to close document config stream: " + ex.getMessage());
        }
      }
      if (!errors.isEmpty()) {
        // Only the first collected error is reported.
        throw new FoundationException("Failed to parse document config: " + errors.get(0));
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the publishing config with all the <action> elements for the given source types selected.
   *
   * @param customHandler    The handler  loaded from the custom folder.
   * @param customProject    The project name if any where the custom folder was found
   * @param defaultHandler   The handler loaded from the default folder.
   * @param actiontypes      The type of action to include in the final list (empty to include all).
   * @param sourcetypes      The comma-separated list of source types.
   * @param extension        The file extension of the document.
   * @param doctype          The document type to select.
   * @param role             Used to filter actions based on roles.
   *
   * @return The publishing config with all the <action> elements for the source types selected.
   */
  private static String outputPublishActions(DocumentConfigHandler customHandler, String customProject, DocumentConfigHandler defaultHandler,
                                                     String actiontypes, String sourcetypes, String extension, String doctype, Role role) throws FoundationException {
    // An empty actiontypes means every action type is kept; otherwise it is split on commas with
    // no trimming, so "a, b" would keep "a" and " b".
    List<String> actionTypes = Strings.isEmpty(actiontypes)? null : Arrays.asList(actiontypes.split(","));
    boolean hasValidCustomAction = false;
    XMLStringWriter customXml = new XMLStringWriter(XML.NamespaceAware.No);
    if (customHandler != null) {
      customXml.openElement("publishing");
      if (customHandler.overridePublishing()) {
        customXml.attribute("override", "true");
      }
      customXml.attribute("project", customProject);
      for (DocumentConfigHandler.PublishAction action : customHandler.getPublishActions()) {
        if (actionTypes != null && !actionTypes.contains(action.getType())) continue;
        // An action is written once for every source type it matches, so an action matching two
        // listed types appears twice.
        for (String sourcetype : sourcetypes.split(",")) {
          if (action.matchesSource(sourcetype, extension, doctype)) {
            try {
              action.toXML(customXml, role);
              hasValidCustomAction = true;
            } catch (IOException ex) {
              throw new FoundationException("Failed to write output: "+ex.getMessage(), ex);
            }
          }
        }
      }
      customXml.closeElement();
    }
    boolean hasValidDefaultAction = false;
    XMLStringWriter defaultXml = new XMLStringWriter(XML.NamespaceAware.No);
    // The default block is built when there is no custom handler or when the custom config does
    // not override publishing; defaultHandler must then be non-null or the loop below fails.
    if (customHandler == null || (!customHandler.overridePublishing() && defaultHandler != null)) {
      defaultXml.openElement("publishing");
      defaultXml.attribute("project", "default");
      for (DocumentConfigHandler.PublishAction action : defaultHandler.getPublishActions()) {
        if (actionTypes != null && !actionTypes.contains(action.getType())) continue;
        for (String sourcetype : sourcetypes.split(",")) {
          if (action.matchesSource(sourcetype, extension, doctype)) {
            try {
              action.toXML(defaultXml, role);
              hasValidDefaultAction = true;
            } catch (IOException ex) {
              throw new FoundationException("Failed to write output: " + ex.getMessage(), ex);
            }
          }
        }
      }
      defaultXml.closeElement();
    }
    // A publishing block without any matching action is dropped, so the result may be empty or
    // hold the custom block, the default block, or both in that order.
    return (hasValidCustomAction ? customXml.toString(): "")+(hasValidDefaultAction ? defaultXml.toString() : "");
  }

  /**
   * Attempts to edit a fragment with the specified XLinks, contents and labels.
   *
   * @param res        The response to write to.
   * @param db         The database to use.
   * @param uri        The document to edit.
   * @param fragment   The fragment to edit.
   * @param edit       The edit XLink.
   * @param group      The group being edited.
   * @param member     The member carrying out the edit.
   * @return the fragment editor that processed the edit
   * @throws DatabaseException  if thrown by the database connection
   * @throws java.io.IOException if thrown by the fragment editor
   */
  public static FragmentEditor shareEdit(GeneratorResponse res, Database db, URI uri,
                                  String fragment, XLink edit, Group group, Member member) throws DatabaseException, IOException {
    // Add the fragment to the document
    FragmentEditor editor = new FragmentEditor(uri, fragment, member, group);
    // The editor is shared and its notes are set before edit or delete, so that the change carries
    // them.
    editor.setShared(true);
    // Set the notes from the first reply before editing
    Iterator<XLink> notes = edit.getReplies();
    if (notes.hasNext()) {
      XLink note = notes.next();
      Iterator<Content> contents = note.getContents();
      if (contents.hasNext()) {
        Content content = contents.next();
        editor.setNotes(content.getData(), note.getContentTitle(), Labels.getLabels(note), Notify.SILENT, false);
      }
    }
    // A hidden role means the fragment is being deleted, so the edit's contents are ignored.
    if ("Documentation-Hidden".equals(edit.getContentRole())) {
      editor.delete(db);
    } else {
      Iterator<Content> contents = edit.getContents();
      if (contents.hasNext()) {
        Content content = contents.next();
        // Only the first content of the edit XLink is applied; an edit with no content changes
        // nothing.
        editor.edit(db, content.getData(), content.getType(), null, Labels.getLabels(edit), true);
      }
    }
    FragmentEditor.Status status = editor.getStatus();
    StringBuilder msg = new StringBuilder();
    for (String message : editor.getErrors()) {
      msg.append("\n");
      msg.append(message);
    }
    // Error messages are joined with newlines; the leading newline added by the loop is removed.
    String messages = msg.length() > 0? msg.substring(1) : "";
    if (status == FragmentEditor.Status.XREF_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, "Fragment " + fragment+": "+messages);
    } else if (status == FragmentEditor.Status.VALIDATION_ERROR) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, "Fragment " + fragment+": "+messages);
    } else if (status == FragmentEditor.Status.NOT_MODIFIED) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Fragment " + fragment+" not modified: "+messages);
    } else if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Fragment " + fragment+": "+messages);
    }
    // Update the URI's last modified date
    uri.setLastModified(new Date());
    return editor;
  }

  /**
   * Records the edited document and every document linked by XREFs changed after xrefdate in one
   * change batch, named after the action, fragment and document.
   */
  public static void indexFragmentAndTargetURIs(Database db, URI uri, FragmentEditor editor, Locator loc, Group group, java.util.Date xrefdate, String action) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();
    String batch = action+" fragment "+loc.getFragment()+" of document "+uri.getDecodedPath();
    changes.startBatch(db, batch);
    changes.modifyURI(db, batch, uri, editor.getEditGroups());
    // Update the URIs linked by XREFs created or changed after the given date
    List<URI> uris = DatabaseQuery.getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(db, loc, group, xrefdate, true, false, 1, -1);
    for (URI uri2 : uris) {
      // Internal URIs are recorded once with all their groups; external URIs are recorded
      // separately for each group that holds them.
      if (!uri2.getExternal()) {
        changes.modifyURI(db, batch, uri2, DatabaseQuery.getGroupsByURIIdCol(db, uri2.getId()));
      } else {
        List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uri2.getId());
        for (GroupForURI gfu : gfus) {
          changes.modifyURI(db, batch, uri2, Collections.singletonList(gfu.getGroup()));
        }
      }
    }
    // The batch is completed only if no query fails; an exception leaves it open.
    changes.completeBatch(db, batch);
  }

  /**
   * Same as indexXRefSourceTargetURIsWithBatch, but wraps the changes in a batch of its own, named
   * by description.
   */
  public static void indexXRefSourceTargetURIs(Database db, URI uri, String description) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();
    changes.startBatch(db, description);
    indexXRefSourceTargetURIsWithBatch(db, uri, description);
    changes.completeBatch(db, description);
  }

  /**
   * The caller must already have started the batch and must complete it; this method only adds
   * changes.
   */
  public static void indexXRefSourceTargetURIsWithBatch(Database db, URI uri, String batch) throws QueryFailedException {
    ChangesManager changes = ChangesManager.getInstance();
    // Update the URIs linked to this URI by XREFs in all groups
    Collection<URI> uris = DatabaseQuery.getURIsByURIXRefsAllGroups(db, uri);
    for (URI uri2 : uris) {
      if (!uri2.getExternal()) {
        changes.modifyURI(db, batch, uri2, DatabaseQuery.getGroupsByURIIdCol(db, uri2.getId()));
      } else {
        List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uri2.getId());
        for (GroupForURI gfu : gfus) {
          changes.modifyURI(db, batch, uri2, Collections.singletonList(gfu.getGroup()));
        }
      }
    }
  }

}
