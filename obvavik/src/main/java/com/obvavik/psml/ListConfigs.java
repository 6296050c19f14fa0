/*
 * Writes an XML listing of the PSML document types available to the request's group. Each type
 * gets one document-type element with its name, the name of the directory two levels above its
 * type directory, an optional icon, and whichever of the document config, document template and
 * editor config the includes parameter asks for. The label config is loaded once before the loop
 * and passed to every document config lookup. An invalid config on one type becomes an error
 * attribute on that type's element, and the listing goes on with the next type.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.SAXException;

/**
 * Generates an XML listing of the existing document configs on a ObvaVik server.
 *
 */
@Requires(group=true)
public final class ListConfigs implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Listing types only needs the right to view the request's group.
    return new ViewGroupCheck(req.getGroup());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Group group = req.getGroup();
    String ownerdir = group.getOwnerDirectory();

    // Names are matched exactly after splitting on commas, so "document-config, editor-config"
    // yields " editor-config" with a leading space, and the editor config is not included.
    String includes = req.getParameter(StandardParameters.includes, "document-config,document-template,fragment-type,editor-config,xref-config");
    List<String> includeFiles = Arrays.asList(includes.split(","));

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("document-types");

    // load labels for parsing
    LabelConfig labelConfig = null;
    try {
      // A SAXException here aborts the whole listing as a GeneratorException, after the
      // document-types element has already been opened.
      labelConfig = LabelConfigManager.getLabelConfig(group);
    } catch (SAXException ex) {
      throw new GeneratorException("Unable to load project labels", ex);
    }

    Set<String> types = PSMLFiles.listAvailableTypes(req.getGroup().getOwnerDirectory(), "psml");
    for (String type : types) {
      File typedir = GetConfig.findTypeDirectory(group, type);

      // The grandparent directory's name is reported as definedby; for a type directory a/b/c the
      // value is "a".
      String defined = typedir.getParentFile().getParentFile().getName();
      xml.openElement("document-type");
      xml.attribute("name", type);
      xml.attribute("definedby", defined);

      // The icon attribute is written only when findIcon returns a path.
      String icon = PSMLFiles.findIcon(ownerdir, type);
      if (icon != null) {
        xml.attribute("icon", icon);
      }

      // these are all optional
      try {
        if (includeFiles.contains("document-config")) {
          // A null result means the type has no document config, and nothing is written for it.
          String config = PSML.findDocumentConfig(ownerdir, type, labelConfig, null);
          if (config != null) {
            xml.writeXML(config);
          }
        }
        if (includeFiles.contains("document-template")) {
          GetConfig.includeFile(xml, typedir, "document-template.psml");
        }
        if (includeFiles.contains("editor-config")) {
          GetConfig.includeFile(xml, typedir, "editor-config.xml");
        }
      } catch (FoundationException ex) {
        // one of the included config files or the document template is invalid
        xml.attribute("error", "Invalid document config file: "+ex.getMessage());
        // An invalid config marks the current document-type with an error; the listing then
        // continues with the next type.
        xml.closeElement();
        // The element was already closed just above, so continue skips the closeElement below to
        // keep the elements balanced.
        continue;
      }

      xml.closeElement();
    }

    xml.closeElement();
  }

}
