package com.obvavik.uri;

import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Returns information describing all the versions of a URI for a specific group.
 */
@Requires(database = true, uri = true, group = true)
public final class GetURIVersions implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Writes the releases straight to the response printer as a versions element, with no JSON
   * option.
   */
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // Get the document and group
    URI uri = req.getURI();
    Group group = req.getGroup();

    // Retrieve all the releases of the document for the group
    Collection<XLink> versions = URIRule.getReleasesForURI(req.getDatabase(), uri, group.getName());

    // Create a XMLWriter to send the XML directly to the printer
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("versions");
    for (XLink v : versions) {
      PSMLContentBuilder.version(v, xml);
    }
    xml.closeElement();
  }

}
