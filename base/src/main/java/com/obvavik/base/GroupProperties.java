package com.obvavik.base;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The properties of groups and projects.
 *
 * <p>The properties of a group are the server-wide group properties (<code>group.properties</code>
 * with its defaults), overwritten by those set for its project, overwritten by those set for the
 * group itself. The properties set for a group are stored in
 * <code>WEB-INF/config/group/[name].properties</code>.
 */
public final class GroupProperties {

  /**
   * The properties set for each group (by name).
   */
  private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

  private GroupProperties() {
  }

  /**
   * @param db    The database
   * @param group The group (<code>null</code> for the server-wide properties)
   *
   * @return the effective properties of the group
   *
   * @throws IOException          If the properties of the group cannot be read
   * @throws QueryFailedException Declared for lookups in the database
   */
  public static Properties get(Database db, Group group) throws IOException, QueryFailedException {
    Properties properties = new Properties();
    Properties defaults = Settings.getProperties(SettingsFile.GROUP);
    for (String name : defaults.stringPropertyNames()) {
      properties.setProperty(name, defaults.getProperty(name));
    }
    if (group != null) {
      String project = toProjectName(group.getName());
      if (!project.equals(group.getName())) {
        properties.putAll(load(project));
      }
      properties.putAll(load(group.getName()));
    }
    return properties;
  }

  /**
   * @param db    The database
   * @param group The group
   *
   * @return a copy of the properties set for the group itself
   *
   * @throws IOException If the properties cannot be read
   */
  public static Properties getOverwritten(Database db, Group group) throws IOException {
    Properties copy = new Properties();
    copy.putAll(load(group.getName()));
    return copy;
  }

  /**
   * Replaces the properties set for the group itself.
   *
   * @param db         The database
   * @param group      The group
   * @param properties The properties set for the group
   *
   * @throws IOException If the properties cannot be stored
   */
  public static void set(Database db, Group group, Properties properties) throws IOException {
    File file = toFile(group.getName());
    file.getParentFile().mkdirs();
    Properties copy = new Properties();
    copy.putAll(properties);
    try (OutputStream out = new FileOutputStream(file)) {
      copy.store(out, "Properties of group " + group.getName());
    }
    CACHE.put(group.getName(), copy);
  }

  /**
   * Clears the cached properties so that they are read again from their files.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * Prints the effective properties of the group, sorted by name, each with whether it is set for
   * the group itself.
   *
   * @param group The group (<code>null</code> for the server-wide properties)
   * @param db    The database
   * @param out   The printer
   *
   * @throws IOException          If the properties cannot be read
   * @throws QueryFailedException Declared for lookups in the database
   */
  public static void print(Group group, Database db, OutputPrinter out) throws IOException, QueryFailedException {
    Properties properties = get(db, group);
    Properties own = group != null ? load(group.getName()) : new Properties();
    out.startObject("properties");
    if (group != null) out.field("group", group.getName());
    out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String name : new TreeSet<>(properties.stringPropertyNames())) {
      out.startObject("property");
      out.field("name", name);
      out.field("value", properties.getProperty(name));
      if (own.containsKey(name)) out.field("overwritten", true);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  private static Properties load(String name) throws IOException {
    Properties cached = CACHE.get(name);
    if (cached != null) return cached;
    Properties properties = new Properties();
    File file = toFile(name);
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
    }
    CACHE.put(name, properties);
    return properties;
  }

  private static File toFile(String name) {
    return new File(Settings.getContextPath(), "WEB-INF/config/group/" + name + ".properties");
  }

  /**
   * @return the name of the project of the group: the part of its name before the first "-"
   */
  private static String toProjectName(String name) {
    int dash = name.indexOf('-');
    return dash > 0 ? name.substring(0, dash) : name;
  }

}
