/*
 * Finds a schema file for the group by name, optionally narrowed by document extension and type.
 * When the file exists and is readable, its text is decoded and inlined inside a "schema" element.
 * Otherwise a "no-schema" element is returned. The whole result is built in an XMLStringWriter and
 * then printed to the response in one piece.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.CharBuffer;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Find the schema given its name.
 */
@Requires(database = true, group = true, parameters = "schema")
@PublicAPI
public final class GetSchema implements Generator, SingleCheck {

  /**
   * Reading a schema only needs view rights on the request's group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    return new ViewGroupCheck(group);
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, IOException {
    // Retrieve the specific parameters we need
    Group group = req.getGroup();
    String name = req.getParameter(StandardParameters.schema);
    String extension = req.getParameter(StandardParameters.document_extension);
    String type = req.getParameter(StandardParameters.document_type);
    // A null result and a file that exists but cannot be read both lead to the "no-schema" branch.
    File schema = Validators.findSchema(group, extension, type, name);
    // Create a XML writer
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (schema != null && schema.canRead()) {
      // The file is decoded using the charset detected from its bytes, so the copied text does not
      // depend on the platform default encoding.
      CharBuffer cs = CharsetDetector.decode(schema);
      // We can read the file: try and pass on its contents
      xml.openElement("schema", true);
      xml.attribute("name", name);
      if (extension != null) {
        xml.attribute("document-extension", extension);
      }
      if (type != null) {
        xml.attribute("document-type", type);
      }
      // Copy the schema contents to the xml writer
      String content = cs.toString();
      // Make sure we don't keep the XML PI
      if (content.startsWith("<?xml ")) {
        // Everything up to and including the first '>' is dropped, removing the declaration; for
        // example, "<?xml version=\"1.0\"?><schema/>" becomes "<schema/>". Content with leading
        // whitespace before the declaration is copied unchanged.
        content = content.substring(content.indexOf('>') + 1);
      }
      // The schema text is written as raw XML markup inside the wrapper element, not as escaped
      // text.
      xml.writeXML(content);
      xml.closeElement();
    } else {
      // The "no-schema" element carries the name and type, but no document-extension attribute.
      xml.openElement("no-schema");
      xml.attribute("name", name);
      if (type != null) {
        xml.attribute("document-type", type);
      }
      xml.closeElement();
    }
    xml.flush();
    // Flush the response
    PrintWriter out = res.getPrinter();
    // println appends a line separator after the XML.
    out.println(xml.toString());
    out.flush();
  }

}
