/*
 * Creates an empty file or folder in a project's kit at the requested location and answers with an
 * XML description of it. getPermissionCheck restricts the location to a non-default kit owned by
 * the request's group. process then checks that the path lies inside one of the kit's zones before
 * touching the disk. New files, but not folders, are recorded in the kit history.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Create the requested file if it does not exist.
 */
@Requires(database=true, group=true, parameters="location")
public final class CreateProjectFile implements Generator, SingleCheck {

  /**
   * Resolved from the context path on the first process call and kept for later calls.
   */
  private volatile File webapp = null;

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Each failed condition returns a forbidden check; a location that passes still needs
    // administrator rights.
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();

    String owner = group.getOwnerDirectory();
    Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null || kit.isDefault() || !kit.owner().equals(owner)) return new ForbiddenCheck();

    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    // Get servlet context path
    if (this.webapp == null) {
      this.webapp = new File(Settings.getContextPath());
    }

    // The XML is built in a string and only printed after the status has been set on the response.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);

    String owner = group.getOwnerDirectory();
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Kit kit = KitFactory.forLocation(location);
      KitResources kr = new KitResources(kit, this.webapp);

      // Get the actual file and type requested
      File f = new File(kr.getWebApp(), location);
      String type = req.getParameter(StandardParameters.type);
      // An explicit type parameter decides. Otherwise a location without an extension is a folder,
      // so "css/site.css" is a file and "css/themes" is a folder.
      boolean isFolder = type != null ? "folder".equals(type) : (FilenameUtils.getExtension(location).length() == 0);
      KitZone zone = KitResources.getZone(kit, location);
      // The resolved file must lie below the folder of the zone the location falls in; a location
      // outside every zone is not allowed.
      boolean isAllowed = zone != null && Files.isDescendantOf(kr.get(zone), f);

      boolean created = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // A forbidden location is reported only through the status attribute, and nothing is
      // created.
      if (kit.isDefault() || !isAllowed) {
        xml.attribute("status", "forbidden");
      } else
      if (f.exists()) {
        // An existing target is an error, though the file element is still written.
        res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");
      } else {
        if (isFolder) {
          xml.attribute("type", "folder");
          // mkdirs also creates missing parents; folders get no history entry and no status
          // attribute.
          created = f.mkdirs();

        } else {
          xml.attribute("type", "file");
          String media = Medias.getMediaType(f);
          if (media != null) xml.attribute("media-type", media);
          created = f.createNewFile();
          xml.attribute("length", "0");
          xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
          if (created) xml.attribute("status", "created");

          // Add to history
          KitHistory history = new KitHistory(kr);
          // The history path is the file's path relative to the zone folder, prefixed with a
          // slash.
          history.backup(zone, "/"+Files.path(kr.get(zone), f));
        }
        // OK rather than CREATED when mkdirs or createNewFile returned false.
        res.setStatus(created ? GeneratorStatus.CREATED : GeneratorStatus.OK);
      }
      xml.closeElement();
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();

    PrintWriter out = res.getPrinter();
    out.print(sw.toString());
  }

}
