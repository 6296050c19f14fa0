package com.obvavik.common.io;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, unpack and inspect files used to pass or install specific template settings for editing.
 *
 */
public final class KitPacker {

  /**
   * To log messages
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(KitPacker.class);

  /**
   * The groups capture the template name, a folder name that gets lowercased, and the rest of the
   * path.
   */
  private static final Pattern TEMPLATE_FILE_PATH = Pattern.compile("WEB-INF\\/template\\/([^\\/]+)\\/([^\\/]+)\\/(.+)");

  private static final Pattern DOCUMENT_STYLE_PATH = Pattern.compile("woconfig\\/([^\\/]+)\\/psml\\/([^\\/]+)\\/(.+)");

  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern.compile("woconfig\\/([^\\/]+)\\/organization\\/(.+)");

  /**
   * Location for all template files
   */
  private static final String TEMPLATE_FOLDER = "WEB-INF/config/template/";

  /**
   * The maximum number of entries in a ZIP file.
   */
  private static final int MAX_ENTRIES = 1000;

  /**
   * The maximum size in bytes for uncompressed data.
   */
  private static final long MAX_UNCOMPRESSED_SIZE = 100000000;

  /**
   * The maximum ratio allowed for uncompressed data / compressed data.
   */
  private static final long MAX_RATIO = 100;

  /**
   * Filter all hidden files and folders
   */
  private static final FileFilter FILTER = f -> {
    // Filter out files in "/member" folder when they have numeric name!
    File parent = f.getParentFile();
    // This assumes each file has a grandparent; files under a folder named "member" whose parent's
    // name is numeric, for example "member/123/x", are excluded.
    if ("member".equals(parent.getParentFile().getName())) {
      try {
        Long.parseLong(parent.getName());
        return false;
      } catch (NumberFormatException ex) {
        // all good, proceed with the rest of checks
      }
    }

    // we never want files or folders starting with . because they represent unwanted OS specific files
    return !f.getName().startsWith(".") && f.canRead() && !f.isHidden();
  };

  /**
   * The web application root folder
   */
  private final File webapp;

  // ---

  public KitPacker(File webapp) {
    this.webapp = webapp;
  }

  // ---

  /**
   * Creates a zip file containing all the resources for the specified template.
   *
   * @param kit  The template to pack
   * @param pack The pack to be generated with the resources
   *
   * @throws IOException Should an I/O error occur whilst packing the resources.
   */
  public void pack(Kit kit, File pack, String username) throws IOException {
    if (kit.isDefault()) throw new IllegalArgumentException("Cannot pack default template");
    // The canonical folder is used so that Files.path gives entry names relative to it.
    File template = KitResources.getOwnerDirectory(kit, this.webapp).getCanonicalFile();
    // find the files
    List<File> files = new ArrayList<>();
    collect(template, files);
    // only create pack if some files were found!
    if (!files.isEmpty()) {
      try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
        zip.setMethod(ZipOutputStream.DEFLATED);
        // add all the files one by one
        for (File f : files) {
          String location = Files.path(template, f);
          ZipEntry entry = new ZipEntry(location);
          zip.putNextEntry(entry);
          Files.copy(f, zip);
        }
        // The comment must start with "{ \"obvavik\":" so that checkUnpack can recognise the
        // pack.
        zip.setComment(getComment(kit, username));
        zip.finish();
      }
      LOGGER.info("Packed {} files for {}", files.size(), kit);
    }
  }

  /**
   * Unpack all the resources from this pack.
   *
   * <p/>This method does not clear the existing resources.
   *
   * @param template    The name of the template to install the zip file.
   * @param pack The pack to unpack
   *
   * @throws IOException Should an I/O error occur whilst unpacking the pack.
   */
  public void unpack(Kit template, File pack) throws IOException {
    if (template.isDefault()) throw new IllegalArgumentException("Cannot unpack in default template");
    int count = 0;
    // The compressed size used for the ratio is the size of the whole archive.
    long compressedSize = pack.length();
    long uncompressedSize = 0;
    try (ZipFile zip = new ZipFile(pack)) {
      // Filter out any pack that has too many entries.
      if (zip.size() > MAX_ENTRIES) throw new IOException("ZIP file contain too many entries");
      // inspect entries
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = entry.getName();
        // sum the sizes
        long size = entry.getSize();
        // getSize returns -1 when the size is unknown, and such entries add nothing. The totals
        // are checked before each entry is written, so a limit is reached partway through leaves
        // the earlier entries already extracted.
        if (size != -1) uncompressedSize += size;
        // For example, a 1,000-byte pack is rejected once its declared sizes exceed 100,000 bytes
        // in total, since the ratio would pass 100.
        checkRatio(compressedSize, uncompressedSize);
        // Skip files in the __MACOSX & META-INF folder.
        if (entryName.startsWith("__MACOSX") || entryName.startsWith("META-INF")) continue;
        // Legacy entries outside the recognised layouts map to null and are skipped.
        String path = toPath(entry, template.id());
        if (path == null) continue;
        String folder = Locations.getFolder(path);
        String name = Locations.getFilename(path);

        // Skip hidden files
        if (name.indexOf('.') == 0) continue;

        // Unzip
        File dir = Files.descendantFile(this.webapp, folder);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        File file = Files.descendantFile(dir, name);
        if (entry.isDirectory()) {
          file.mkdir();
        } else {
          try (InputStream in = zip.getInputStream(entry)) {
            java.nio.file.Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
          // backup for revisions
          KitHistory history = new KitHistory(template, this.webapp);
          history.backup("/"+ Files.path(this.webapp, file));
          // increase count of unzipped files
          count++;
        }
      }
    }
    LOGGER.info("Unpacked {} files into {}", count, template);
  }

  @Nullable
  private String toPath(ZipEntry entry, String template) {
    // Legacy packages use a {KIT} placeholder folder which is mapped to the new structure
    boolean isLegacy = entry.getName().contains("/{KIT}/") ;
    if (isLegacy) {
      // For example, "WEB-INF/template/{KIT}/Properties/a" with template "x" becomes
      // "WEB-INF/config/template/x/properties/a".
      return adjustPathForNewStructure(entry.getName().replace("/{KIT}/", "/"+ template +"/"));
    }
    // Entries in non-legacy packs are taken relative to the template folder.
    return TEMPLATE_FOLDER + template +"/"+ entry.getName();
  }

  @Nullable
  private String adjustPathForNewStructure(String path) {
    // some special cases for new structure
    Matcher templateMatcher = TEMPLATE_FILE_PATH.matcher(path);
    Matcher documentMatcher = DOCUMENT_STYLE_PATH.matcher(path);
    Matcher organizationMatcher = ORGANIZATION_STYLE_PATH.matcher(path);
    // match files from template, held for example at WEB-INF/template/kit/properties to WEB-INF/config/template/kit/properties
    if (templateMatcher.matches()) {
      path = TEMPLATE_FOLDER + templateMatcher.group(1) +"/"+ templateMatcher.group(2).toLowerCase() +"/"+templateMatcher.group(3);
    // match documents, held for example at woconfig/kit/psml to WEB-INF/config/template/kit/psml
    } else if (documentMatcher.matches()) {
      path = TEMPLATE_FOLDER + documentMatcher.group(1) +"/psml/"+ documentMatcher.group(2) +"/style/"+documentMatcher.group(3);
    } else if (organizationMatcher.matches()) {
      // For example, "woconfig/x/organization/a.css" becomes
      // "WEB-INF/config/template/x/organization/style/a.css".
      path = TEMPLATE_FOLDER + organizationMatcher.group(1) +"/organization/style/"+ organizationMatcher.group(2);
    } else {
      path = null;
    }
    return path;
  }

  /**
   * This runs the same size and ratio checks as unpack but writes nothing; it only reports the
   * target files and whether the pack looks like a ObvaVik pack.
   */
  public PackCheck checkUnpack(Kit template, File pack) throws IOException {
    if (template.isDefault()) throw new IllegalArgumentException("Cannot check unpack in default kit");
    PackCheck check = new PackCheck();
    long compressedSize = pack.length();
    long uncompressedSize = 0;
    try (ZipFile zip = new ZipFile(pack)) {
      // Filter out any pack that has too many entries.
      if (zip.size() > MAX_ENTRIES) throw new ZipException("ZIP file contain too many entries");
      // Packs created by ObvaVik carry a JSON comment
      String comment = zip.getComment();
      if (comment != null && comment.startsWith("{ \"obvavik\":")) {
        check.isObvavik = true;
      }
      // inspect entries
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        // Legacy ObvaVik packs use a {KIT} placeholder folder
        ZipEntry entry = entries.nextElement();
        if (entry.getName().startsWith("WEB-INF/template/{KIT}/")) {
          check.isObvavik = true;
        }
        // sum the sizes
        long size = entry.getSize();
        if (size != -1) uncompressedSize += size;
        checkRatio(compressedSize, uncompressedSize);
        // Unlike in unpack, directories are skipped before the path is mapped.
        if (entry.isDirectory()) continue;
        // Skip files in the __MACOSX & META-INF folder.
        if (entry.getName().startsWith("META-INF") || entry.getName().startsWith("__MACOSX")) continue;
        String name = Locations.getFilename(entry.getName());
        // Skip hidden files
        if (name.indexOf('.') == 0) continue;
        String path = toPath(entry, template.id());
        if (path == null) continue;
        check.files.add(new File(this.webapp, path));
      }
    }
    return check;
  }

  /**
   * Returns <code>true</code> if the specified file is likely to be a template pack.
   *
   * @param pack The pack to check.
   *
   * @return <code>true</code> if the specified file is a readable ZIP file with an acceptable
   *         number of entries; <code>false</code> otherwise.
   */
  public static boolean isKitPack(File pack) {
    try (ZipFile zip = new ZipFile(pack)) {
      zip.getComment();
      // A file is treated as a pack if it opens as a ZIP and has at most 1000 entries; its content
      // is not inspected.
      return zip.size() <= MAX_ENTRIES;
    } catch (IOException ex) {
      LOGGER.warn("Invalid pack '"+ pack.getName() +"'", ex);
      return false;
    }
  }

  /**
   * Makes sure that the ratio is not above the max.
   *
   * @param compressedSize The compressed content size.
   * @param uncompressedSize The uncompressed content size.
   *
   * @throws ZipException If the ratio is above the max.
   */
  private void checkRatio(long compressedSize, long uncompressedSize) throws ZipException {
    // Filter out any pack that has too many bytes uncompressed.
    if (uncompressedSize > MAX_UNCOMPRESSED_SIZE)
      throw new ZipException("Uncompressed data exceeds maximum size allowed");
    // Filter out any pack that has too large an uncompress/compressed ratio.
    if (uncompressedSize / compressedSize > MAX_RATIO)
      throw new ZipException("Uncompressed data exceeds maximum ratio allowed");
  }


  /**
   * Returns the comment for a ZIP file.
   *
   * @param template The kit.
   *
   * @return A JSON object that looks like:
   *
   *         <pre>{ "obvavik": "5.3.0.1",
   *                "user": "example-user",
   *                "template": "master",
   *                "created": "2016-09-08T14:24:38Z"}</pre>
   */
  private static String getComment(Kit template, String username) {
    // The user name and template are inserted without escaping. Kit names cannot contain
    // quotes because of the name pattern.
    return "{ \"obvavik\": \"" + Settings.getObvaVikVersion() + "\", " +
        "\"user\": \"" + username + "\", " +
        "\"template\": \"" + template.id() + "\", " +
        "\"created\": \"" + ISO8601.now() + "\" }";
  }

  // helpers for zip pack
  // ----------------------------------------------------------------

  /**
   * Collect all visible leafs under the specified folder.
   *
   * @param file    A Java File representing a folder or leaf
   * @param results A list to hold the results
   */
  private static void collect(File file, List<File> results) {
    if (file.isDirectory()) {
      File[] files = file.listFiles(FILTER);
      if (files != null) {
        // Recursion follows the FILTER, so hidden folders are pruned together with everything
        // beneath them.
        for (File f : files)
          collect(f, results);
      }
    } else if (file.isFile()) {
      results.add(file);
    }
  }

  // --

  public static class PackCheck {

    private boolean isObvavik = false;

    /**
     * The list is returned directly to callers and is not copied.
     */
    private final List<File> files = new ArrayList<>();

    public boolean isObvavik() {
      return this.isObvavik;
    }

    public List<File> getFiles() {
      return this.files;
    }
  }

}
