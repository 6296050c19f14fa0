/*
 * Creates a folder, or creates or replaces a file, at a location inside a kit owned by the
 * request's group. The permission check confines the location to a zone directory of a non-default
 * kit with that owner. It lets project configurers, not only administrators, edit a fixed set of
 * configuration file names. `process` takes the content from the `content` parameter or the
 * request body, validates text with `PSMLConfigValidator`, and writes it. It then backs the file
 * up through `KitHistory` and reports the result as one XML `file` element.
 */
package com.obvavik.developer;

import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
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
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.psml.PSMLConfigValidator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

/**
 * A generator that can be used to create, modify or replace a file in a project.
 *
 */
@Requires(database=true, group=true, parameters={"location"})
public final class PutProjectFile implements Generator, SingleCheck {

  // Set on the first `process` call and reused; `volatile` publishes the assigned `File` to other
  // request threads.
  private volatile File webapp = null;

  // Forbidden unless the kit is non-default, is owned by the group's owner, and the location falls
  // in a zone under that zone's directory. Allowed names go to `ConfigureProjectCheck`, anything
  // else to `AdminSystemCheck`.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = group.getOwnerDirectory();

    // check the style is a style
    String location = req.getParameter(StandardParameters.location);
    Kit kit = KitFactory.forLocation(location);
    if (kit != null &&
        !kit.isDefault() &&
         kit.owner().equals(owner)) {
      KitResources kr = new KitResources(kit, new File(Settings.getContextPath()));
      File f = new File(kr.getWebApp(), location);
      KitZone zone = KitResources.getZone(kit, location);
      try {
        // An unknown zone, or a path that falls outside the zone's directory once resolved, is
        // forbidden; an I/O failure while checking is logged and also forbidden.
        if (zone == null || !Files.isDescendantOf(kr.get(zone), f)) return new ForbiddenCheck();
      } catch(IOException ex) {
        LoggerFactory.getLogger(PutProjectFile.class).error("Failed to compute permissions", ex);
        return new ForbiddenCheck();
      }
      if (managerCanEdit(location))
        return new ConfigureProjectCheck(group);
      return new AdminSystemCheck();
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
    if (owner != null) {
      String location = req.getParameter(StandardParameters.location);
      Kit kit = KitFactory.forLocation(location);
      KitResources kr = new KitResources(kit, this.webapp);
      File f = new File(kr.getWebApp(), location);
      String type = req.getParameter(StandardParameters.type);
      // If no type provided, infer it
      boolean isFolder = type != null? "folder".equals(type) : FilenameUtils.getExtension(location).length() == 0;

      KitZone zone = KitResources.getZone(kit, location);
      boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite));
      String content = req.getParameter(StandardParameters.content);

      boolean exists = f.exists();
      boolean created = false;
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      // is an existing file
      if (exists && !overwrite) {
        res.setError(GeneratorStatus.BAD_REQUEST, "File already exist");

      } else if (exists && isFolder) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Folder already exist");

      } else if (isFolder) {
        xml.attribute("type", "folder");
        created = f.mkdirs();
        if (created) xml.attribute("status", "created");

      } else {
        xml.attribute("type", "file");
        String media = Medias.getMediaType(f);
        byte[] data = new byte[0];

        // No content parameter: read the request body according to the media type
        if (content == null) {
          if (Medias.isText(media)) {
            content = req.getContent();
          } else {
            data = req.getData();
          }
        }
        if (media != null) xml.attribute("media-type", media);

        // Validate text content
        List<String> errors = null;
        // Only text content is validated; binary data goes straight to disk.
        if (content != null) {
          errors = validateContent(location, content);
        }
        if (errors != null && !errors.isEmpty()) {
          StringBuilder allErrors = new StringBuilder();
          for (String error : errors) {
            allErrors.append(error).append('\n');
          }
          res.setError(GeneratorStatus.BAD_REQUEST, allErrors.toString());
          // Returning here skips the XML output, so the response carries only the joined error
          // messages, one per line.
          return;
        }

        // For a new file the missing parent folders are created first, so `createNewFile` can
        // succeed on a deep path.
        if (!exists) {
          File dir = f.getParentFile();
          if (!dir.exists()) FileUtils.forceMkdir(dir);
          created = f.createNewFile();
          if (created) {
            xml.attribute("status", "created");
            res.setStatus(GeneratorStatus.CREATED);
          } else
            res.setError(GeneratorStatus.SERVER_ERROR, "Unable to create resource");
        } else
          xml.attribute("status", "modified");

        // Text content
        if (content != null) {
          FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
          xml.writeText(content);

        // Binary content
        } else {
          FileUtils.writeByteArrayToFile(f, data);
        }

        // Backup file
        KitHistory history = new KitHistory(kr);
        // The backup path is relative to the zone directory, with a leading slash, and is filed
        // under that zone.
        history.backup(zone, "/"+Files.path(kr.get(zone), f));
      }

      xml.closeElement();

    } else {
      // Group has no style owner
      xml.emptyElement("no-style-owner");
    }
    // Send the output
    xml.flush();
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
  }

  // Returns the validator's error list, or the `URIException` message as a single-item list; an
  // empty or null list means the content passed.
  private List<String> validateContent(String location, String content) {
    PSMLConfigValidator validator = new PSMLConfigValidator();
    try {
      validator.validateConfigFile(location, content);
      return validator.getErrors();
    } catch (URIException ex) {
      return Collections.singletonList(ex.getMessage());
    }
  }

  // Splits at the last slash and compares names in lower case. Example: `x/Member/Roles.xml` gives
  // folder `x/member` and file `roles.xml`, so it matches the member rule (`&&` binds tighter than
  // `||`). A location with no slash returns false.
  private boolean managerCanEdit(String location) {
    int i = location.lastIndexOf('/');
    if (i == -1) return false;
    String filename = location.substring(i+1).toLowerCase();
    String folder = location.substring(0, i).toLowerCase();
    return "document-template.psml".equals(filename)
        || "document-config.xml".equals(filename)
        || "publish-config.xml".equals(filename)
        || "xref-config.xml".equals(filename)
        || "publication-config.xml".equals(filename)
        || "editor-config.xml".equals(filename)
        || "document.css".equals(filename)
        || "media-template.psml".equals(filename)
        || filename.endsWith(".sch")
        || folder.endsWith("/member") && filename.endsWith(".xml");
  }
}
