package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Utility methods for files and folders.
 */
public final class Files {

  private Files() {
  }

  /**
   * Returns the path of a file relative to a folder using '/' as separator.
   *
   * <p>The file does not need to exist.
   *
   * @param base The base folder
   * @param file A file within the base folder
   *
   * @return the path, e.g. "css/a.css" (an empty string for the folder itself)
   *
   * @throws IOException if the file is not within the base folder or a path cannot be resolved.
   */
  public static String path(File base, File file) throws IOException {
    Path b = base.getCanonicalFile().toPath();
    Path f = file.getCanonicalFile().toPath();
    if (!f.startsWith(b)) throw new IOException("File is not within base folder");
    return b.relativize(f).toString().replace(File.separatorChar, '/');
  }

  /**
   * Returns a descendant of the folder from a relative path.
   *
   * @param base The base folder
   * @param path The path of the descendant
   *
   * @return the file
   *
   * @throws IOException if the path results in a file outside the base folder.
   */
  public static File descendantFile(File base, String path) throws IOException {
    File descendant = new File(base, path);
    if (!descendant.getCanonicalFile().equals(base.getCanonicalFile()) && !isDescendantOf(base, descendant))
      throw new IOException("Path results in a file outside base folder");
    return descendant;
  }

  /**
   * @param folder The folder
   * @param file   The file
   *
   * @return <code>true</code> if the file is inside the folder (not the folder itself).
   *
   * @throws IOException If the canonical paths cannot be resolved.
   */
  public static boolean isDescendantOf(File folder, File file) throws IOException {
    Path f = file.getCanonicalFile().toPath();
    Path d = folder.getCanonicalFile().toPath();
    return !f.equals(d) && f.startsWith(d);
  }

  /**
   * Copies the content of the file to the output stream (which is left open).
   *
   * @param file The file to copy
   * @param out  The output stream
   *
   * @throws IOException If an I/O error occurs
   */
  public static void copy(File file, OutputStream out) throws IOException {
    java.nio.file.Files.copy(file.toPath(), out);
  }

  /**
   * Copies the file to the target, creating its folder if needed and replacing an existing target.
   *
   * @param from The file to copy
   * @param to   The target file
   *
   * @throws IOException If an I/O error occurs
   */
  public static void copy(File from, File to) throws IOException {
    File folder = to.getParentFile();
    if (folder != null && !folder.exists() && !folder.mkdirs())
      throw new IOException("Unable to create folder "+ folder.getName());
    java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes the folder and everything in it.
   *
   * @param folder The folder to delete
   *
   * @throws IOException If the folder cannot be deleted
   */
  public static void deleteFolder(File folder) throws IOException {
    FileUtils.deleteDirectory(folder);
  }

  /**
   * @param folder The folder
   *
   * @return the files and folders in the folder sorted by name.
   */
  public static Collection<File> children(File folder) {
    File[] files = folder.listFiles();
    if (files == null) return Collections.emptyList();
    Arrays.sort(files);
    return Arrays.asList(files);
  }

  /**
   * @param folder The folder
   *
   * @return the folders in the folder sorted by name.
   */
  public static Collection<File> childrenFolders(File folder) {
    List<File> folders = new ArrayList<>();
    for (File f : children(folder)) {
      if (f.isDirectory()) folders.add(f);
    }
    return folders;
  }

  /**
   * @param folder The folder
   *
   * @return the number of files (not folders) in the folder.
   */
  public static int countChildrenFiles(File folder) {
    int count = 0;
    for (File f : children(folder)) {
      if (f.isFile()) count++;
    }
    return count;
  }

  /**
   * @param folder The folder
   *
   * @return the number of files (not folders) in the folder and its sub-folders.
   */
  public static int countDescendantsFiles(File folder) {
    return descendants(folder, true).size();
  }

  /**
   * @param folder    The folder
   * @param filesOnly <code>true</code> to leave out the sub-folders themselves
   *
   * @return the files (and folders unless filesOnly) in the folder and its sub-folders.
   */
  public static Collection<? extends File> descendants(File folder, boolean filesOnly) {
    List<File> descendants = new ArrayList<>();
    for (File f : children(folder)) {
      if (f.isDirectory()) {
        if (!filesOnly) descendants.add(f);
        descendants.addAll(descendants(f, filesOnly));
      } else {
        descendants.add(f);
      }
    }
    return descendants;
  }
}
