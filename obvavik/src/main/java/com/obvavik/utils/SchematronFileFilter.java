package com.obvavik.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * A filter to find schematron file.
 *
 */
public final class SchematronFileFilter implements FileFilter {

  /**
   * The instance.
   */
  private static final SchematronFileFilter SINGLETON = new SchematronFileFilter();

  /**
   * Cannot be instantiated.
   */
  private SchematronFileFilter() {}

  @Override
  public boolean accept(File f) {
    // Accepts readable, non-hidden entries that are not directories and whose name ends with
    // ".sch". The check is case-sensitive, so ".SCH" is rejected.
    return !f.isDirectory() && !f.isHidden() && f.getName().endsWith(".sch") && f.canRead();
  }

  /**
   * @return the instance
   */
  public static SchematronFileFilter getInstance() {
    return SINGLETON;
  }

}
