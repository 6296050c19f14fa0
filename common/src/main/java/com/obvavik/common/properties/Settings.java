package com.obvavik.common.properties;

import com.obvavik.common.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General settings for the application.
 *
 * <p>Most parameters are obtained from configuration files.
 *
 * <p>These files are loaded when the context starts.
 *
 * <p>This class does not allow any type of inheritance.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /**
   * The current version of the index.
   */
  public static final Integer CURRENT_INDEX_VERSION = 91100;

  /**
   * Properties for each file.
   */
  private static final Map<SettingsFile, Properties> PROPERTIES_BY_FILE = Collections.synchronizedMap(new EnumMap<SettingsFile, Properties>(SettingsFile.class));

  /**
   * Comments for each file.
   */
  private static final Map<SettingsFile, String> COMMENTS_BY_FILE = Collections.synchronizedMap(new EnumMap<SettingsFile, String>(SettingsFile.class));

  /**
   * Path to this context.
   */
  private static @Nullable String contextPath = null;

  /**
   * Servlet Context
   */
  private static  @Nullable ServletContext servletContext = null;

  /**
   * Prevent instantiation.
   */
  private Settings() {}


  // Retrieve values
  // ----------------------------------------------------------------------------------------------

  /**
   * @param file    The file to get the property from.
   * @param name    The name of the property.
   *
   * @return the string value or <code>null</code> if not defined.
   */
  public static @Nullable String get(SettingsFile file, String name) {
    // MIME lookups are case-insensitive only because the key is lowercased here, so the mime
    // file's keys must be written in lowercase to be found.
    if (file == SettingsFile.MIME) {
      name = name.toLowerCase();
    }
    // TEMPLATE is never read from its own map; its values are read from GLOBAL, into which
    // mergeTemplateWithGlobalSettings folds them.
    if (file == SettingsFile.TEMPLATE)
      file = SettingsFile.GLOBAL;
    Properties props = PROPERTIES_BY_FILE.get(file);
    // No properties?
    if (props == null)
      return null;
    String value = props.getProperty(name);
    // Legacy names
    if (value == null && file == SettingsFile.GLOBAL) {
      // Lookup order for GLOBAL is the name, then its legacy alias, then the name in
      // GLOBAL_DEFAULT, then the alias there. An alias set in global therefore wins over the real
      // name set in globalDefault.
      value = getLegacyGlobalProperty(props, name);
    }
    // Global defaults
    if (value == null && file == SettingsFile.GLOBAL) {
      // The fallback to GLOBAL_DEFAULT runs only when GLOBAL itself is loaded; if GLOBAL was never
      // loaded the method has already returned null.
      props = PROPERTIES_BY_FILE.get(SettingsFile.GLOBAL_DEFAULT);
      if (props != null) {
        value = props.getProperty(name);
        if (value == null) {
          value = getLegacyGlobalProperty(props, name);
        }
      }
    }
    return value;
  }

  /**
   * @param file    The name of the file to get the property from, e.g. "global" or "mime".
   * @param name    The name of the property.
   *
   * @return the string value or <code>null</code> if not defined.
   */
  public static @Nullable String get(String file, String name) {
    SettingsFile f = find(file);
    return f != null ? get(f, name) : null;
  }

  /**
   * @param file    The name of the file to get the property from, e.g. "global" or "mime".
   * @param name    The name of the property.
   * @param def     The default if the property is not defined.
   *
   * @return the string value or the default if not defined.
   */
  public static String get(String file, String name, String def) {
    String value = get(file, name);
    return value != null ? value : def;
  }

  /**
   * The properties `groups` and `topics` are legacy names of each other, as are
   * `customFolder` and `globalTemplate`.
   *
   * <p>Methods in this class try to simulate this behaviour in order to facilitate upgrades.
   *
   * @param props the global settings file
   * @param name  the name of the property
   *
   * @return the value of the legacy property, or null
   */
  private static @Nullable String getLegacyGlobalProperty(Properties props, String name) {
    // The aliases are symmetric pairs, so either name of a pair finds a value stored under the
    // other.
    switch (name) {
      case "topics":  return props.getProperty("groups");
      case "groups":  return props.getProperty("topics");
      case "customFolder":  return props.getProperty("globalTemplate");
      case "globalTemplate":  return props.getProperty("customFolder");
      default: return null;
    }
  }

  /**
   * Returns this property.
   *
   * @param filename   The file to get the property from.
   * @param name    The name of the property.
   * @param def     The default if the property is not value is not defined.
   *
   * @return  The corresponding value.
   */
  public static String getString(SettingsFile filename, String name, String def) {
    String value = get(filename, name);
    if (value == null) {
      value = def;
    }
    return value;
  }

  /**
   * Returns this property as a boolean.
   *
   * <p>If the default is true, this returns true unless the property is set to 'false';
   * otherwise it returns true only if the property is set to 'true'.
   *
   * @param filename   The file to get the property from.
   * @param name    The name of the property.
   * @param def     The default if the property is not value is not defined.
   *
   * @return  The corresponding value.
   */
  public static boolean getBoolean(SettingsFile filename, String name, boolean def) {
    String value = get(filename, name);
    // Only the exact lowercase strings count. With def true, "False" or "no" still give true; with
    // def false, "TRUE" still gives false.
    if (def)
      return !"false".equals(value);
    else
      return "true".equals(value);
  }

  /**
   * Returns this property as a number.
   *
   * <p>This method will log an error when the value is not valid.
   *
   * @param file    The file to get the property from.
   * @param name    The name of the property.
   * @param def     The default if property not found or not valid.
   *
   * @return  The corresponding value as a number.
   */
  public static int getInt(SettingsFile file, String name, int def) {
    String value = get(file, name);
    // An empty value is treated like a missing one and returns the default without logging an
    // error.
    if (value != null && !value.isEmpty()) {
      try {
        // Underscores and a K, M or G suffix are accepted, so "64M" parses as 64000000. A value
        // above Integer.MAX_VALUE, for example "3G", fails to parse, is logged and falls back to
        // def.
        return Integer.parseInt(normalizeNumber(value));
      } catch (NumberFormatException ex) {
        LOGGER.error("Expected a number for property '{}' in '{}' but got {}", name, file, value);
      }
    }
    return def;
  }

  /**
   * Returns this property as a number.
   *
   * <p>This method will log an error when the value is not valid.
   *
   * @param file    The file to get the property from.
   * @param name    The name of the property.
   * @param def     The default if property not found or not valid.
   *
   * @return  The corresponding value as a number.
   */
  public static long getLong(SettingsFile file, String name, long def) {
    String value = get(file, name);
    if (value != null && !value.isEmpty()) {
      try {
        return Long.parseLong(normalizeNumber(value));
      } catch (NumberFormatException ex) {
        LOGGER.error("Expected a number for property '{}' in '{}' but got {}", name, file, value);
      }
    }
    return def;
  }

  /**
   * @param file The file to get the property from.
   *
   * @return the properties corresponding to this configuration file.
   */
  public static Properties getProperties(SettingsFile file) {
    // When the file is not loaded, a fresh empty Properties is returned that is not stored, so
    // changes made to it are lost.
    Properties p = PROPERTIES_BY_FILE.get(file);
    if (p == null)
      p = new Properties();
    return p;
  }

  // Context path & servlet context
  // -----------------------------------------------------------------------------------------------

  /**
   * @return the context path of this server instance as an absolute path, for example
   *         <code>/usr/local/share/webapps/ROOT/</code>.
   */
  public static String getContextPath() {
    String cp = contextPath;
    if (cp == null)
      throw new IllegalStateException("Context path has not been set.");
    return cp;
  }

  /**
   * @param path Set the context path of this server instance.
   */
  public static void setContextPath(String path) {
    contextPath = path;
  }

  /**
   * Returns the full document path.
   *
   * <p>Uses the `documentFolder` setting or, if undefined, a `documents` folder next to the context folder.
   *
   * @return the path to access the documents for this server instance.
   */
  public static String getDocumentPath() {
    String realPath = getContextPath();
    // Trim trailing File.separator
    if (realPath.endsWith(File.separator)) {
      // The trailing separator is removed so that lastIndexOf below finds the parent folder's
      // separator and not the last character.
      realPath = realPath.substring(0, realPath.length() - File.separator.length());
    }
    String documentFolder = GlobalSettings.get("documentFolder");
    if (documentFolder == null) {
      int i = realPath.lastIndexOf(File.separator);
      // For a context path of /a/webapps/ROOT this gives /a/webapps/documents. If the path
      // contains no separator, i is -1 and substring throws.
      documentFolder = realPath.substring(0, i)+File.separator+"documents";
    }
    return documentFolder;
  }

  /**
   * Returns the port to this server, as defined by the `webSitePort` setting.
   *
   * @return the port used by this server instance.
   */
  public static int getServerPort() {
    String port = GlobalSettings.get("webSitePort");
    if (port == null)
      throw new IllegalStateException("`webSitePort` is not defined");
    // A non-numeric webSitePort throws NumberFormatException. Unlike getInt, no default is used
    // and no underscores or suffixes are accepted.
    return Integer.parseInt(port);
  }

  /**
   * Returns the communication protocol for this server as string e.g. "http" or "https"
   *
   * @return the url scheme
   */
  public static String getServerScheme() {
    String scheme = GlobalSettings.get("webSiteScheme");
    if (scheme == null)
      throw new IllegalStateException("`webSiteScheme` is not defined");
    return scheme;
  }

  /**
   * Returns the host to this server instance.
   *
   * @return the host used by this server instance.
   */
  public static String getServerHost() {
    String host = GlobalSettings.get("webSiteAddress");
    if (host == null)
      throw new IllegalStateException("`webSiteAddress` is not defined");
    return host;
  }

  /**
   * Returns the document port to this server.
   *
   * @return the document port used by this server instance (setting documentPort, 80 if not set).
   */
  public static int getDocumentPort() {
    return Integer.parseInt(TemplateConstants.get("documentPort", "80"));
  }

  /**
   * Returns the communication protocol for the document services.
   *
   * @return the document scheme used by this server instance (setting documentScheme, "http" if not set).
   */
  public static String getDocumentScheme() {
    return TemplateConstants.get("documentScheme", "http");
  }

  /**
   * @return the servlet context.
   */
  public static ServletContext getServletContext() {
    ServletContext sc = servletContext;
    if (sc == null)
      throw new IllegalStateException("Servlet context has not been set.");
    return sc;
  }

  /**
   * Initialise the context path based on the servlet context
   * and load the settings if requested.
   *
   * @param context   The context to read.
   * @param loadDbSettings   <code>true</code> to load database settings;
   *                         <code>false</code> otherwise.
   */
  public static void init(ServletContext context, boolean loadDbSettings) {
    servletContext = context;
    // getRealPath returns null when the webapp is not expanded to a directory, for example when it
    // runs from an unpacked archive.
    String cp = context.getRealPath("/");
    if (cp == null)
      throw new IllegalStateException("The context path must resolve to a non-null value");
    // Make sure it ends with a File.separator
    if (!cp.endsWith(File.separator)) {
      // Every later path is built by appending "WEB-INF" directly to the context path, so the path
      // must end with a separator.
      cp += File.separator;
    }
    contextPath = cp;
    // Load the required files
    load(SettingsFile.GLOBAL_DEFAULT, cp);
    load(SettingsFile.GLOBAL, cp);
    // Keys still in a template.properties file are merged into the global settings
    mergeTemplateWithGlobalSettings();
    load(SettingsFile.MIME, cp);
    load(SettingsFile.INDEX, cp);
    if (loadDbSettings) {
      load(SettingsFile.DATABASE, cp);
      // The database password is loaded after database.properties and before jdo.properties.
      DatabaseSettings.loadPassword();
      load(SettingsFile.JDO, cp);
    }
    load(SettingsFile.PROJECT_DEFAULT, cp);
    // The defaults are chained: project defaults are copied into group defaults, and those are
    // copied into group.
    load(SettingsFile.GROUP_DEFAULT, cp, SettingsFile.PROJECT_DEFAULT);

    // Only fallback on default value if group.properties is missing
    File f = new File(contextPath, "WEB-INF/config/"+SettingsFile.GROUP.filename());
    if (f.exists())
      load(SettingsFile.GROUP, cp, SettingsFile.GROUP_DEFAULT);
    else
      PROPERTIES_BY_FILE.put(SettingsFile.GROUP, getProperties(SettingsFile.GROUP_DEFAULT));

    String globalTemplate = get(SettingsFile.GLOBAL, "globalTemplate");
    if (!Strings.isEmpty(globalTemplate)) {
      // loadOther returns an empty set when the template file is missing. It returns a partial set
      // when that file cannot be read, and throws nothing.
      Properties customProps = loadOther(SettingsFile.PROJECT, globalTemplate);
      // This needs to be done in group.properties and project.properties
      getProperties(SettingsFile.GROUP).putAll(customProps);
      // Template values overwrite matching keys already loaded from group and project defaults.
      getProperties(SettingsFile.PROJECT_DEFAULT).putAll(customProps);
    }
  }

  /**
   * @param file The file key.
   *
   * @return a enumeration over the keys of the specified file or <code>null</code> if the file was not found.
   */
  public static @Nullable Enumeration<Object> keys(SettingsFile file) {
    if (file == SettingsFile.TEMPLATE)
      file = SettingsFile.GLOBAL;
    Properties props = PROPERTIES_BY_FILE.get(file);
    if (props == null)
      return null;
    return props.keys();
  }

  /**
   * @param file The name of the file, e.g. "global".
   *
   * @return a enumeration over the keys of the specified file, empty if the file is not loaded.
   */
  public static Enumeration<Object> keys(String file) {
    SettingsFile f = find(file);
    Enumeration<Object> keys = f != null ? keys(f) : null;
    return keys != null ? keys : Collections.emptyEnumeration();
  }

  /**
   * @param file The file key.
   *
   * @return the set of all properties names - empty if the file was not found.
   */
  public static Set<String> keySet(SettingsFile file) {
    Properties props = PROPERTIES_BY_FILE.get(file);
    // The key strings are copied into a new set, so later changes to the settings are not
    // reflected in it.
    return props != null ? props.keySet().stream().map(Object::toString).collect(Collectors.toSet()) : Collections.emptySet();
  }

  /**
   * Check whether this file has been loaded in memory.
   *
   * @param file The file to check.
   *
   * @return <code>true</code> if the file is defined;
   *         <code>false</code> otherwise.
   */
  public static boolean isDefined(SettingsFile file) {
    return PROPERTIES_BY_FILE.containsKey(file);
  }

  /**
   * Load the properties for this configuration file.
   *
   * @param file        The file to load.
   * @param contextpath The context path from which this is run.
   */
  public static void load(SettingsFile file, String contextpath) {
    load(file, contextpath, (Properties)null);
  }

  /**
   * Load the properties for this configuration file.
   *
   * @param file        The name of the file to load, e.g. "jdo".
   * @param contextpath The context path from which this is run.
   */
  public static void load(String file, String contextpath) {
    load(toSettingsFile(file), contextpath);
  }

  /**
   * Load the properties for this configuration file.
   *
   * @param file        The file to load.
   * @param contextpath The context path from which this is run.
   * @param defaultFile The file with default settings or null.
   */
  public static void load(SettingsFile file, String contextpath, @Nullable SettingsFile defaultFile) {
    load(file, contextpath, defaultFile != null? getProperties(defaultFile) : null);
  }

  /**
   * Load the properties for this configuration file.
   *
   * @param file        The file to load.
   * @param contextpath The context path from which this is run.
   * @param defaultProps           The properties with default values or null if no such properties exist.
   */
  public static void load(SettingsFile file, String contextpath, @Nullable Properties defaultProps) {
    Properties props = new Properties();
    if (defaultProps != null) {
      // The defaults are copied in first, so any key read from the file overrides them.
      props.putAll(defaultProps);
    }
    StringBuilder comments = new StringBuilder();
    try {
      File f = new File(contextpath + "WEB-INF"+File.separator+configDirectory(file)+File.separator+file.filename());
      try (InputStream in = new FileInputStream(f)) {
        // When the file is missing or unreadable, the error is logged but the file is still
        // registered with only the defaults. isDefined then returns true.
        props.load(in);
      }
      // Read comments
      try (BufferedReader r = new BufferedReader(new FileReader(f))) {
        int lineNumber = 1;
        String separator = System.getProperty("line.separator", "\n");
        for (String line; (line = r.readLine()) != null;) {
          // The first two lines are skipped because save writes the header comment and a timestamp
          // line there. Skipping them stops those lines from piling up on each save.
          if (line.startsWith("#") && lineNumber > 2) {
            comments.append(line).append(separator);
          }
          lineNumber++;
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to read properties file", ex);
    }
    // Update
    PROPERTIES_BY_FILE.put(file, props);
    COMMENTS_BY_FILE.put(file, comments.toString());
  }

  private static String configDirectory(SettingsFile file) {
    // Only group, database, global and template sit in WEB-INF/config. All other files are read
    // from and saved to WEB-INF/sysconfig.
    return SettingsFile.GROUP != file && SettingsFile.DATABASE != file && SettingsFile.GLOBAL != file && SettingsFile.TEMPLATE != file? "sysconfig" : "config";
  }

  /**
   * Load the properties for this configuration file.
   *
   * @param file        The file to load.
   * @param template    The template to load.
   */
  private static Properties loadOther(SettingsFile file, String template) {
    Properties props = new Properties();
    try {
      // The template name comes from a setting, so the path is resolved through descendantFile to
      // keep it inside the context folder. If contextPath is null, new File throws
      // NullPointerException.
      File f = descendantFile(new File(contextPath),
              "WEB-INF" + File.separator + "config" + File.separator + "template" + File.separator + template + File.separator + "config" + File.separator
                      + file.filename());
      if (!f.exists() || !f.isFile()) {
        return props;
      }
      try (InputStream in = new FileInputStream(f)) {
        props.load(in);
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to read properties file", ex);
    }
    return props;
  }

  /**
   * Return a descendant of this File from a path.
   *
   * <p>The path should be relative.
   *
   * @param base base for the descendant File.
   * @param path Path to the File.
   *
   * @return A File which path is relative to the base folder.
   *
   * @throws IOException if the descendant File is outside the base File.
   */
  public static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    String basePath = base.getCanonicalPath();
    String descendantPath = descendant.getCanonicalPath();
    // A separator is appended before the prefix test so that /base2/x is not accepted as inside
    // /base.
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    // The base itself is accepted. Canonical paths resolve ".." segments and symbolic links before
    // the comparison.
    if (!descendantPath.equals(basePath) && !descendantPath.startsWith(basePrefix)) {
      LOGGER.error("Path results in a file outside base folder: {}", path);
      throw new IOException("Path results in a file outside base folder");
    }
    return descendant;
  }

  /**
   * Removes the specified file/property.
   *
   * @param file the file to remove a property from
   * @param name the name to remove.
   *
   */
  public static void remove(SettingsFile file, String name) {
    // Template settings are merged into and kept with the global settings
    if (file == SettingsFile.TEMPLATE)
      file = SettingsFile.GLOBAL;
    Properties props = PROPERTIES_BY_FILE.get(file);
    if (props != null) props.remove(name);
  }

  /**
   * Removes the specified property.
   *
   * @param file the name of the file to remove a property from, e.g. "database"
   * @param name the name to remove.
   */
  public static void remove(String file, String name) {
    remove(toSettingsFile(file), name);
  }

  /**
   * Removes all of the backup versions of the database settings from config folder.
   */
  public static void removeBackupDatabaseSettings() {
    File dir = new File(contextPath + "WEB-INF" + File.separator + "config" + File.separator);
    File[] files = dir.listFiles();
    if (files != null) {
      String dbPropName = SettingsFile.DATABASE.filename();
      for (File file : files) {
        // Files archived by save end with the file name and carry a date prefix, so every name
        // with that ending except the live file is deleted.
        if (file.getName().endsWith(dbPropName) && !file.getName().equals(dbPropName)
            && !file.delete())
          LOGGER.error("Unable to delete backup config file: {}", file.getName());
      }
    } else
      LOGGER.error("Unable to list files in config folder!");
  }

  /**
   * Merge template with global.properties files. Delete template.properties after merging
   * and rename customFolder to globalTemplate in global.properties if present
   */
  public static void mergeTemplateWithGlobalSettings() {
    String folder = Settings.contextPath + "WEB-INF" + File.separator + configDirectory(SettingsFile.TEMPLATE);
    File f = new File(folder + File.separator + SettingsFile.TEMPLATE.filename());
    if (!f.exists()) {
      File rf = new File(folder + File.separator + SettingsFile.TEMPLATE.filename() + ".rpmsave");
      if (rf.exists()) {
        // A leftover .rpmsave copy is restored so that it still gets merged. The result of the
        // rename is not checked.
        rf.renameTo(f);
      }
    }
    if (f.exists()) {
      // Merge the templates
      load(SettingsFile.TEMPLATE, contextPath, PROPERTIES_BY_FILE.get(SettingsFile.GLOBAL));
      PROPERTIES_BY_FILE.put(SettingsFile.GLOBAL, PROPERTIES_BY_FILE.get(SettingsFile.TEMPLATE));
      COMMENTS_BY_FILE.put(SettingsFile.GLOBAL, COMMENTS_BY_FILE.get(SettingsFile.GLOBAL) + "\n" + COMMENTS_BY_FILE.get(SettingsFile.TEMPLATE));
      // Rename "topics" to "groups"
      String topics = Settings.get(SettingsFile.GLOBAL, "topics");
      if (topics != null) set(SettingsFile.GLOBAL, "groups", topics);
      remove(SettingsFile.GLOBAL, "topics");

      // If customFolder is present rename it to globalTemplate
      String customFolder = Settings.get(SettingsFile.GLOBAL, "customFolder");
      if (!Strings.isEmpty(customFolder)) {
        set(SettingsFile.GLOBAL, "globalTemplate", customFolder);
        remove(SettingsFile.GLOBAL, "customFolder");
      }
      // Save global.properties
      save(SettingsFile.GLOBAL);
      // Delete template.properties
      if (!f.delete()) LOGGER.error("Unable to delete template.properties");

      // This needs to be done in group.properties and project.properties
      if (customFolder != null) {
        // This uses the same call as in init, so a merge at run time gives the same group and
        // project values as a restart.
        Properties customProps = loadOther(SettingsFile.PROJECT, customFolder);
        getProperties(SettingsFile.GROUP).putAll(customProps);
        getProperties(SettingsFile.PROJECT_DEFAULT).putAll(customProps);
      }
    }
  }

  /**
   * Set the given properties.
   *
   * @param filename The file to modify.
   * @param name  The property name.
   * @param value The property value.
   */
  public static void set(SettingsFile filename, String name, String value) {
    // Template settings are merged into and kept with the global settings
    if (filename == SettingsFile.TEMPLATE)
      filename = SettingsFile.GLOBAL;
    // Setting a value on a file that was never loaded creates its map, after which isDefined
    // returns true.
    Properties props = PROPERTIES_BY_FILE.computeIfAbsent(filename, key -> new Properties());
    props.setProperty(name, value);
  }

  /**
   * Set the given properties.
   *
   * @param file  The name of the file to modify, e.g. "global".
   * @param name  The property name.
   * @param value The property value.
   */
  public static void set(String file, String name, String value) {
    set(toSettingsFile(file), name, value);
  }

  /**
   * Save this file as a properties file.
   *
   * @param file The name of the file to save, e.g. "global".
   */
  public static void save(String file) {
    save(toSettingsFile(file));
  }

  /**
   * Save this file as a properties file.
   *
   * <p>An existing file is first archived under a date-stamped name.
   *
   * @param file The file to save
   */
  public static void save(SettingsFile file) {
    // Template settings are merged into and kept with the global settings
    if (file == SettingsFile.TEMPLATE)
      file = SettingsFile.GLOBAL;
    String basePath = getContextPath();
    basePath += "WEB-INF"+File.separator+configDirectory(file)+File.separator;

    String realPath = basePath + file.filename();
    File currentFile = new File(realPath);
    if (currentFile.exists()) {
      // Archive names are yyyyMMdd-name, then yyyyMMdd-1-name up to yyyyMMdd-98-name. When all of
      // them exist, the last candidate is deleted and then overwritten.
      DateFormat df = new SimpleDateFormat("yyyyMMdd");
      df.setTimeZone(TimeZone.getDefault());
      String timeStamp = df.format(new Date());
      String archFilename = timeStamp + "-" + file.filename();
      File f = null;
      int max = 100;
      for (int j = 1; j < max; j++) {
        f = new File(basePath + archFilename);
        if (!f.exists()) {
          break;
        } else {
          archFilename = timeStamp + "-" + j + "-" + file.filename();
        }
      }
      // Delete if necessary
      if (f.exists() && !f.delete()) {
        LOGGER.error("Failed to delete properties file {}", f.getAbsolutePath());
      }
      // Rename
      if (!currentFile.renameTo(f)) {
        LOGGER.error("Failed to delete properties file {}", realPath);
      }
    }
    Properties props = PROPERTIES_BY_FILE.get(file);
    String comments = COMMENTS_BY_FILE.get(file);
    if (props == null) {
      props = new Properties();
    }
    try (OutputStream out = new FileOutputStream(realPath)) {
      // store writes the header comment and then a date line. These are the two lines that load
      // skips when reading comments.
      props.store(out, "ObvaVik "+file.filenameNoExtension()+" settings");
      if (comments != null && !comments.isEmpty()) {
        // The comments are written in the platform default charset after the properties, so on
        // reload they are gathered as one block and lose their original positions.
        out.write(comments.getBytes());
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to save properties file", ex);
    }
  }

  public static @Nullable String getObvaVikVersion() {
    // The version is read from the manifest of the package that defines com.obvavik. When that
    // package is not defined, the result is "unknown"; it is null when the manifest has no
    // implementation version.
    Package p = Settings.class.getClassLoader().getDefinedPackage("com.obvavik");
    return p != null ? p.getImplementationVersion() : "unknown";
  }

  /**
   * @param name The name of a settings file without extension, e.g. "global".
   *
   * @return the corresponding settings file or <code>null</code>.
   */
  private static @Nullable SettingsFile find(String name) {
    for (SettingsFile file : SettingsFile.values()) {
      if (file.filenameNoExtension().equals(name)) return file;
    }
    return null;
  }

  private static SettingsFile toSettingsFile(String name) {
    SettingsFile file = find(name);
    if (file == null) throw new IllegalArgumentException("Unknown settings file: "+ name);
    return file;
  }

  /**
   * Replace `_` in the value and interpret
   * the K, M, G multipliers.
   */
  static String normalizeNumber(String value) {
    String normalised = value.replace("_", "");
    // Only uppercase suffixes are recognised and only one suffix is applied. "1.5K" becomes
    // "1.5000", which then fails integer parsing.
    if (normalised.endsWith("G"))
      normalised = normalised.substring(0, normalised.length() - 1)+"000000000";
    else if (normalised.endsWith("M"))
      normalised = normalised.substring(0, normalised.length() - 1)+"000000";
    else if (normalised.endsWith("K"))
      normalised = normalised.substring(0, normalised.length() - 1)+"000";
    return normalised;
  }

}
