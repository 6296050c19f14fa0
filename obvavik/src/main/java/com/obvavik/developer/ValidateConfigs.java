/*
 * Checks a group's kit configuration files and reports each one as XML. getPermissionCheck rejects
 * requests that have no group, or whose kit is missing, is the default kit, or belongs to another
 * owner. Otherwise it requires the project-configuration check for that group. process resolves
 * the kit's resources under the web application root, and validateAll walks a fixed set of files
 * and folders. Each recognised file is validated, then outputValidatedFile writes it immediately
 * with the validator's status and errors. That write has to follow each validation because the
 * validator object is reused.
 */
package com.obvavik.developer;

import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate configuration files.
 */
@Requires(database = true, group = true)
public final class ValidateConfigs implements Generator, SingleCheck {

  public static final String MEMBER_FOLDER = "Member";

  private static final Logger LOGGER = LoggerFactory.getLogger(ValidateConfigs.class);

  /**
   * Set lazily on the first call to process, from the context path rather than the servlet
   * context. It is volatile so the assignment made by one request thread is visible to others.
   */
  private volatile File webapp = null;


  /**
   * Only allowed for the manager of a group with a customisable kit.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
  	Group group = req.getGroup();
  	
  	// Returning early here also keeps getOwnerDirectory from being called on a null group.
  	if (group == null) return new ForbiddenCheck();
    // We need a valid group and style
    String owner = group.getOwnerDirectory();
    // The owner comparison rejects a kit that resolves to a different owner than this group's, for
    // example a fallback kit.
    Kit kit = KitFactory.getKit(owner, "standard");
    // Invalid/default kit cannot be customised
    if (kit == null || kit.isDefault() || !kit.owner().equals(owner))
      return new ForbiddenCheck();
    // The only authorised user is the group manager
    return new ConfigureProjectCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final Group group = req.getGroup();
    // Only the first request pays for this lookup; later calls reuse the stored root.
    if (this.webapp == null) this.webapp = new File(Settings.getContextPath());

    // The whole report is built in memory and printed in one go, so nothing is written to the
    // response until every file has been validated.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    // A group with no owner directory gets a single no-style-owner element instead of a validation
    // element.
    String owner = group.getOwnerDirectory();
    if (owner != null) {
      Kit kit = KitFactory.getKit(owner, "standard");
      KitResources kr = new KitResources(kit, this.webapp);
      xml.openElement("validation");
      validateAll(kr, xml);
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }

    xml.flush();

    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
  }

  /**
   * Validate all the configuration files for the specific group.
   *
   * @param kr   The group resources
   * @param xml  The XML out
   *
   * @throws IOException
   */
  private void validateAll(KitResources kr, XMLStringWriter xml) throws IOException {
    // One validator serves both the publish and schedule configs, so each file must be output
    // right after its own validation, before the next one runs.
    PSMLConfigValidator validator = new PSMLConfigValidator();

    // Validate Publish Config
    File publishConfig = kr.getFile("Publish/publish-config.xml");
    // A missing file is skipped entirely and produces no element in the report.
    if (publishConfig.exists()) {
      try {
        validator.validatePublishConfig(publishConfig);
      } catch(URIException ex) {
        // A URIException is only logged, and the file is still reported with whatever status the
        // validator then holds.
        LOGGER.error("Failed to validate config file", ex);
      }
      outputValidatedFile(publishConfig, kr.getWebApp(), validator, xml);
    }
    // Validate Scheduler Config
    File scheduleConfig = kr.getFile("Publish/schedule-config.xml");
    if (scheduleConfig.exists()) {
      try {
        validator.validatePublishSchedule(scheduleConfig);
      } catch(URIException ex) {
        LOGGER.error("Failed to validate config file", ex);
      }
      outputValidatedFile(scheduleConfig, kr.getWebApp(), validator, xml);
    }


    // Validate Member Details
    File[] details = kr.getFile(MEMBER_FOLDER).listFiles();
    if (details != null) {
      validateMemberDetails(details, kr, xml);
    }

    // Validate Document Types
    File[] extensions = kr.getFile("document").listFiles();
    if (extensions != null) {
      // Every entry is passed by name, including plain files; validateDocumentType ignores entries
      // that are not directories.
      for (File extension : extensions) {
        validateDocumentType(extension.getName(), kr, xml);
      }
    }

    // Validate PSML Types
    File[] doctypes = kr.getFile("psml").listFiles();
    if (doctypes != null) {
      for (File doctype : doctypes) {
        validatePSMLDocumentType(doctype.getName(), kr, xml);
      }
    }

    // Validate Publication Type
    File[] publications = kr.getFile("publication").listFiles();
    if (publications != null) {
      // Each entry is passed as a File. A plain file here simply has no publication-config.xml
      // beneath it and is skipped.
      for (File publication : publications) {
        validatePublicationConfig(publication, kr, xml);
      }
    }
  }

  /**
   * Validates a specific PSML document type.
   *
   * @param documenttype  The PSML document type
   * @param kr            The group resources
   * @param xml           The XML out
   *
   * @throws IOException
   */
  private void validatePSMLDocumentType(String documenttype, KitResources kr, XMLStringWriter xml) throws IOException {
    PSMLConfigValidator validator = new PSMLConfigValidator();
    File parentFolder = kr.getFile("psml/" + documenttype);
    // Files directly in the folder are checked; subfolders are listed but match none of the names,
    // so they are ignored.
    if (parentFolder.exists() && parentFolder.isDirectory()) {
      File[] files = parentFolder.listFiles();

      if (files != null) {
        for (File file : files) {
          String filename = file.getName();
          // Only recognised files are reported. The flag is set before validating, so a file whose
          // validation throws URIException still appears in the report.
          boolean validated = false;
          try {
            if ("document-config.xml".equals(filename)) {
              validated = true;
              validator.validateDocumentConfig(file);
            } else if ("document-template.psml".equals(filename)) {
              validated = true;
              validator.validateDocumentTemplate(file);

            } else if("editor-config.xml".equals(filename)) {
              validated = true;
              validator.validateEditorConfig(file);

            } else if (filename.endsWith(".sch")) {
              validated = true;
              validator.validateSchematron(file);
            }
          } catch(URIException ex) {
            LOGGER.error("Failed to validate config file", ex);
          }

          if (validated) {
            outputValidatedFile(file, kr.getWebApp(), validator, xml);
          }
        }
      }
    }
  }

  /**
   * Validates a specific document type.
   *
   * @param extension  The document type
   * @param kr         The group resources
   * @param xml        The XML out
   *
   * @throws IOException
   */
  private void validateDocumentType(String extension, KitResources kr, XMLStringWriter xml) throws IOException {
    PSMLConfigValidator validator = new PSMLConfigValidator();
    File parentFolder = kr.getFile("document/" + extension);
    if (parentFolder.exists() && parentFolder.isDirectory()) {
      File[] files = parentFolder.listFiles();
      if (files != null) {
        for (File file : files) {
          String filename = file.getName();
          boolean validated = false;
          try {
            // The .sch test comes first, so a file matching both rules would be validated as
            // Schematron.
            if (filename.endsWith(".sch")) {
              validated = true;
              validator.validateSchematron(file);
            } else if ("media-template.psml".equals(filename)) {
              validated = true;
              validator.validateDocumentTemplate(file);
            }
          } catch(URIException ex) {
            LOGGER.error("Failed to validate config file", ex);
          }

          if (validated) {
            outputValidatedFile(file, kr.getWebApp(), validator, xml);
          }
        }
      }
    }
  }

  /**
   * Validates the member details.
   *
   * @param files  The file tree of details
   * @param kr     The group resources
   * @param xml    The XML out
   *
   * @throws IOException
   */
  private void validateMemberDetails(File[] files, KitResources kr, XMLStringWriter xml) throws IOException {
    PSMLConfigValidator validator = new PSMLConfigValidator();
    for (File file : files) {
      // Lower-casing lets both "Details.XML" and "details.xml" match the .xml suffix below.
      String filename = file.getName().toLowerCase();
      boolean validated = false;
      try {
        // Only the direct children of the member folder are checked; nested folders are not
        // searched.
        if (filename.endsWith(".xml")) {
          validated = true;
          validator.validateMemberDetails(file);
        }
      } catch(URIException ex) {
        LOGGER.error("Failed to validate config file", ex);
      }

      if(validated) {
        outputValidatedFile(file, kr.getWebApp(), validator, xml);
      }
    }
  }

  private void validatePublicationConfig(File file, KitResources kr, XMLStringWriter xml) throws IOException {
    PSMLConfigValidator validator = new PSMLConfigValidator();

    // Only this one fixed file in each publication folder is validated; other files there are not
    // examined.
    File config = new File(file, "publication-config.xml");
    if (config.exists()) {
      try {
        validator.validatePublicationConfig(config);
      } catch(URIException ex) {
        LOGGER.error("Failed to validate config file", ex);
      }

      outputValidatedFile(config, kr.getWebApp(), validator, xml);
    }
  }

  /**
   * Output the file with validation messages to the XML out.
   *
   * @param file  The file validated
   * @param root  The root directory
   * @param validator
   * @param xml
   *
   * @throws IOException
   */
  private static void outputValidatedFile(File file, File root, PSMLConfigValidator validator, XMLStringWriter xml) throws IOException {
    xml.openElement("file");
    xml.attribute("name", file.getName());
    // The path is made relative to the web application root by Files.path and prefixed with '/'.
    xml.attribute("path", '/' + Files.path(root, file));
    // The status and messages describe the validator's most recent validation, which is why every
    // caller outputs immediately after validating.
    xml.attribute("status", validator.wasValid() ? "valid" : "invalid");
    // Each error string becomes its own message element, so a valid file is written as a file
    // element with no children.
    for (String error : validator.getErrors()) {
      xml.element("message", error);
    }
    xml.closeElement();
  }

}
