/*
 * Deletes a file or folder inside a project's kit and answers with an XML description of what was
 * removed. The permission check mirrors the one for creating files, but it requires the right to
 * configure the group's project instead of administrator rights. process again confines the path
 * to a zone of the kit. The XML is buffered in a string writer, so status codes are set before any
 * output reaches the response printer.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Delete the requested file or folder.
 */
@Requires(database=true, group=true, parameters="location")
public final class DeleteProjectFile implements Generator, SingleCheck {

  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();

    String owner = group.getOwnerDirectory();
    Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null || kit.isDefault() || !kit.owner().equals(owner)) return new ForbiddenCheck();

    // The location checks passed, and the user still needs configure rights on this group.
    return new ConfigureProjectCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Get servlet context path
    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    String owner = group.getOwnerDirectory();
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Kit kit = KitFactory.forLocation(location);
      KitResources kr = new KitResources(kit, this.webapp);

      // Get the actual file requested
      File f = new File(kr.getWebApp(), location);
      KitZone zone = KitResources.getZone(kit, location);
      // Only paths below the folder of the location's zone may be deleted; a location in no zone
      // is forbidden.
      boolean isAllowed = zone != null && Files.isDescendantOf(kr.get(zone), f);

      boolean deleted = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      if (kit.isDefault() || !isAllowed) {
        xml.attribute("status", "forbidden");

      } else if (f.exists()) {
        if (f.isDirectory()) {
          xml.attribute("type", "folder");
          // deleteQuietly removes a folder together with its contents, and it returns false
          // instead of throwing when deletion fails.
          deleted = FileUtils.deleteQuietly(f);
        } else {
          xml.attribute("type", "file");
          String type = Medias.getMediaType(f);
          if (type != null) xml.attribute("media-type", type);
          deleted = FileUtils.deleteQuietly(f);
        }
        // A failed delete is logged and reported as a server error; the element keeps its type but
        // has no status attribute.
        if (deleted)
          xml.attribute("status", "deleted");
        else {
          req.getLogger(this).warn("Unable to delete {}", location);
          res.setError(GeneratorStatus.SERVER_ERROR, "Unable to delete this file");
        }
      } else {
        // A missing target gets both a not-found attribute and the NOT_FOUND status.
        xml.attribute("status", "not-found");
        res.setStatus(GeneratorStatus.NOT_FOUND);
      }
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
  }

}
