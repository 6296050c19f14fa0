package com.obvavik.common.io;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for locations: paths using '/' as separator, relative to a folder.
 */
public final class Locations {

  private Locations() {
  }

  /**
   * Returns the file at the specified location within the base folder.
   *
   * @param base     The base folder
   * @param location The location relative to the base folder
   *
   * @return the file or <code>null</code> if the location points outside the base folder.
   */
  public static @Nullable File toFile(File base, String location) {
    File file = new File(base, location);
    java.nio.file.Path b = base.toPath().toAbsolutePath().normalize();
    java.nio.file.Path p = file.toPath().toAbsolutePath().normalize();
    return p.startsWith(b) ? file : null;
  }

  /**
   * @param location A location, e.g. "/css/a.css"
   *
   * @return the part after the last '/', e.g. "a.css"
   */
  public static String getFilename(String location) {
    return location.substring(location.lastIndexOf('/') + 1);
  }

  /**
   * @param location A location, e.g. "/css/a.css"
   *
   * @return the part before the last '/', e.g. "/css", or an empty string if there is none.
   */
  public static String getFolder(String location) {
    int slash = location.lastIndexOf('/');
    return slash > 0 ? location.substring(0, slash) : "";
  }
}
