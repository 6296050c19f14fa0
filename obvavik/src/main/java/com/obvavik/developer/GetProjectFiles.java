/*
 * Lists a project's styling files as an XML tree, admins only. For a group with an owner
 * directory, it writes one perspective element per kit: the owner's base kit first, then every
 * perspective found on disk, then a requested perspective that is neither "standard" nor found.
 * Each perspective has one zone element per requested zone, holding nested file elements from the
 * zone folder or from a location inside it. Files carry their media type, length, modified time, a
 * text flag and whether they override a default resource. A group without an owner directory gets
 * an empty "no-style-owner" element.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generates the list of files available for the current group.
 *
 */
@Requires(database=true, group=true)
public final class GetProjectFiles implements Generator, SingleCheck {

  /**
   * Set from the context path on the first call to process and reused afterwards; volatile so the
   * assigned File is visible to other threads.
   */
  private volatile File webapp = null;

  @Override
  public @ContentPermission(AdminSystemCheck.class)
  PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // should be an admin with special permissions
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Check project & Kit
    Group group = req.getGroup();

    // Location of the webapp
    if (this.webapp == null) {
      this.webapp = new File(Settings.getContextPath());
    }

    // create the xml
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    String owner = group.getOwnerDirectory();
    if (owner != null) {
      // The zone list is parsed once and applied to every kit below.
      List<KitZone> zones = toZones(req);
      String location = req.getParameter(StandardParameters.location);

      // first output 'default'
      toXML(xml, KitFactory.getKit(owner), zones, location);

      // Retrieve all the perspectives
      Set<String> perspectives = KitResources.getPerspectives(owner, new File(Settings.getContextPath()));
      for (String p : perspectives) {
        toXML(xml, KitFactory.getKit(owner, p), zones, location);
      }
      String perspective = req.getParameter(StandardParameters.perspective);
      // Lets a client list a perspective that has no folders yet; for example, a requested
      // perspective "mobile" that is not on disk still gets a perspective element, with root file
      // elements marked "not-found" where its zone folders are missing.
      if (perspective != null && !"standard".equals(perspective) && !perspectives.contains(perspective)) {
        toXML(xml, KitFactory.getKit(owner, perspective), zones, location);
      }
    } else {
      xml.emptyElement("no-style-owner");
    }
    xml.flush();

    // Done generating
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
  }

  /**
   * Writes the given zones of the kit as XML, optionally starting at a location within each zone.
   */
  private void toXML(XMLWriter xml, Kit kit, List<KitZone> zones, String location) throws IOException {
    KitResources resources = new KitResources(kit, this.webapp);
    xml.openElement("perspective", true);
    xml.attribute("name", kit.perspective());
    for (KitZone zone : zones) {
      xml.openElement("zone", true);
      xml.attribute("name", zone.toString());
      File base = new File(this.webapp, zone.folder(kit));
      File root = base;
      // The location is joined to each zone's base folder, so the same relative path is looked up
      // in every zone.
      if (location != null) {
        root = new File(base, location);
      }
      // Both paths are made absolute and normalized first, so a location like "../.." that climbs
      // out of the zone folder is skipped and leaves an empty zone element.
      if (isWithin(base, root)) {
        toXML(root, xml, resources);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Indicates whether the file is the base folder or located within it.
   */
  private static boolean isWithin(File base, File f) {
    Path b = base.toPath().toAbsolutePath().normalize();
    Path p = f.toPath().toAbsolutePath().normalize();
    // Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b", while "/a/b"
    // itself counts as within.
    return p.startsWith(b);
  }

  /**
   * Writes the file info as XML, recursing into folders.
   */
  public void toXML(File f, XMLWriter xml, KitResources resources) throws IOException {
    // The path attribute is the file's path relative to the web application with a leading slash,
    // and it is also the key used for the override check.
    String location = '/'+Files.path(this.webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // Children are limited by DevUtils.READABLE_AND_VISIBLE and are written in the order
        // listFiles returns them, which is not sorted.
        for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
          toXML(x, xml, resources);
        }
      } else {
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        // Computed before any attribute is written, and only for files, never for folders.
        boolean overrides = resources.overridesDefault(location);
        xml.attribute("type", "file");
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        xml.attribute("text", Boolean.toString(isText));
        xml.attribute("overrides", Boolean.toString(overrides));
      }
    } else {
      // A missing path, such as a location that does not exist in this zone, still yields a file
      // element with its name and path.
      xml.attribute("status", "not-found");
    }
    xml.closeElement();
  }

  /**
   * @param req The generator request.
   * @return A list of zones given the parameters of the request.
   */
  private static List<KitZone> toZones(GeneratorRequest req) {
    List<KitZone> zones = new ArrayList<>();
    // Defaults to "template,web". Names are matched without regard to case, unknown names are
    // dropped, and order is kept: "dropbox,Template" gives DROPBOX then TEMPLATE, while "web,web"
    // adds WEB twice.
    String[] p = Strings.split(req.getParameter(StandardParameters.zones, "template,web"), ',');
    for (String z : p) {
      if ("template".equalsIgnoreCase(z)) {
        zones.add(KitResources.Zone.TEMPLATE);
      }
      if ("web".equalsIgnoreCase(z)) {
        zones.add(KitResources.Zone.WEB);
      }
      if ("dropbox".equalsIgnoreCase(z)) {
        zones.add(DeveloperZone.DROPBOX);
      }
      if ("export".equalsIgnoreCase(z)) {
        zones.add(DeveloperZone.EXPORT);
      }
    }
    return zones;
  }
}
