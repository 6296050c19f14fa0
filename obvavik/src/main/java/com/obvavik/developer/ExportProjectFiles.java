/*
 * Packs a project's own styling kit for one perspective into a dated zip file and reports where it
 * was written. The permission check admits system admins only, and only when the group's owner
 * directory resolves to a kit that is not the default and whose owner matches that directory. The
 * process method then resolves the web application folder and creates the export folder under the
 * kit's template zone if it is missing. It packs the kit there, sets the status to CREATED and
 * prints a single XML element that describes the export.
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
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitPacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Generates a zip file of the project's styling resources for a perspective.
 *
 */
@Requires(database=true, group=true)
public final class ExportProjectFiles implements Generator, SingleCheck {

  /**
   * Set on the first call to process from the context path and reused afterwards; volatile so
   * other threads see the assigned File, and two threads racing here both assign the same path.
   */
  private volatile File webapp = null;

  @Override
  public @ContentPermission(AdminSystemCheck.class)
  PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = group.getOwnerDirectory();
    // Retrieve Kit
    Kit kit = KitFactory.getKit(owner);
    // Forbids a missing kit, the default kit and a kit owned by another directory, so only the
    // group's own kit can be exported.
    if (kit == null || kit.isDefault() || !kit.owner().equals(owner))
      return new ForbiddenCheck();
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

    String owner = group.getOwnerDirectory();
    String perspective = req.getParameter(StandardParameters.perspective, "standard");
    Kit kit = KitFactory.getKit(owner, perspective);
    // The template zone folder with "/.export" appended, taken from DeveloperZone and resolved
    // under the web application folder.
    File export = new File(this.webapp, DeveloperZone.EXPORT.folder(kit));
    if (!export.exists()) {
      FileUtils.forceMkdir(export);
    }
    // The name is "ps-", the kit id, "-", today's date and ".zip", so two exports of the same kit
    // on the same day target the same file name.
    File pack = new File(export, "ps-"+kit.id()+'-'+ISO8601.today()+".zip");
    KitPacker packer = new KitPacker(this.webapp);
    packer.pack(kit, pack, req.getMember().getUsername());

    res.setStatus(GeneratorStatus.CREATED);

    // Return some information as XML
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("export");
    xml.attribute("project", owner);
    xml.attribute("perspective", perspective);
    xml.attribute("datetime", ISO8601.now());
    // Only the file name is reported, not its path under the web application.
    xml.attribute("file", pack.getName());
    xml.closeElement();
    xml.flush();

    // Done
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());

  }
}
