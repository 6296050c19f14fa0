/*
 * Lists the stored revisions of one kit file as XML or JSON. It applies the same permission rule
 * as the single-file generator: a location in the default kit or in the group's own kit, plus
 * permission to configure the group. The process method resolves the kit again from the location
 * and asks KitHistory for the revisions of that location. It writes each revision as a file entry
 * inside a "history" object, or writes an empty "no-style-owner" object when the group has no
 * owner directory.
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
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Gets the revision history of a file from the current group.
 *
 */
@Requires(database=true, group=true, parameters= { "location" })
@Output(types= { OutputType.XML, OutputType.JSON })
public final class GetProjectFileHistory implements Generator, SingleCheck {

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
    // Default resources can pass the permission check without an owner directory, so this guard
    // stays in place.
    if (owner != null) {
      String location =  req.getParameter(StandardParameters.location);
      // The permission check forbids locations that resolve to no kit, so the kit passed to
      // KitHistory comes from the same lookup that was already accepted.
      Kit kit = KitFactory.forLocation(location);
      KitHistory history = new KitHistory(kit, webapp);
      // The history is keyed by the location string as given in the request.
      List<File> files = history.getHistory(location);
      out.startObject("history");
      out.startCollection("history", OutputPrinter.CollectionOption.JSON_ONLY);
      for (File f : files) {
        // Revisions are written with 0 and false as the remaining arguments and no extra fields,
        // unlike the current file, which is written with 1, file.isFile() and an editable field.
        out.writeFile(f, 0, false);
      }
      out.endCollection();
      // The object is closed even when the list is empty, so an empty history still yields a
      // well-formed response.
      out.endObject();
    } else {
      out.startObject("no-style-owner");
      out.endObject();
    }
    out.flush();
  }

}
