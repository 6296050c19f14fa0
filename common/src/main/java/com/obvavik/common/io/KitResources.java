package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A utility class to provide support to fetch files from the editing template.
 *
 */
public final class KitResources {


  /**
   * Declares the template zone of a file.
   */
  public enum Zone implements KitZone {

    /**
     * The template folder:
     * "/WEB-INF/config/template/{template}/" ("/WEB-INF/template/default" for the default template)
     */
    TEMPLATE {
      @Override
      public String folder() {
        return "/WEB-INF/config/template";
      }

      @Override
      public String folder(Kit template) {
        // The default template lives outside the config folder, for example
        // "/WEB-INF/template/default", whereas "x" maps to "/WEB-INF/config/template/x".
        return template.isDefault() ? "/WEB-INF/template/"+ template.id() : "/WEB-INF/config/template/"+ template.id();
      }
    },

    /**
     * The template folder:
     * "/woconfig/{template}/" ("/weborganic" for the default template)
     *
     */
    WEB {
      @Override
      public String folder() {
        return "/woconfig";
      }

      @Override
      public String folder(Kit template) {
        // For example, "x" maps to "/woconfig/x" and the default template maps to "/weborganic".
        return template.isDefault() ? "/weborganic" : "/woconfig/"+ template.id();
      }
    };
  }

  /**
   * The prefix of the folders holding the format specific resources.
   */
  private static final String FORMAT_PREFIX = "format-";
  private static final String PSML_FORMAT_FOLDER = "psml";

  /**
   * A filter to fetch visible directories that match valid names
   */
  private static final FileFilter NAME_FILTER = f -> f.isDirectory() && !f.isHidden() && Kit.isValidName(f.getName());

  /**
   * The template
   */
  private final Kit template;

  /**
   * The Web application
   */
  private final File webapp;

  /**
   * THe valid editor zones
   */
  private final KitZone[] zones;

  /**
   * Provides access to the files of the specified template.
   *
   * @param template The name of a template
   */
  public KitResources(String template) {
    // Null, empty and "default" all resolve to the shared DEFAULT instance.
    this.template = Kit.isDefault(template) ? Kit.DEFAULT : new Kit(template);
    this.webapp = new File(Settings.getContextPath());
    this.zones = Zone.values();
  }

  /**
   * Provides access to the files of the specified template.
   *
   * @param template The template
   */
  public KitResources(Kit template) {
    this.template = Objects.requireNonNull(template);
    this.webapp = new File(Settings.getContextPath());
    this.zones = Zone.values();
  }

  /**
   * Provides access to the files of the specified template.
   *
   * @param template The template
   * @param webapp   The folder representing the web application
   */
  public KitResources(Kit template, File webapp) {
    this.template = Objects.requireNonNull(template);
    this.webapp = Objects.requireNonNull(webapp);
    this.zones = Zone.values();
  }

  /**
   *
   * @return The template
   */
  public Kit template() {
    return this.template;
  }

  /**
   * Returns the web application folder.
   * @return The web application folder.
   */
  public File getWebApp() {
    return this.webapp;
  }

  /**
   * Gets the folder for this template.
   *
   * @param zone The zone to query.
   *
   * @return The folder.
   */
  public File get(KitZone zone) {
    return new File(this.webapp, zone.folder(this.template));
  }

  /**
   * Resolves the file for this template based on its template zone.
   *
   * @param location A template location.
   *
   * @return The corresponding file or <code>null</code> if the location is not a template resource.
   */
  @Nullable
  public File get(String location) {
    Zone zone = getZone(this.template, location);
    // The location is resolved against the webapp root, not the zone folder, so it must include
    // the zone prefix.
    return zone != null ? new File(this.webapp, location) : null;
  }

  /**
   * Resolves the file for this template
   */
  @Nullable
  public File get(KitZone zone, String location) {
    return Locations.toFile(get(zone), location);
  }

  /**
   * Find a file matching the specified location within the template and its ancestors.
   *
   * <p>If the template location is not valid no file will be returned.</p>
   *
   * @param location The location of the file.
   *
   * @return The file found at the first location where it exists or <code>null</code>.
   */
  @Nullable
  public File find(String location) {
    Zone zone = getZone(this.template, location);
    if (zone == null) return null;
    // This strips the zone prefix, so "/woconfig/x/a/b.css" becomes "/a/b.css". The prefix must be
    // followed by a separator, so a location such as "/woconfig/xy" does not match "/woconfig/x".
    String relative = location.substring(zone.folder(this.template).length());
    return find(zone, relative);
  }

  /**
   * Says whether this file at the specified location overrides the one defined in
   * the default template.
   *
   * <p>If the template location is not valid <code>false</code> is returned.</p>
   *
   * @param location The location of the file.
   *
   * @return <code>true</code> if the file overrides the default one; <code>false</code> otherwise.
   */
  public boolean overridesDefault(String location) {
    Zone zone = getZone(this.template, location);
    if (zone == null) return false;
    String relative = location.substring(zone.folder(this.template).length());
    return overridesDefault(zone, relative);
  }
  /**
   * Find a file matching the specified location within the template and its ancestors.
   *
   * @param zone     The zone of the file.
   * @param location The location within the zone of the file.
   *
   * @return The file found at the first location where it exists or <code>null</code>.
   */
  @Nullable
  public File find(KitZone zone, String location) {
    // The first existing file along the chain wins, so the template's own files shadow those of
    // the global and default templates.
    List<Kit> templates = KitFactory.getChain(this.template);
    for (Kit t : templates) {
      File f = get(t, zone, this.webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Says whether this file at the specified location overrides the one defined in
   * the default template.
   *
   * @param zone     The zone of the file.
   * @param location The location within the zone of the file.
   *
   * @return <code>true</code> if the file overrides the default one; <code>false</code> otherwise.
   */
  public boolean overridesDefault(KitZone zone, String location) {
    File own = get(zone, location);
    if (own == null || !own.exists()) return false;
    List<Kit> templates = KitFactory.getChain(this.template);
    for (Kit t : templates) {
      // Only the files of the default template in the chain are overridden.
      if (t.isDefault()) {
        File f = get(t, zone, this.webapp, location);
        if (f != null && f.exists()) return true;
      }
    }
    return false;
  }
  /**
   * Returns <code>true</code> if a file at the specified location exists
   *
   * @param location The location to query
   *
   * @return <code>true</code> if the location exists, <code>false</code> otherwise.
   */
  public boolean exists(String location) {
    // The location is taken relative to the webapp root, not to a template zone.
    File f = Locations.toFile(this.webapp, location);
    return f != null && f.exists();
  }

  /**
   * Resolve the template for a specific resource.
   *
   * @param location The location of the resource
   *
   * @return the template or <code>null</code>
   */
  @Nullable
  public static Kit forLocation(@Nullable String location) {
    if (location == null) return null;
    // Unlike KitFactory.forLocation, the default web folder (weborganic) is not matched.
    Pattern[] patterns = new Pattern[] {
        Pattern.compile("/?WEB-INF/config/template/([^/]+)/.*"),
        Pattern.compile("/?WEB-INF/template/([^/]+)/.*"),
        Pattern.compile("/?woconfig/([^/]+)/.*")
    };
    for (Pattern p : patterns) {
      Kit template = forLocation(location, p);
      if (template != null) return template;
    }
    return null;
  }

  /**
   * Returns the zone for the specified location.
   *
   * @param location A template location
   *
   * @return The zone or <code>null</code> if it is not valid.
   */
  @Nullable
  public KitZone getZone(String location) {
    for (KitZone z : this.zones) {
      // The zones are checked in declaration order, TEMPLATE then WEB, and the first zone whose
      // folder is a path prefix is returned.
      String folder = z.folder(this.template);
      if (location.equals(folder) || location.startsWith(folder + "/")) return z;
    }
    return null;
  }

  // -- Convenience methods for the "template" zone -----------------------------------------------

  /**
   * Gets the "template" folder for this template.
   *
   * @return The "template" folder for this template.
   */
  public File getOwnerDirectory() {
    return get(Zone.TEMPLATE);
  }

  /**
   * Resolves the file for this template
   */
  @Nullable
  public File getFile(String location) {
    return get(Zone.TEMPLATE, location);
  }

  /**
   * Find a file matching the specified location within the template and its ancestors.
   *
   * @param location The location of the file.
   *
   * @return The file found at the first location where it exists or <code>null</code>.
   */
  @Nullable
  public File findFile(String location) {
    List<Kit> templates = KitFactory.getChain(this.template);
    for (Kit t : templates) {
      // Only the TEMPLATE zone is searched, following the same chain order as find.
      File f = getFile(t, this.webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  // -- Convenience methods for the "web" zone ----------------------------------------------------

  /**
   * Gets the "web" folder for this template.
   *
   * @return The "web" folder for this template.
   */
  public File getWebDirectory() {
    return get(Zone.WEB);
  }

  // -- Static methods ----------------------------------------------------------------------------

  /**
   * Returns the zone for the specified location.
   *
   * @param template The template
   * @param location  A template location
   *
   * @return The zone or <code>null</code> if it is not valid.
   */
  @Nullable
  public static Zone getZone(Kit template, String location) {
    // This tests the zone folder as a path prefix over all Zone values,
    // independent of the instance's zones.
    for (Zone zone : Zone.values()) {
      String folder = zone.folder(template);
      if (location.equals(folder) || location.startsWith(folder + "/")) return zone;
    }
    return null;
  }

  /**
   * Gets the file at the specified location in the folder of this template.
   *
   * @param template The template to query.
   * @param zone     The zone to query.
   * @param webapp   The web application folder.
   * @param location The location within the zone.
   *
   * @return The file or <code>null</code> if the location is invalid.
   */
  @Nullable
  public static File get(Kit template, KitZone zone, File webapp, String location) {
    return Locations.toFile(getDirectory(template, zone, webapp), location);
  }

  /**
   * Find a file matching the specified location within the template and its ancestors.
   *
   * @param template The template
   * @param zone     The zone of the file.
   * @param webapp   The web application folder.
   * @param location The location within the zone of the file.
   *
   * @return The file found at the first location where it exists or <code>null</code>.
   */
  @Nullable
  public static File find(Kit template, KitZone zone, File webapp, String location) {
    List<Kit> templates = KitFactory.getChain(template);
    for (Kit t : templates) {
      File f = get(t, zone, webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Gets the folder for this template.
   *
   * @param template The template to query.
   * @param zone     The zone to query.
   * @param webapp   The web application folder.
   *
   * @return The folder.
   */
  public static File getDirectory(Kit template, KitZone zone, File webapp) {
    return new File(webapp, zone.folder(template));
  }

  // -- Convenience methods for the "web" zone ----------------------------------------------------

  /**
   * Gets the "web" folder for this template.
   *
   * @param template The template
   * @param webapp The web application folder.
   *
   * @return The "web" folder for this template.
   */
  public static File getWebDirectory(Kit template, File webapp) {
    return getDirectory(template, Zone.WEB, webapp);
  }

  // -- Convenience methods for the "template" zone -----------------------------------------------

  /**
   * Gets the "template" folder for this template.
   *
   * @param template The template
   * @param webapp   The web application folder.
   *
   * @return The "template" folder for this template.
   */
  public static File getOwnerDirectory(Kit template, File webapp) {
    return getDirectory(template, Zone.TEMPLATE, webapp);
  }

  /**
   * Returns the file rooted in "template" zone with the specified location.</p>
   *
   * This method may return <code>null</code> if the location has an invalid
   * location.
   *
   * <p>Call this method if you do not care whether the file exists or not.
   *
   * @param template The template
   * @param webapp   The web application folder.
   * @param location The location
   *
   * @return The file declared at that location.
   */
  @Nullable
  public static File getFile(Kit template, File webapp, String location) {
    return Locations.toFile(getOwnerDirectory(template, webapp), location);
  }

  /**
   * Returns the format-specific file rooted in the "template" zone with the specified location.</p>
   *
   * @param template The template
   * @param webapp   The web application folder.
   * @param location The location
   * @param format   The format
   *
   * @return The file declared at that location. Could be <code>null</code> if the location is invalid.
   */
  @Nullable
  public static File getFile(Kit template, File webapp, String location, @Nullable String format) {
    if (format != null) {
      // The "psml" format maps to the "psml" folder, while any other format maps to "format-" plus
      // the format name, such as "format-pdf".
      if (isPSML(format)) return Locations.toFile(getOwnerDirectory(template, webapp), PSML_FORMAT_FOLDER + File.separator + location);
      return Locations.toFile(getOwnerDirectory(template, webapp), FORMAT_PREFIX + format + File.separator + location);
    }
    // Without a format, the file is resolved in the owner folder through Locations.toFile, so this
    // branch returns null for an invalid location.
    return Locations.toFile(getOwnerDirectory(template, webapp), location);
  }

  /**
   * Find a file matching the specified location within the template and its ancestors.
   *
   * @param template The template
   * @param webapp   The web application folder.
   * @param location The location within the zone of the file.
   *
   * @return The file found at the first location where it exists or <code>null</code>.
   */
  @Nullable
  public static File findFile(Kit template, File webapp, String location) {
    List<Kit> templates = KitFactory.getChain(template);
    for (Kit t : templates) {
      File f = getFile(t, webapp, location);
      if (f != null && f.exists()) return f;
    }
    return null;
  }

  /**
   * Finds in the template folder all the sub-folder which name matches a valid
   * template name pattern.
   *
   * @param webapp The web application
   *
   * @return A list of templates as string matching the directories.
   */
  static Set<String> available(File webapp) {
    Set<String> templates = new HashSet<>();
    // The folder is listed from the shared config folder, so the default template under
    // "/WEB-INF/template" is not included.
    File templateFolder = new File(webapp, Zone.TEMPLATE.folder());
    File[] folders = templateFolder.listFiles(NAME_FILTER);
    // listFiles returns null when the folder is missing or unreadable, which gives an empty set.
    if (folders != null) {
      for (File f : folders) {
        templates.add(f.getName());
      }
    }
    return templates;
  }

  /**
   * Finds the perspectives of the specified owner: the folders named "{owner}.{perspective}"
   * next to the "template" folder of the owner.
   *
   * @param owner  The name of the owner of the kits
   * @param webapp The web application
   *
   * @return The names of the perspectives other than the standard one.
   */
  public static Set<String> getPerspectives(String owner, File webapp) {
    Set<String> perspectives = new TreeSet<>();
    Kit kit = KitFactory.getKit(owner);
    if (kit == null) return perspectives;
    String prefix = kit.owner() + ".";
    File[] folders = getOwnerDirectory(kit, webapp).getParentFile().listFiles(f -> f.isDirectory() && f.getName().startsWith(prefix));
    if (folders != null) {
      for (File f : folders) {
        String perspective = f.getName().substring(prefix.length());
        if (Kit.isValidName(perspective)) perspectives.add(perspective);
      }
    }
    return perspectives;
  }

  // ------------------------------------------------------------------------------------------

  @Nullable
  private static Kit forLocation(String location, Pattern p) {
    Matcher m = p.matcher(location);
    if (m.matches()) {
      if (m.groupCount() == 0) return Kit.DEFAULT;
      String template = m.group(1);
      return new Kit(template);
    }
    return null;
  }

  private static boolean isPSML(String format) {
    return PSML_FORMAT_FOLDER.equals(format);
  }
}
