/*
 * Lists, for system administrators, the non-archived groups whose supportStandardFormat property
 * is "true", gathered by their owner directory, along with the owner's template and web files that
 * still have no counterpart under a psml folder. process first builds a map from owner name to its
 * groups, then writes one project object per key. For owners that exist as groups, outputFiles
 * walks the kit folders under the webapp path and reports each file still to migrate. The webapp
 * field is filled in process before outputFiles is called, and every file path is resolved against
 * it.
 */
package com.obvavik.group;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *  Return a list of the projects that currently use a non-PSML format.
 *
 */
@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class NonPSMLProjects implements Generator, SingleCheck {

  // Root folder of the web application, taken from the settings context path; null until process
  // runs once.
  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    // Resolved on the first request; later requests reuse the same File.
    if (webapp == null) {
      webapp = new File(Settings.getContextPath());
    }

    Collection<Group> groups = DatabaseQuery.getAllNonArchivedGroupsCol(db);
    Map<String, Collection<Group>> non_psml_groups = new HashMap<>();

    // A group is kept only when its properties hold the exact string "true" for
    // supportStandardFormat; a missing property or any other value skips it.
    for (Group g : groups) {
      Properties props = GroupProperties.get(db, g);
      if ("true".equals(props.get("supportStandardFormat"))) {
        String pname = g.getOwnerDirectory();
        // Groups with no owner directory are collected under the empty name, which then becomes a
        // project entry of its own.
        if (pname == null)
          pname = "";
        Collection<Group> grps = non_psml_groups.get(pname);
        // The list for an owner is created with its first group, so every key in the map has at
        // least one group.
        if (grps == null) {
          grps = new ArrayList<Group>();
          non_psml_groups.put(pname, grps);
        }
        grps.add(g);
      }
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("projects");
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);

    // Owners are written in HashMap iteration order, so the output is not sorted by name.
    for (String pname : non_psml_groups.keySet()) {

      out.startObject("project");
      out.field("name", pname);

      // The owner name is looked up as a group; when no group has that name, exists=false is
      // written and no file list is produced.
      Group project = DatabaseQuery.getGroupByName(db, pname);
      if (project == null) {
        out.field("exists", false);
      } else {
        Properties props = GroupProperties.get(db, project);
        // standard-support reports the owner group's own property, which can differ from that of
        // the groups listed under it.
        out.field("standard-support", "true".equals(props.get("supportStandardFormat")));
        outputFiles(pname, out);
      }

      out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Group g : non_psml_groups.get(pname)) {
        // A group whose name equals the owner directory is left out of the nested list, since the
        // enclosing entry already describes it.
        if (!pname.equals(g.getName())) {
          out.writeGroup(g, true, false, false);
        }
      }
      out.endCollection();

      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // <editor-fold defaultstate="collapsed" desc="Helper methods">

  private void outputFiles(String owner, UniversalPrinter out) {
    // Find all files to be migrated in the project
    Kit kit = KitFactory.getKit(owner);
    // Template-zone folder of the kit chosen for this owner; the next four checks resolve their
    // paths against it.
    File root = new File(webapp, KitResources.Zone.TEMPLATE.folder(kit));

    out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);

    String fpath, psml_path;

    // Publish configuration
    fpath = "Publish";
    psml_path = fpath + "/publish-config.xml";
    // Reported only when the old publishConfig.xml exists and publish-config.xml does not yet, so
    // projects that already have the new file are not listed.
    if (new File(root, fpath + "/publishConfig.xml").exists() && !new File(root, psml_path).exists()) {
      out.startObject("file");
      out.field("path", "template/" + owner + "/" + fpath + "/publishConfig.xml");
      out.field("psmlpath", "template/" + owner + "/" + psml_path);
      out.field("migration", "manual");
      out.endObject();
    }

    // Document Templates
    fpath = "format-standard/NewDocument";
    File f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        // Default files are skipped; the document type is the name minus the 15-character
        // DocTemplate.xsl suffix, e.g. reportDocTemplate.xsl gives report and the target
        // psml/report/document-template.psml.
        if (!filename.startsWith("default") && filename.endsWith("DocTemplate.xsl")) {
          String doc_type = filename.substring(0, filename.length() - 15);
          psml_path = "psml/" + doc_type + "/document-template.psml";
          if (!new File(root, psml_path).exists()) {
            out.startObject("file");
            out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "DocTemplate.xsl");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "automated");
            out.endObject();
          }
        }
      }
    }

    // Document editor
    fpath = "format-standard/Document";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default")) {
          // Each file matches at most one suffix branch; the cut lengths 17, 16 and 10 equal the
          // lengths of EditorConfig.json, SecTemplates.xml and Config.xml, so noteConfig.xml
          // yields note and the target psml/note/document-config.xml.
          if (filename.endsWith("EditorConfig.json")) {
            String doc_type = filename.substring(0, filename.length() - 17);
            psml_path = "psml/" + doc_type + "/editor-config.json";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "EditorConfig.json");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          } else if (filename.endsWith("SecTemplates.xml")) {
            String doc_type = filename.substring(0, filename.length() - 16);
            // Section templates share the document-template.psml target with the DocTemplate.xsl
            // files above, so one existing psml file suppresses both entries.
            psml_path = "psml/" + doc_type + "/document-template.psml";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "SecTemplates.xml");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          } else if (filename.endsWith("Config.xml")) {
            String doc_type = filename.substring(0, filename.length() - 10);
            psml_path = "psml/" + doc_type + "/document-config.xml";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "Config.xml");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          }
        }
      }
    }

    // Schematron validation
    fpath = "format-standard/Schemas";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        // Schemas map to psml/<type>/default.sch and are marked manual, unlike the automated
        // document files.
        if (!filename.startsWith("default") && filename.endsWith(".sch")) {
          String doc_type = filename.substring(0, filename.length() - 4);
          psml_path = "psml/" + doc_type + "/default.sch";
          if (!new File(root, psml_path).exists()) {
            out.startObject("file");
            out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + ".sch");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "manual");
            out.endObject();
          }
        }
      }
    }

    // Render CSS
    root = new File(webapp, KitResources.Zone.WEB.folder(kit));
    fpath = "css";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default") && filename.endsWith(".css")) {
          // The type is the CSS file name minus .css, e.g. print.css gives print and the target
          // psml/print/document.css.
          String doc_type = filename.substring(0, filename.length() - 4);
          psml_path = "psml/" + doc_type + "/document.css";
          if (!new File(root, psml_path).exists()) {
            out.startObject("file");
            out.field("path", "woconfig/" + owner + "/" + fpath + "/" + doc_type + ".css");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "manual");
            out.endObject();
          }
        }
      }
    }

    out.endCollection();
  }

  // </editor-fold>
}
