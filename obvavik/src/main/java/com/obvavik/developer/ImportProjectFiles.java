/*
 * Unpacks an uploaded content pack into the web application folder, or only lists the files an
 * unpack would touch when `check-only` is set. `getPermissionCheck` runs first and admits only
 * system administrators, and only for a pack whose kit is not the default one and belongs to the
 * group's owner directory. `process` then resolves the same `pack` location against the context
 * path. It rejects files that `KitPacker` does not recognise, and writes one `import` object
 * describing the pack and the outcome.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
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
import com.obvavik.common.io.KitPacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A generator to unpack a content-pack.
 *
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ImportProjectFiles implements Generator, SingleCheck {

  // Grants `AdminSystemCheck` only when the request has a group, the `pack` location resolves to a
  // kit, that kit is not the default kit, and its owner equals the group's owner directory; every
  // other case is forbidden.
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = group.getOwnerDirectory();

    // check the style is a style
    Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.pack));
    // The null test comes first so that `isDefault` and `owner` are never called on a location
    // that matched no kit.
    if (kit != null &&
        !kit.isDefault() &&
         kit.owner().equals(owner)) {
      return new AdminSystemCheck();
    }

    return new ForbiddenCheck();
  }


  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get the context path
    File webapp = new File(Settings.getContextPath());

    // Get the pack
    String location = req.getParameter(StandardParameters.pack);
    Kit kit = KitFactory.forLocation(location);
    // The pack location is taken relative to the web application root, so `packs/x.zip` becomes
    // `<context>/packs/x.zip`.
    File pack = new File(webapp, location);

    // Validation happens before the universal writer is opened, so a bad pack yields only the
    // error and no partial `import` object.
    boolean isValid = KitPacker.isKitPack(pack);
    if (!isValid) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid pack.");
      return;
    }

    // Start the response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("import");
    out.field("project", kit.owner());
    out.field("perspective", kit.perspective());
    out.field("datetime", ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME));
    out.field("file", pack.getName());

    try {
      KitPacker packer = new KitPacker(webapp);
      // `check-only` defaults to false: when it is set, only `checkUnpack` runs and its files are
      // listed, and nothing is extracted.
      if (req.getParameter("check-only", false)) {
        List<File> files = packer.checkUnpack(kit, pack).getFiles();
        out.field("check", true);
        out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
        for (File f : files) {
          out.writeFile(f, 0, false);
        }
        out.endCollection();
      } else {
        packer.unpack(kit, pack);
      }
    } finally {
      // Closing the object in `finally` means the started `import` object is ended even when
      // unpacking throws, before the exception leaves the method.
      out.endObject();
    }
    out.flush();
  }

}
