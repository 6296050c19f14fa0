/*
 * Returns one styling file, either from the default kit or from the group's own kit, as XML or
 * JSON. The permission check resolves the location to a kit, allows the default kit or a kit whose
 * owner is the group's owner directory, and then requires permission to configure that group. The
 * process method writes the file with an editable field that is false for any location under the
 * default template or web zone folder. A group with no owner directory gets an empty
 * "no-style-owner" object instead.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.Locations;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;

/**
 * Gets a specific file from current group style/template.
 *
 */
@Requires(database=true, group=true, parameters= { "location" })
@Output(types= { OutputType.XML, OutputType.JSON })
public final class GetProjectFile implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = group.getOwnerDirectory();
    Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit == null) return new ForbiddenCheck();
    // only for default resources or those of the project's owner
    if (kit.isDefault() || kit.owner().equals(owner)) return new ConfigureProjectCheck(group);
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Check project & Kit
    Group group = req.getGroup();

    // Location of the Web app
    File webapp = new File(Settings.getContextPath());

    UniversalPrinter out = res.getUniversalWriter();
    String owner = group.getOwnerDirectory();
    // Checked in process as well, because the permission check lets default resources through for
    // groups without an owner directory.
    if (owner != null) {
      String location =  req.getParameter(StandardParameters.location);
      // The location is used as given, relative to the web application folder.
      File file = Locations.toFile(webapp, location);
      out.writeFile(file, 1, file.isFile(), EDITABLE);
    } else {
      out.startObject("no-style-owner");
      out.endObject();
    }
    out.flush();
  }

  // Inner classes
  // ----------------------------------------------------------------------------------------------

  private static final UniversalPrinter.FileFields EDITABLE = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String location) {
      // Default kit resources are matched by prefix against both the template and the web folder
      // of Kit.DEFAULT; a location under either one makes editable false, and any other location
      // makes it true.
      boolean isDefault = location.startsWith(KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT)) || location.startsWith(KitResources.Zone.WEB.folder(Kit.DEFAULT));
      out.field("editable", !isDefault);
    }
  };
}
