package com.obvavik.developer.config;

import com.obvavik.common.io.Kit;

import java.io.File;
import java.util.List;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A named group of config files; load fills files(), which toXML then writes out.
 */
public interface Bundle extends XMLWritable {

  /**
   * @return The name of this bundle
   */
  String name();

  /**
   * @return The list of files in this bundle.
   */
  List<File> files();

  /**
   * Load the list of associated config files from the context.
   *
   * @param kit     the kit to load from
   * @param webapp  the webapp context directory
   */
  void load(Kit kit, File webapp);

}
