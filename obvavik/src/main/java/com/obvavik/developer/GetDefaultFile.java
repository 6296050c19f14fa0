/*
 * Returns a single file of the default kit, found by the required location parameter, as XML or
 * JSON. The permission check resolves the location to a kit and forbids the request unless that
 * kit is the default one, then requires a system admin. The process method maps the location to a
 * file under the web application and writes it with an editable field that is always false.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.Locations;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Gets a specific file from the default style/template.
 *
 */
@Requires(database=true, group=false, parameters= { "location" })
@Output(types= { OutputType.XML, OutputType.JSON })
public final class GetDefaultFile implements Generator, SingleCheck {

  // Resolved from the context path on the first call to process and then kept; volatile so the
  // assigned File is visible across threads.
  private volatile File webapp = null;

  @Override
  public @ContentPermission(AdminSystemCheck.class) PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String location =  req.getParameter(StandardParameters.location);
    Kit kit = KitFactory.forLocation(location);
    // only authorise for default resources
    if (kit == null) return new ForbiddenCheck();
    // Locations that belong to any project kit are refused here, even for admins.
    if (!kit.isDefault()) return new ForbiddenCheck();
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Location of the Web app
    if (this.webapp == null) {
      this.webapp = new File(Settings.getContextPath());
    }

    String location =  req.getParameter(StandardParameters.location);
    // The location is resolved against the web application folder, not against a kit zone folder.
    File file = Locations.toFile(this.webapp, location);

    UniversalPrinter out = res.getUniversalWriter();
    // The third argument is file.isFile(), so it is false both for folders and for paths that do
    // not exist.
    out.writeFile(file, 1, file.isFile(), EDITABLE);
    out.flush();
  }

  // Inner classes
  // ----------------------------------------------------------------------------------------------

  private static final UniversalPrinter.FileFields EDITABLE = new UniversalPrinter.FileFields() {
    @Override
    public void print(OutputPrinter out, File f, String relative) {
      // Default resources are always reported as read-only, whatever the file.
      out.field("editable", false);
    }
  };
}
