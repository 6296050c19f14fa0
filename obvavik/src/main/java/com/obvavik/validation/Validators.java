package com.obvavik.validation;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.FastKey;
import com.obvavik.common.util.KeyQuad;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.psml.PSML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility methods related to Schematron validation.
 */
public final class Validators {

  private Validators() {
  }

  /**
   * Build the opening of a schema with a sch:let.
   *
   * @return A sch:schema start tag followed by a sch:let with the variable containing system parameters.
   */
  public static String generatePSMLSchematronVariables() {
    // The result is only the opening of the schema element, with no closing tag. max-xrefs takes
    // the maxForwardXRefs setting, or 3000 when it is unset.
    return "<sch:schema xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\">"
        + "<sch:let name=\"max-xrefs\" value=\""
        + GlobalSettings.get("maxForwardXRefs", 3000)
        + "\" />";
  }

  /**
   * Search for the corresponding schema for a document.
   *
   * @param group    The group for determining the owner directory
   * @param uri      The document this schema will apply to
   * @param filename The name of the schema file
   * @return The schema file or <code>null</code>
   */
  public static File findSchema(Group group, URI uri, String filename) {
    String owner = group.getOwnerDirectory();
    String ext = PSML.getFileExtension(uri);
    String config = URIRule.getStyleConfig(uri);
    // PSML documents without a style config are searched under the "default" type. Other
    // extensions keep an empty config.
    if ("psml".equals(ext) && Strings.isEmpty(config)) {
      config = "default";
    }
    // For PSML the search order is /psml/<type>/, then /document/psml/, then /document/default/.
    // Other files are searched in /document/<ext>/, then /document/default/.
    return findSchema(new SchemaID(owner, ext, config, filename));
  }

  /**
   * Find a schema.
   *
   * @param group     The group for determining the owner directory
   * @param extension The document file extension
   * @param type      The PSML document type
   * @param filename  The name of the schema file
   * @return The schema file or <code>null</code>
   */
  public static File findSchema(Group group, String extension, String type, String filename) {
    String owner = group.getOwnerDirectory();
    return findSchema(new SchemaID(owner, extension, type, filename));
  }

  public static File findDefaultSchema(Group group, URI uri){
    File webapp = new File(Settings.getContextPath());
    // Schema directories are resolved under WEB-INF/template of the web application context path.
    File template = new File(webapp, "WEB-INF/template");
    String owner = group.getOwnerDirectory();
    String config = URIRule.getStyleConfig(uri);
    String ext = PSML.getFileExtension(uri);
    List<File> dirs = listSchemaDirs(template, owner, ext, config);
    // The first directory in priority order that contains default.sch wins. Unlike findSchema, an
    // empty config is not replaced by "default", so the PSML type folders are skipped.
    for (File dir : dirs) {
      File defaultSchema = new File(dir, "default.sch");
      if (defaultSchema.exists()) {
        return defaultSchema;
      }
    }
    return null;
  }

  /**
   * Returns a list of directories that may contain validation rules in order of priority.
   *
   * @param uri   The document
   * @param owner The group owner id
   * @return The list of directories that may contain validation rules in order of priority.
   *
   */
  public static List<File> listSchemaDir(URI uri, String owner) {
    File webapp = new File(Settings.getContextPath());
    File template = new File(webapp, "WEB-INF/template");
    String type = URIRule.getStyleConfig(uri);
    String ext = null;
    // Folders have no extension, so ext stays null and only type folders, or all folders, are
    // listed. A null uri also leaves ext null.
    if (uri != null && !"folder".equals(uri.getType())) {
      ext = PSML.getFileExtension(uri);
    }
    return listSchemaDirs(template, owner, ext, type);
  }

  // ----------------------------------------------------------------------------------------------

  public final static class SchemaID implements FastKey {

    /**
     * Four-part key made of owner directory, extension, type and file name. Hash and equality
     * delegate to KeyQuad.
     */
    private final KeyQuad<String, String, String, String> quad;

    public SchemaID(String ownerDir, String extension, String type, String filename) {
      quad = new KeyQuad<String, String, String, String>(ownerDir, extension, type, filename);
    }

    public String ownerDir() {
      return quad.first();
    }

    public String extension() {
      return quad.second();
    }

    public String type() {
      return quad.third();
    }

    public String name() {
      return quad.fourth();
    }

    @Override
    public int hashCode() {
      return quad.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this)
        return true;
      else if (o != null && o instanceof SchemaID) {
        // Differing hash codes reject quickly before the full comparison.
        if (o.hashCode() != hashCode())
          return false;
        return this.quad.equals(((SchemaID) o).quad);
      } else
        return false;
    }
  }

  // ----------------------------------------------------------------------------------------------

  /**
   * Search for the corresponding schema for a requested resource.
   *
   * @param key The identifier of the schema
   * @return The schema file or <code>null</code>
   */
  public static File findSchema(SchemaID key) {
    Kit kit = KitFactory.getKit(key.ownerDir());
    KitResources resources = new KitResources(kit, new File(Settings.getContextPath()));
    // Extension and name are passed through the RuleUtils replacement methods before being used in
    // resource paths.
    String extension = RuleUtils.replaceNonFolderChars(key.extension());
    String name = RuleUtils.replaceNonFilenameChars(key.name());
    // Start by looking for PSML types
    File found = null;
    if ("psml".equals(extension)) {
      String psmlDocumentType = RuleUtils.replaceNonFolderChars(key.type());
      // A null type skips the type-specific PSML folder.
      if (psmlDocumentType != null) {
        found = resources.findFile("/psml/" + psmlDocumentType + "/" + name);
        if (found != null)
          return found;
      }
      // If this finds nothing, the default document folder below is still tried.
      found = resources.findFile("/document/psml/" + name);
    }
    // Search for the given extension
    else
      found = resources.findFile("/document/" + extension + "/" + name);
    // Finally let's see if we can find a 'default' template
    if (found == null)
      found = resources.findFile("/document/default/" + name);
    return found;
  }

  /**
   * Returns a list of directories that may contain validation rules in order of priority.
   *
   * @param template  The base template directory
   * @param owner     The group owner id
   * @param extension The document file extension
   * @param type      the schema's document type, e.g. the psml document type
   * @return The list of directories that may contain validation rules in order of priority.
   *
   */
  private static List<File> listSchemaDirs(File template, String owner, String extension, String type) {

    // Clean some things
    extension = RuleUtils.replaceNonFolderChars(extension);
    // Both values are cleaned before being used as folder names.
    type = RuleUtils.replaceNonFolderChars(type);

    List<File> directories = new ArrayList<>();

    // The custom folder sits between the owner and "default" in priority. It is left out when it
    // is not configured.
    String custom = TemplateConstants.get("customFolder");

    // For owner o, custom c, type t and extension psml, the order is: o, c, default under /psml/t;
    // then o, c, default under /document/psml; then o, c, default under /document/default.
    boolean hasType = !Strings.isEmpty(type);
    boolean hasExtension = !Strings.isEmpty(extension);

    // Only look in PSML folders if a type is given
    if (hasType) {
      String folder = toPSMLFolder(type);
      if (owner != null)
        directories.add(new File(template, owner + folder));
      if (custom != null) {
        directories.add(new File(template, custom + folder));
      }
      directories.add(new File(template, "default" + folder));
    }

    // Only look in document folders if an extension is given
    if (hasExtension) {
      String folder = toDocumentFolder(extension);
      if (owner != null)
        directories.add(new File(template, owner + folder));
      if (custom != null) {
        directories.add(new File(template, custom + folder));
      }
      directories.add(new File(template, "default" + folder));
      // Finally the default document folder in order of priority
      String default_folder = toDocumentFolder("default");
      if (owner != null)
        directories.add(new File(template, owner + default_folder));
      if (custom != null) {
        directories.add(new File(template, custom + default_folder));
      }
      directories.add(new File(template, "default" + default_folder));
    }

    // If no extension or type is given, check in all folders
    if (!hasType && !hasExtension) {
      String folder = "/psml";
      if (owner != null)
        directories.addAll(listAllDirs(new File(template, owner + folder)));
      if (custom != null)
        directories.addAll(listAllDirs(new File(template, custom + folder)));
      directories.addAll(listAllDirs(new File(template, "default" + folder)));
      folder = "/document";
      if (owner != null)
        directories.addAll(listAllDirs(new File(template, owner + folder)));
      if (custom != null)
        directories.addAll(listAllDirs(new File(template, custom + folder)));
      directories.addAll(listAllDirs(new File(template, "default" + folder)));
    }

    // All done
    return directories;
  }

  /**
   * List all directories inside the given directory, if it exists.
   *
   * @param base The base directory
   *
   * @return the list of all directories contained in the directory base
   */
  private static List<File> listAllDirs(File base) {
    List<File> dirs = new ArrayList<>();
    // A missing base, or one that is not a directory, yields an empty list.
    if (!base.exists() || !base.isDirectory())
      return dirs;
    File[] files = base.listFiles();
    // The order within one base follows listFiles, which the platform does not sort.
    for (File file : files) {
      if (file.isDirectory())
        dirs.add(file);
    }
    return dirs;
  }

  /**
   * @param type The PSML document type
   * @return The folder for templates using for the specified psml type
   */
  private static String toPSMLFolder(String type) {
    return "/psml/" + type;
  }

  /**
   * @param extension The document file extension
   * @return The folder for templates using for the specified file extension (or name of the folder)
   */
  private static String toDocumentFolder(String extension) {
    return "/document/" + extension;
  }

}
