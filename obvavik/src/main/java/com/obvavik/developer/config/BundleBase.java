package com.obvavik.developer.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the bundle name and its file list; files() returns the live list, so callers see later add
 * calls.
 */
abstract class BundleBase implements Bundle {

  /**
   * The bundle name.
   */
  private final String _name;

  /**
   * The list of resources for this bundle.
   */
  private final List<File> _files;

  protected BundleBase(String name) {
    this._name = name;
    this._files = new ArrayList<>();
  }

  @Override
  public final String name() {
    return this._name;
  }

  /**
   * @return the list of files in the bundle.
   */
  @Override
  public List<File> files() {
    return this._files;
  }

  /**
   * Add an associated file to this bundle.
   *
   * @param file     a file associated to the bundle
   * @param editable whether the file is editable or not
   */
  public final void add(File file, boolean editable) {
    // Files keep insertion order, which is the order subclasses write them out; duplicates are not
    // filtered.
    this._files.add(file);
  }

}
