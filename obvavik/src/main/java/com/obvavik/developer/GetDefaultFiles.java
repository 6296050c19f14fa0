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
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generate the list of files available in the default perspective.
 *
 */
@Requires(database=true)
public final class GetDefaultFiles implements Generator, SingleCheck {

  private volatile File webapp = null;

  @Override
  public @ContentPermission(AdminSystemCheck.class) PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // should be an admin with special permissions
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Cached on first request; later requests reuse the same webapp folder.
    if (this.webapp == null) {
      this.webapp = new File(Settings.getContextPath());
    }

    // create the xml
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);

    // Optional; when null each zone is listed from its root.
    String location =  req.getParameter(StandardParameters.location);

    // first output 'default'
    toXML(xml, Kit.DEFAULT, location);

    // Retrieve all the perspectives
    Set<String> perspectives = KitResources.getPerspectives("default", this.webapp);
    for (String p : perspectives) {
      toXML(xml, KitFactory.getKit("default", p), location);
    }
    xml.flush();

    // Done generating
    PrintWriter out = res.getPrinter();
    out.print(sw.toString());
  }

  /**
   * Writes the template and web zones of the kit as XML, optionally starting at a location within each zone.
   */
  private void toXML(XMLWriter xml, Kit kit, String location) throws IOException {
    KitResources resources = new KitResources(kit, this.webapp);
    xml.openElement("perspective", true);
    xml.attribute("name", kit.perspective());
    for (KitResources.Zone zone : EnumSet.of(KitResources.Zone.TEMPLATE, KitResources.Zone.WEB)) {
      xml.openElement("zone", true);
      xml.attribute("name", zone.toString());
      File base = new File(this.webapp, zone.folder(kit));
      File root = base;
      if (location != null) {
        root = new File(base, location);
      }
      // Stops a location such as "../.." from listing files outside the zone; normalisation
      // resolves the dots before comparing.
      if (isWithin(base, root)) {
        toXML(root, xml, resources, zone, kit);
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
    // Path.startsWith compares whole name elements, so "/a/bc" is not within "/a/b".
    return p.startsWith(b);
  }

  /**
   * Writes the file info as XML, recursing into folders for the files that pass the filter.
   */
  private void toXML(File f, XMLWriter xml, KitResources resources, KitResources.Zone zone, Kit kit) throws IOException {
    // Path relative to the webapp with a leading slash, e.g. "/WEB-INF/template/default"; the
    // filters match on this form.
    String location = '/'+Files.path(this.webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // The filter is applied with the parent's location, so each rule decides which children of
        // a given folder are shown.
        for (File x : f.listFiles(DevUtils.READABLE_AND_VISIBLE)) {
          if (filter(location, x, zone, kit))
            toXML(x, xml, resources, zone, kit);
        }
      } else {
        String type = Medias.getMediaType(f);
        boolean isText = Medias.isText(type);
        xml.attribute("type", "file");
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        // Formatted as an ISO 8601 date-time from the file's modification time in milliseconds.
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        xml.attribute("text", Boolean.toString(isText));
      }
    } else {
      // Still emitted so a requested but missing location shows up in the output.
      xml.attribute("status", "not-found");
    }
    xml.closeElement();
  }

  /**
   * Provides a filter to export only relevant resources to end users.
   *
   */
  private boolean filter(String location, File f, KitResources.Zone zone, Kit kit) {
    if (KitResources.Zone.WEB == zone)
      return filterWeb(location, f, kit);
    else if (KitResources.Zone.TEMPLATE == zone) {
      // Non-standard perspectives show their whole template folder; only the standard one is
      // trimmed.
      if (!kit.isStandard())
        return true;
      return filterTemplate(location, f);
    }
    // Zones other than template and web are never recursed into.
    return false;
  }

  /**
   * Filter for the web folder.
   *
   * @param location The location within the zone (eg. /weborganic/javascript).
   * @param f        The actual file to determine whether to export or not.
   *
   * @return <code>true</code> to export; <code>false</code> otherwise.
   */
  private boolean filterWeb(String location, File f, Kit kit) {
    // Only folders are filtered; every file in a folder that was entered is listed.
    if (f.isFile()) return true;
    if (location.startsWith("/weborganic/document")) return true;
    if (location.startsWith("/weborganic/layout/script")) return true;
    String name = f.getName();
    if (kit.isStandard()) {
      if (location.startsWith("/weborganic/layout/default/")) return true;
      if ("/weborganic/layout/default".equals(location)) return true;
      if ("/weborganic/layout".equals(location) && "default".equals(name)) return true;
    } else {
      // A perspective's layout folder is named "default.<perspective>", e.g. "default.mobile".
      if (location.startsWith("/weborganic/layout/default."+kit.perspective())) return true;
      if ("/weborganic/layout".equals(location) && name.startsWith("default."+kit.perspective())) return true;
    }
    // At "/weborganic" only the layout and document folders are entered.
    if ("/weborganic".equals(location)) return "layout".equals(name) || "document".equals(name);
    if ("/weborganic/layout".equals(location)) return "script".equals(name);
    return false;
  }

  /**
   * Filter for the template folder.
   *
   * @param location The location within the zone.
   * @param f        The actual file to determine whether to export or not.
   *
   * @return <code>true</code> to export; <code>false</code> otherwise.
   */
  private boolean filterTemplate(String location, File f) {
    if (f.isFile()) return true;
    String name = f.getName();

    // Filter all listings in default (only from subfolder)
    String formatStart = "/WEB-INF/template/default/format-";
    // Applies only to direct children of a "format-*" folder, where just Index and Schemas are
    // kept.
    if (location.startsWith(formatStart) && location.indexOf('/', formatStart.length()) == -1) {
      if ("Index".equals(name)) return true;
      if ("Schemas".equals(name)) return true;
      return false;
    }

    // Everything in default subfolders
    if (location.startsWith("/WEB-INF/template/default/")) return true;

    // Specific files in default only
    if ("/WEB-INF/template/default".equals(location)) {
      if ("Layout".equals(name)) return true;
      if ("Index".equals(name)) return true;
      if ("InsertXLink".equals(name)) return true;
      if ("NewGroup".equals(name)) return true;
      if ("Notification".equals(name)) return true;
      if ("Publish".equals(name)) return true;
      if ("Service".equals(name)) return true;
      if (name.startsWith("format-")) return true;
      if ("psml".equals(name)) return true;
    }

    return false;
  }

}
