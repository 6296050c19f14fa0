/*
 * Lists the schema files that can validate documents for a group, or for one URI within it, as
 * XML. process asks Validators for the candidate directories, and collect folds each one into a
 * map from an {extension, document type} pair to file names. The map is then written out as one
 * schema element per pair and file name.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.utils.SchematronFileFilter;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A Generator to list all the schema files that can be validated for a given URI.
 *
 * <p>The result should look like this:
 * <pre>&lt;available-schemas&gt;
 *   &lt;schema name="example.sch" extension="psml"/&gt;
 * &lt;/available-schemas&gt;</pre>
 *
 *
 */
@Requires(database=true, group=true)
@PublicAPI
public final class AvailableSchemas implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    Group group = req.getGroup();
    // A request without a URI needs only the right to view the group.
    if (uri == null) {
      return new ViewGroupCheck(group);
    } else {
      return new ViewURICheck(group, uri);
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, IOException {
    Group group = req.getGroup();
    URI uri = req.getURI();
    String owner = group.getOwnerDirectory();

    // First list all the schema files in directories
    List<File> dirs = Validators.listSchemaDir(uri, owner);

    // Collate names and extensions
    Map<String[], Set<String>> names = new HashMap<>();
    for (File dir : dirs) {
      collect(dir, names);
    }

    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    // Every schema found is written out once, even when it is found in several directories.
    xml.openElement("available-schemas", true);

    // Write each schema file
    Set<String[]> keys = names.keySet();
    for (String[] key : keys) {
      Set<String> filenames = names.get(key);
      for (String name : filenames) {
        xml.openElement("schema");
        xml.attribute("name", name);
        xml.attribute("extension", key[0]);
        // key[1] is set only for folders under a psml directory, so other schemas get no
        // documenttype attribute.
        if (key[1] != null) {
          xml.attribute("documenttype", key[1]);
        }
        xml.closeElement();
      }
    }

    xml.closeElement();
    xml.flush();

    PrintWriter out = res.getPrinter();
    out.println(xml.toString());
    out.flush();
  }

  private static void collect(File directory, Map<String[], Set<String>> names) {
    // A directory that does not exist adds nothing to the map.
    if (directory.exists()) {
      File parent = directory.getParentFile();
      String ext = null;
      String type = null;
      // A folder inside psml names a document type: .../psml/references gives the key {psml,
      // references}, while .../xml gives {xml, null}.
      if ("psml".equals(parent.getName())) {
        ext = "psml";
        type = directory.getName();
      } else {
        ext = directory.getName();
      }
      String[] key = new String[] { ext, type };
      // Arrays used as HashMap keys compare by identity, so this scan swaps in an existing key
      // with the same contents. Without it, the same pair found in two directories would get two
      // map entries and be listed twice.
      for (String[] k : names.keySet()) {
        if (Arrays.equals(k, key)) key = k;
      }
      Set<String> filenames = names.get(key);
      File[] schemaFiles = directory.listFiles(SchematronFileFilter.getInstance());
      // listFiles returns null when the path cannot be listed, for example when it is not a
      // directory, and that case is raised as an IllegalArgumentException.
      if (schemaFiles == null) throw new IllegalArgumentException("Unable to list files for directory");
      for (File f : schemaFiles) {
        // The set is created only when a matching file is found, so a directory with no schema
        // files leaves no empty key behind.
        if (filenames == null) {
          filenames = new HashSet<>();
          names.put(key, filenames);
        }
        filenames.add(f.getName());
      }
    }
  }
}
