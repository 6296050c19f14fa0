package com.obvavik.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Track changes and keeps revisions on the resources of the template.
 *
 * <p/>Revisions are stored within a (probably hidden) ".history" folder in the template folder.
 *
 *
 */
public final class KitHistory {


  /**
   * The name of the folder holding the revisions
   */
  public static final String HISTORY_FOLDER = ".history";

  /**
   * The extension of each revision of a file
   */
  private static final String EXTENSION_PREFIX = ".r";

  /**
   * The template resources
   */
  private final KitResources resources;

  /**
   * Creates a new utility class for the history of resources.
   *
   * @param template The template
   * @param webapp   The web application folder.
   */
  public KitHistory(Kit template, File webapp) {
    // The KitResources is built from the given webapp instead of the context path.
    this.resources = new KitResources(template, webapp);
  }

  /**
   * Creates a new utility class for the history of resources.
   *
   * @param resources The template resources
   */
  public KitHistory(KitResources resources) {
    this.resources = Objects.requireNonNull(resources);
  }

  /**
   * Creates a new back up of the specified file in the .history folder of the template
   * provided its location.
   *
   * <p/>This method makes one file back up only but does not purge old versions.
   *
   * @param zone     The zone of the file to backup
   * @param location The original file
   *
   * @return <code>true</code> If the file was backed up; <code>false</code> otherwise (i.e. folder or nonexistent).
   *
   * @throws IOException Should an I/O error occur.
   */
  public boolean backup(KitZone zone, String location) throws IOException {
    File file = this.resources.get(zone, location);
    // Directories and missing files are not backed up.
    if (file != null && file.exists() && !file.isDirectory())
      return backup(file, zone, location);
    return false;
  }

  /**
   * Backup the file defined at the specified location.
   *
   * @param location The location in the template
   *
   * @return <code>true</code> If the file was backed up; <code>false</code> otherwise (i.e. folder or nonexistent).
   *
   * @throws IOException If an I/O error occurs
   */
  public boolean backup(String location) throws IOException {
    File file = this.resources.get(location);
    KitZone zone = this.resources.getZone(location);
    if (zone != null && file != null) {
      // The zone prefix is removed so that the history path mirrors the file's path inside the
      // zone.
      String rel = location.substring(zone.folder(this.resources.template()).length());
      return backup(file, zone, rel);
    }
    return false;
  }

  /**
   * Restore the specified file in the document folder to the specified revision.
   *
   * @param zone     The zone of the file to backup.
   * @param location The file.
   * @param revision The revision to use.
   *
   * @throws IOException Should an I/O error occur.
   */
  public void restore(KitZone zone, String location, int revision) throws IOException {
    File file = this.resources.get(zone, location);
    if (file == null) throw new IllegalArgumentException("Unable to get file at this location");
    String name = Locations.getFilename(location);
    File folder = getHistoryFolder(zone, location);
    // Revision files are named as the file name plus ".r" plus the number, for example "a.xml.r3".
    File backup = new File(folder, name + EXTENSION_PREFIX + revision);
    // The copy replaces the current file, and a missing revision throws NoSuchFileException.
    java.nio.file.Files.copy(backup.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public void clear(KitZone zone) throws IOException {
    File history = this.resources.get(zone, HISTORY_FOLDER);
    if (history != null) {
      // The whole ".history" folder of the zone is deleted, removing every revision of every file.
      Files.deleteFolder(history);
    }
  }

  /**
   * Returns the last revision number for the specified file in the document folder.
   *
   * <p>This method will return <code>-1</code> if there is no last revision available.
   *
   * @param zone     The zone of the file to backup.
   * @param location The file.
   *
   * @return the last revision root of the file; or -1 if there are none.
   */
  public int getLastRevision(KitZone zone, String location) {
    // For a location such as "/css/a.css", the history folder is ".history/css" under the zone
    // folder.
    File folder = getHistoryFolder(zone, location);
    String name = Locations.getFilename(location);
    return Revisions.last(folder, name);
  }

  /**
   * Returns a list of alla revisions for the specified file in the document folder.
   *
   * <p/>The files are sorted from oldest to newest.
   *
   * @param location The file.
   *
   * @return A list the revisions; or an empty list.
   */
  public List<File> getHistory(String location) {
    KitZone zone = this.resources.getZone(location);
    if (zone == null) return Collections.emptyList();
    String rel = location.substring(zone.folder(this.resources.template()).length());
    return getHistory(zone, rel);
  }

  /**
   * Returns a list of alla revisions for the specified file in the document folder.
   *
   * <p/>The files are sorted from oldest to newest.
   *
   * @param zone     The zone of the file to backup.
   * @param location The file.
   *
   * @return A list the revisions; or an empty list.
   */
  public List<File> getHistory(KitZone zone, String location) {
    File folder = getHistoryFolder(zone, location);
    String name = Locations.getFilename(location);
    return Revisions.files(folder, name);
  }

  /**
   * Backup the specified file.
   *
   * @param file The file to backup
   *
   * @return <code>true</code> If the file was backed up; <code>false</code> otherwise (i.e. folder or nonexistent).
   *
   * @throws IOException If an I/O error occurs.
   */
  private boolean backup(File file, KitZone zone, String location) throws IOException {
    if (file.exists() && !file.isDirectory()) {
      String name = Locations.getFilename(location);
      File folder = getHistoryFolder(zone, location);
      // Numbering starts at 0 when no revision exists because last returns -1. A gap is never
      // filled; numbering always continues after the highest number found.
      int r = Revisions.last(folder, name) + 1;
      File next = new File(folder, name + EXTENSION_PREFIX + r);
      Files.copy(file, next);
      return true;
    }
    return false;
  }

  private File getHistoryFolder(KitZone zone, String location) {
    File history = this.resources.get(zone, HISTORY_FOLDER);
    if (history == null) throw new IllegalArgumentException("Unable to get history folder at this location");
    String path = Locations.getFolder(location);
    // Files at the zone root keep their revisions directly in ".history".
    return path.length() > 0 ? new File(history, path) :  history;
  }

  // ---

  /**
   * Used to find all revisions for a particular file.
   */
  private static class Revisions implements FileFilter {

    /**
     * To keep ordered from older to newer
     */
    private static final Comparator<File> REVISION_COMPARATOR = (f1, f2) -> {
      // This adds 2 to skip the ".r" and parses the digits after it. It uses the last ".r", so
      // "a.r1.r2" gives 2. Only names accepted by the filter, and therefore numeric, reach this
      // comparator.
      int r1 = Integer.parseInt(f1.getName().substring(f1.getName().lastIndexOf(EXTENSION_PREFIX) + 2));
      int r2 = Integer.parseInt(f2.getName().substring(f2.getName().lastIndexOf(EXTENSION_PREFIX) + 2));
      // Subtraction is safe against overflow here because accept does not admit negative numbers
      // in practice; "-1" would parse but sort first.
      return r1 - r2;
    };

    private final String name;

    private int last = -1;

    public Revisions(String name) {
      this.name = name;
    }

    @Override
    public boolean accept(File f) {
      String filename = f.getName();
      boolean isRevision = false;
      if (filename.startsWith(this.name + EXTENSION_PREFIX)) {
        // This keeps only the suffix after "name.r"; a non-numeric suffix such as "a.xml.rx" is
        // rejected by the catch.
        String r = filename.substring(this.name.length() + 2);
        try {
        int i = Integer.parseInt(r);
        // The highest revision number is recorded as a side effect of listing, which is what last
        // reads.
        if (i > this.last) this.last = i;
          isRevision = true;
        } catch (NumberFormatException ex) {
          // don't bother
          isRevision = false;
        }
      }
      return isRevision;
    }

    public int last() {
      return this.last;
    }

    public static int last(File folder, String name) {
      Revisions revisions = new Revisions(name);
      // The listing result is discarded and only the filter side effect is used; for a missing
      // folder, listFiles returns null and last stays at -1.
      folder.listFiles(revisions);
      return revisions.last();
    }

    /**
     * Returns all the revisions in the folder holding history for this file.
     *
     * @param folder The folder holding revisions of this file
     * @param name   The name of the file without a revision
     *
     * @return the list of revisions from older to newest.
     */
    public static List<File> files(File folder, String name) {
      Revisions revisions = new Revisions(name);
      List<File> files = new ArrayList<>();
      if (folder.exists()) {
        File[] revs = folder.listFiles(revisions);
        if (revs != null)
          files.addAll(Arrays.asList(revs));
      }
      files.sort(REVISION_COMPARATOR);
      return files;
    }
  }

}
