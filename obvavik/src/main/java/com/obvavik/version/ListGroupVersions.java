/*
 * Lists the distinct release titles used in the requested group. Access needs only a view-group
 * check. process writes one version element with a name attribute per title inside a versions root
 * and prints the buffered string.
 */
package com.obvavik.version;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

@Requires(group = true, database = true)
public final class ListGroupVersions implements Generator, SingleCheck {

  /**
   * Check the user has sufficient privileges to view group
   */
  @ContentPermission(ViewGroupCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // The query already returns unique titles; an empty collection yields an empty versions
    // element.
    Collection<String> versions = DatabaseQuery.getUniqueReleaseTitlesByGroup(req.getDatabase(), req.getGroup());

    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("versions");
    for (String version : versions) {
      xml.openElement("version", false);
      xml.attribute("name", version);
      xml.closeElement();
    }
    xml.closeElement();

    // The whole document is built in memory and printed in one piece.
    res.getPrinter().print(xml.toString());

  }

}
