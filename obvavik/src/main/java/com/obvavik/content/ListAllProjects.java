/*
 * Lists every non-archived project as a project element inside a projects root, behind an
 * AdminSystemCheck permission. process copies the query result into a new list, sorts it by the
 * groups' natural order and writes each group with toXML into a StringWriter. The document is then
 * printed to the response in one piece, after it is complete.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Retrieve the list of projects as XML.
 */
@Requires(database=true)
public final class ListAllProjects implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // The copy gives Collections.sort a list it can modify, whatever kind of collection the query
    // returns.
    List<Group> projects = new ArrayList<Group>(DatabaseQuery.getAllNonArchivedProjects(db));
    // Relies on Group implementing Comparable; the order is whatever its compareTo defines.
    Collections.sort(projects);
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("projects");
    for (Group p : projects) {
      toXML(xml, p);
    }
    xml.closeElement();
    // Flushing before reading the StringWriter makes sure any output the XML writer still buffers
    // is included.
    xml.flush();
    PrintWriter out = res.getPrinter();
    out.print(sw.toString());
  }

  /**
   * Outputs an XML representation of this project.
   * Includes group name, id, owner and ownerDirectory
   */
  private static void toXML(XMLWriter xml, Group project) throws IOException {
    // The ID and name are always written; owner and owner directory are written only when not null.
    xml.openElement("project");
    xml.attribute("id", Long.toString(project.getId()));
    xml.attribute("name", project.getName());
    if (project.getOwner() != null) xml.attribute("owner", project.getOwner());
    if (project.getOwnerDirectory() != null) xml.attribute("owner-directory", project.getOwnerDirectory());
    xml.closeElement();
}

}
