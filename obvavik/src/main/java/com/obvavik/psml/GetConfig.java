package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.MD5;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Generates the XML configuration of a document type or file extension for the request group. The
 * group is required, but the URI is optional: with no URI, the type or extension comes from the
 * request parameters.
 */
@Requires(group=true)
public final class GetConfig implements Generator, SingleCheck, Cacheable {

  /**
   * Debugger logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetConfig.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * The ETag is built from the member's username and the modification times of every file the
   * response may include, so editing any of those files, or a different member, gives a new tag.
   */
  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();

    File typedir;
    if (uri != null) {
      String type = URIRule.getStyleConfig(uri);
      if (Strings.isEmpty(type)) type = "default";
      String ext = PSML.getFileExtension(uri);
      // This uses the same choice as process: PSML URIs use the type directory for their style,
      // other URIs use the extension directory.
      typedir = URIRule.isPSML(uri)? findTypeDirectory(group, type) : findExtensionDirectory(group, ext);
    } else {
      String type = req.getParameter(StandardParameters.documenttype, "");
      if (Strings.isEmpty(type)) type = "default";
      String ext  = req.getParameter(StandardParameters.extension, "");
      // With no URI, a non-empty extension parameter takes precedence over the document type, as
      // in process.
      typedir = ext.isEmpty()? findTypeDirectory(group, type) : findExtensionDirectory(group, ext);
    }

    // find the files used  for the etag
    File labels = LabelConfigManager.findConfigFile(group);
    File xrefConfigs = findProjectXRefConfig(group);

    // The username is part of the stamp because process picks the config by the member's role, so
    // two members can get different output.
    StringBuilder stamp = new StringBuilder(member == null? "" : member.getUsername());
    if (labels != null && labels.exists()) {
      stamp.append(labels.lastModified());
    }
    if (xrefConfigs != null && xrefConfigs.exists()) {
      stamp.append(':').append(xrefConfigs.lastModified());
    }
    if (typedir != null) {
      File documentConfig    = new File(typedir, "document-config.xml");
      File documentTemplate  = new File(typedir, "document-template.psml");
      File mediaTemplate     = new File(typedir, "media-template.psml");
      File editorConfig      = new File(typedir, "editor-config.xml");
      // File.lastModified returns 0 for a missing file, so a template that appears later still
      // changes the stamp.
      stamp.append(':').append(documentConfig.lastModified());
      stamp.append(':').append(documentTemplate.lastModified());
      stamp.append(':').append(mediaTemplate.lastModified());
      stamp.append(':').append(editorConfig.lastModified());
    } else {
      stamp.append(':').append('0');
    }
    // Only the last 16 hex characters of the MD5 digest are used, in upper case.
    return MD5.hash(stamp.toString()).substring(16).toUpperCase();
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database         db  = req.getDatabase();
    URI              uri = req.getURI();
    Group          group = req.getGroup();
    String      ownerdir = group.getOwnerDirectory();
    String          type = req.getParameter(StandardParameters.documenttype, "");
    String           ext = req.getParameter(StandardParameters.extension, "");

    File    typedir = null;
    File xrefConfigs = findProjectXRefConfig(group);

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());

    // This is reported as "definedby" when no directory is found for the type or extension.
    String defined = "undefined";

    // Document extension configuration
    if ((uri != null && !URIRule.isPSML(uri))  ||
        (uri == null && !ext.isEmpty()) ) {

      if (uri != null) {
        ext = PSML.getFileExtension(uri);
      }

      // findExtensionDirectory may return null. includeFile then resolves the file names against
      // the current directory.
      typedir = findExtensionDirectory(group, ext);
      if (typedir != null) {
        // The type directory is expected to be two levels below the kit directory, so this reports
        // the kit name.
        defined = typedir.getParentFile().getParentFile().getName();
      }

      xml.openElement("document-extension");
      xml.attribute("definedby", defined);
      xml.attribute("name", ext);

      // Add the XREF configuration
      if (xrefConfigs  != null && xrefConfigs.exists()) {
        includeFile(xml, xrefConfigs.getParentFile(), "xref-config.xml");
      }

      // Add the Editor configuration
      includeFile(xml, typedir, "media-template.psml");
      includeFile(xml, typedir, "editor-config.xml");

      // close and not continue reading other source files
      xml.closeElement();
      // An extension config never reaches the document-type path or its closeElement below, so it
      // closes its own element here.
      return;

    }
    // Document type configuration
    else {

      // determine the type
      if (uri != null) {
        type = URIRule.getStyleConfig(uri);
      }
      if (Strings.isEmpty(type)) {
        // An empty or missing type falls back to "default", so findTypeDirectory always gets a
        // name.
        type = "default";
      }

      typedir = findTypeDirectory(group, type);

      // Load labels
      LabelConfig labelConfig = null;
      try {
        labelConfig = LabelConfigManager.getLabelConfig(group);
      } catch (SAXException ex) {
        throw new GeneratorException("Unable to load project labels", ex);
      }

      // Retrieve the role of the user
      UserDetailsManager user_manager = new UserDetailsManager();
      // The class only requires a group, so an anonymous request has no user details.
      UserDetails userdetails = req.getMember() == null? null : user_manager.get(db, req.getMember().getId());
      Role role;
      // The checks run from highest role to lowest and the first match wins. Any member with no
      // matching rule gets REVIEWER.
      if (userdetails == null) {
        role = Role.REVIEWER;
      } else if (MemberRule.isApproverForGroup(userdetails, group.getName())) {
        role = Role.APPROVER;
      } else if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
        role = Role.MANAGER;
      } else if (MemberRule.isContributorForGroup(userdetails, group.getName())) {
        role = Role.CONTRIBUTOR;
      } else {
        role = Role.REVIEWER;
      }

      if (typedir != null) {
        defined = typedir.getParentFile().getParentFile().getName();
      }

      String config;
      try {
        config = PSML.findDocumentConfig(ownerdir, type, labelConfig, role);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Invalid document config file: "+ex.getMessage());
        // The error is set before the document-type element is opened, so no partial element is
        // written.
        return;
      }

      xml.openElement("document-type");
      xml.attribute("definedby", defined);
      xml.attribute("name", type);

      String icon = PSMLFiles.findIcon(ownerdir, type);
      if (icon != null) {
        xml.attribute("icon", icon);
      }

      String css = PSMLFiles.findCSS(ownerdir, type);
      if (css != null) {
        xml.attribute("css", css);
      }

      if (config != null) {
        xml.writeXML(config);
      }

      if (xrefConfigs  != null && xrefConfigs.exists()) {
        includeFile(xml, xrefConfigs.getParentFile(), "xref-config.xml");
      }
      includeFile(xml, typedir, "document-template.psml");
      includeFile(xml, typedir, "editor-config.xml");
    }

    // This closes the document-type element opened above.
    xml.closeElement();
  }

  /**
   * Optionally includes the XML file content as a sub-element with the root
   * element name of the file.
   *
   * <p>If the file is not found, a nodes is added nonetheless with
   * an <code>unspecified="true"</code> attribute, this is to indicate that we
   * could not find a file in the path configured.
   *
   * @param xml      The XML writer.
   * @param dir      The directory where the file resides.
   * @param filename The name of the file to add.
   *
   * @throws IOException Should there be any I/O error creating the sub-element.
   */
  @SuppressWarnings("resource")
  public static void includeFile(XMLWriter xml, File dir, String filename) throws IOException {
    File   file = new File(dir, filename);
    // The node name is the file name without its extension, in lower case, for example
    // "editor-config.xml" becomes "editor-config". The file name must contain a dot, otherwise
    // substring throws.
    String nodename = filename.substring(0, filename.lastIndexOf('.')).toLowerCase();
    // This is the extension after the dot, for example "psml". It is never null here, so the null
    // checks below always fail.
    String nodetype = filename.substring(nodename.length()+1);

    // Empty files are treated like missing files and are marked as unspecified.
    boolean exists = file.exists() && file.length() > 0;
    // An existing XML file is written as-is, since its own root element already matches the node
    // name. Every other case gets a wrapper element.
    if (!"xml".equals(nodetype) || !exists) {
      xml.openElement(nodename);
      if (nodetype != null) {
        xml.attribute("type", nodetype);
      }
    }

    if (exists) {
      try {
        String xmlContent = toXMLWithDeclaration(file);
        // make sure that CDATA section are not removed
        if (nodetype == null || "xml".equals(nodetype) || "sch".equals(nodetype) || "psml".equals(nodetype)) {
          xml.writeXML(xmlContent);
        // Otherwise wrap in CDATA
        } else {
          xml.writeXML("<![CDATA[");
          xml.writeXML(xmlContent);
          xml.writeXML("]]>");
        }
      } catch(IOException ex) {
        // A read failure is only logged. The wrapper element is still closed below, so the output
        // stays well-formed.
        LOGGER.error("Unable to add config file", ex);
      }
    } else {
      // This attribute is only valid because the wrapper element was opened above for the
      // missing-file case.
      xml.attribute("unspecified", "true");
    }
    // don't repeat xml nodes
    if (!"xml".equals(nodetype) || !exists) {
      xml.closeElement();
    }
  }

  /**
   * Returns the XREF configuration file for the specified group.
   *
   * @param group The group.
   *
   * @return The XREF configuration file or <code>null</code> if no file was found.
   */
  protected static File findProjectXRefConfig(Group group) {
    Kit kit = KitFactory.getKit(group.getOwnerDirectory(), "standard");
    if (kit == null) return null;
    // The path is resolved in the group's "standard" kit against the web application context path.
    // This returns null when the group has no such kit.
    return KitResources.findFile(kit, new File(Settings.getContextPath()), "config/xref-config.xml");
  }


  /**
   * Finds the type directory in the platform and template kits.
   *
   * @param group The group.
   * @param type  The type name.
   *
   * @return The corresponding type directory or <code>null</code>.
   */
  protected static File findTypeDirectory(Group group, String type) {
    Kit kit = KitFactory.getKit(group.getOwnerDirectory(), "standard");
    if (kit == null) return null;
    // When the kit has no directory for this type, the method falls back to the platform default
    // type directory, so it only returns null when there is no kit.
    File typedir = KitResources.findFile(kit, new File(Settings.getContextPath()), "psml/"+type);
    if (typedir == null) {
      typedir = new File(Settings.getContextPath()+"/WEB-INF/template/default/psml/default");
    }
    return typedir;
  }


  /**
   * Finds the extension directory in the platform and template kits.
   *
   * @param group     The group.
   * @param extension The extension name.
   *
   * @return The corresponding extension directory or <code>null</code>.
   */
  protected static File findExtensionDirectory(Group group, String extension) {
    Kit kit = KitFactory.getKit(group.getOwnerDirectory(), "standard");
    if (kit == null) return null;
    // Unlike type lookup, there is no fallback here. An unknown extension returns null.
    return KitResources.findFile(kit, new File(Settings.getContextPath()), "document/"+extension);
  }

  /**
   * Reads the file as UTF-8 and strips the XML declaration if any.
   */
  private static String toXMLWithDeclaration(File file) throws IOException {
    int bufferSize = 8 * 1024;
    FileInputStream in = new FileInputStream(file);
    StringWriter xmlWriter = new StringWriter();
    InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    char[] buffer = new char[bufferSize];
    for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
      xmlWriter.write(buffer, 0, read);
    }
    reader.close();
    // close resources
    in.close();
    xmlWriter.close();
    // return the result
    String xmlContent = xmlWriter.toString().trim();
    // find the position to crop (after the first >)
    if (xmlContent.startsWith("<?xml ")) {
      // This cuts everything up to the first '>', which only removes a declaration at the very
      // start of the trimmed content.
      xmlContent = xmlContent.substring(xmlContent.indexOf('>') + 1);
    }
    return xmlContent;
  }

}
