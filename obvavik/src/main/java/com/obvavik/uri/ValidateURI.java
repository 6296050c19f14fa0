/*
 * Runs Schematron validation on one URI and writes the outcome to the response as a single XML
 * "validation" element. The permission check is built from the request's member, group and URI.
 * process either takes the default-schema results or looks up and runs a named schema. It then
 * turns the results into a status attribute, an error attribute or embedded SVRL. The XML is built
 * in memory and printed only after the element is closed.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Generator processor to validate a single file
 *
 */
@Requires(database = true, member = true, group = true, uri = true)
@PublicAPI
public final class ValidateURI implements Generator, SingleCheck {

  @ContentPermission(value=ViewURICheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The URI view check is passed into the member view check, so the one returned check is built
    // from the request's member, group and URI together.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Member member = req.getMember();

    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);
    xml.openElement("validation", true);
    // The id is unboxed with longValue, so a URI whose id is null throws a NullPointerException
    // here, before any schema work.
    xml.attribute("uriid", Long.toString(uri.getId().longValue()));

    String name = req.getParameter(StandardParameters.schema);
    SchematronValidationManager validator = SchematronValidationManager.getInstance();
    ValidationResults results = null;
    // A missing schema parameter and the literal "default.sch" both take this branch, which asks
    // the manager for results instead of calling validate and reports the schema as "default.sch".
    boolean defaultSchema = name == null || "default.sch".equals(name);
    if (defaultSchema) {
      results = validator.getValidationResults(group, uri, member, db);
      name = "default.sch";
    } else {
      // When the named schema is found, the attribute shows the resolved file name; otherwise the
      // requested name is kept and validate still receives a null schema.
      File schema = Validators.findSchema(group, uri, name);
      if (schema != null) {
        name = schema.getName();
      }
      results = validator.validate(group, uri, schema, member, db);
    }
    if (name != null) {
      xml.attribute("schema", name);
    }

    if (results != null) {
      // The flags are tested in this order, and each error case reports only the first error
      // message; null results, or results with no flag set, leave an element holding just uriid
      // and schema.
      if (results.wasValidated()) {
        xml.attribute("status", results.isValid()? "pass" : "fail");
        // SVRL is written after every attribute, because attributes have to precede any child
        // content of the open element.
        xml.writeXML(results.getSVRLResults());
      } else if (results.wasSchemaNotFound()) {
        xml.attribute("status", "not-found");
        xml.attribute("error", results.getErrorMessages().get(0));
      } else if (results.hasError()) {
        xml.attribute("status", "error");
        xml.attribute("error", results.getErrorMessages().get(0));
      }
    }
    xml.closeElement();
    PrintWriter out = res.getPrinter();
    out.println(xml.toString());
    out.flush();
  }

}
