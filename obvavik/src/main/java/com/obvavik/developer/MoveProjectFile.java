/*
 * Moves a file or folder inside a kit's template or web resources to another location owned by the
 * same group. The permission check requires both the source and the target to belong to the
 * group's owner. `process` repeats those checks against real paths, applies the overwrite rules,
 * and renames on disk. It answers with a single XML `file` element, or `no-style-owner` when the
 * group has no owner directory. Moved files, but not folders, are also recorded through
 * `KitHistory`.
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
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A generator that moves a file to a new location.
 *
 */
@Requires(database=true, group=true, parameters= {"location", "to"})
public final class MoveProjectFile implements Generator, SingleCheck {

  // Resolved lazily on the first `process` call and shared by later calls; `volatile` lets other
  // threads see the assigned `File`, and racing first calls would only build equal paths.
  private volatile File webapp = null;

  // Admits a system administrator only when the source kit is non-default and owned by the group's
  // owner, and the target, with a slash appended, also resolves to a kit with that same owner.
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = group.getOwnerDirectory();

    // check the style is a style
    Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.location));
    if (kit != null &&
        !kit.isDefault() &&
         kit.owner().equals(owner)) {
     Kit toKit = KitFactory.forLocation(req.getParameter(StandardParameters.to) + "/");
     if (toKit != null && toKit.owner().equals(owner)) {
        return new AdminSystemCheck();
      }
     return new ForbiddenCheck();
    }

    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();

    if (this.webapp == null)
      this.webapp = new File(Settings.getContextPath());

    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    // check group has a style
    String owner = group.getOwnerDirectory();
    // A group without an owner directory gets only an empty `no-style-owner` element, and nothing
    // is moved.
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Kit kit = KitFactory.forLocation(location);
      KitResources kr = new KitResources(kit, this.webapp);


      File from = new File(this.webapp, location);
      String target = req.getParameter(StandardParameters.to);
      File to = new File(this.webapp, target);
      // The source must lie under the source kit's owner directory or its web directory; anywhere
      // else ends in the `forbidden` status.
      boolean isTemplate = Files.isDescendantOf(kr.getOwnerDirectory(), from);
      boolean isWebFile  = Files.isDescendantOf(kr.getWebDirectory(), from);

      // The target must remain within the resources of its kit
      boolean isValidTarget = false;
      // The target is valid only if its kit has the same owner and the target path is inside, or
      // equal to, that kit's owner or web directory.
      Kit toKit = KitFactory.forLocation(target + "/");
      if (toKit != null && toKit.owner().equals(owner)) {
        KitResources toResources = new KitResources(toKit, this.webapp);
        isValidTarget = isWithin(toResources.getOwnerDirectory(), to) || isWithin(toResources.getWebDirectory(), to);
      }

      xml.openElement("file");
      if (!kit.isDefault() && (isTemplate || isWebFile) && isValidTarget) {
        // Check that it exists
        if (from.exists()) {

          // A folder cannot replace a file, and it replaces an existing folder only when
          // `overwrite` is exactly `yes`.
          if (from.isDirectory()) {
            xml.attribute("type", "folder");
            // check the target
            if (to.exists()) {
              if (to.isFile()) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Cannot move a directory to a file");
              } else if (to.isDirectory()) {
                // must have the overwrite flag
                if (!"yes".equals(req.getParameter(StandardParameters.overwrite))) {
                  res.setError(GeneratorStatus.BAD_REQUEST, "Target directory already exists.");
                }
              }
            }
          } else {
            xml.attribute("type", "file");
            // check the target
            if (to.exists()) {
              // if it's a directory, we change the target
              if (to.isDirectory()) {
                // Moving a file onto an existing folder puts it inside that folder under its own
                // name; for example, `a/x.css` to `b` becomes `b/x.css`, and that path is then
                // checked again.
                to = new File(to, from.getName());
                if (to.exists() && to.isDirectory()) {
                  res.setError(GeneratorStatus.BAD_REQUEST, "Target file is a directory.");
                } else if (to.exists() && !"yes".equals(req.getParameter(StandardParameters.overwrite))) {
                  res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
                }
              } else if (!"yes".equals(req.getParameter(StandardParameters.overwrite))) {
                res.setError(GeneratorStatus.BAD_REQUEST, "Target file already exists.");
              }
            }
          }

          // OK we can proceed
          if (res.getStatus() != GeneratorStatus.BAD_REQUEST) {

            // `renameTo` reports failure only through its return value, so a false result is
            // turned into an error here.
            if (!from.renameTo(to)) {
              res.setError(GeneratorStatus.BAD_REQUEST, "Unable to move the file.");
            } else {

            // return information
            xml.attribute("name", to.getName());
            xml.attribute("path", "/"+Files.path(this.webapp, to));
            xml.attribute("status", "moved");
            xml.attribute("from", "/"+Files.path(this.webapp, from));
            xml.attribute("modified", ISO8601.DATETIME.format(to.lastModified()));

            // get content type
            if (to.isFile()) {
              String type = Medias.getMediaType(to);
              if (type != null) xml.attribute("media-type", type);
              xml.attribute("text", Boolean.toString(Medias.isText(type)));
              xml.attribute("length", Long.toString(to.length()));

              // Create back up
              KitHistory history = new KitHistory(kr);
              // The backup is recorded under the file's new path relative to the web application,
              // with a leading slash.
              history.backup("/"+Files.path(this.webapp, to));
            }
            }
          }

        } else {
          // File doesn't exist
          xml.attribute("status", "not-found");
          // A missing source sets the response status to `NOT_FOUND` as well as the `not-found`
          // attribute.
          res.setStatus(GeneratorStatus.NOT_FOUND);
        }
      } else {
        // File is in another style, forbidden
        xml.attribute("status", "forbidden");
      }

      xml.closeElement();

    } else {
      // Group has no style owner
      xml.emptyElement("no-style-owner");
    }

    // Send the output
    xml.flush();
    // The XML is built fully in memory and printed in one go after `flush`.
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
  }

  // Returns true when `f` lies below `dir`, or is `dir` itself by canonical path, so naming the
  // resource directory itself counts as inside it; canonicalisation can throw `IOException`.
  private static boolean isWithin(File dir, File f) throws IOException {
    return Files.isDescendantOf(dir, f) || dir.getCanonicalFile().equals(f.getCanonicalFile());
  }

}
