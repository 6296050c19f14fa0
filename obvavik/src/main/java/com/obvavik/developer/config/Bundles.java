/*
 * Maps a bundle type string ("page", "block", "dialog", "document", "psml-document" or
 * "publication") to the matching Bundle class. It can build a bundle by name, find one from a
 * resource location, or list the names a kit holds. Unknown types give null from getInstance and
 * an empty list from list, so callers can pass request parameters straight in.
 */
package com.obvavik.developer.config;

import com.obvavik.common.io.Kit;

import java.io.File;
import java.util.Collections;
import java.util.List;

final class Bundles {

  private Bundles() {
  }

  static Bundle getInstance(String type, String name) {
    // Names are spliced into paths such as "/document/"+name+'/', so a name like "../x" or "a/b"
    // is refused here before any bundle is built.
    if (!isSingleSegment(name)) return null;
    if ("page".equals(type)) return new UIComponentBundle(name, "page");
    else if ("block".equals(type)) return new UIComponentBundle(name, "block");
    else if ("dialog".equals(type)) return new UIComponentBundle(name, "dialog");
    else if ("document".equals(type)) return new DocConfigBundle(name);
    else if ("psml-document".equals(type)) return new PSMLDocConfigBundle(name);
    else if ("publication".equals(type)) return new PublicationConfigBundle(name);
    else return null;
  }

  private static boolean isSingleSegment(String name) {
    return name != null && !name.isEmpty()
        && name.indexOf('/') < 0 && name.indexOf('\\') < 0
        && !".".equals(name) && !"..".equals(name);
  }

  static Bundle forLocation(String location) {
    Bundle bundle = DocConfigBundle.forLocation(location);
    // Document bundles are tried first, and the location goes to UIComponentBundle only when that
    // lookup gives null.
    if (bundle == null)
      bundle = UIComponentBundle.forLocation(location);
    return bundle;
  }

  static List<String> list(Kit kit, File webapp, String type) {
    if ("page".equals(type))
      return UIComponentBundle.list(kit, webapp, "page");
    else if ("block".equals(type))
      return UIComponentBundle.list(kit, webapp, "block");
    else if ("dialog".equals(type))
      return UIComponentBundle.list(kit, webapp, "dialog");
    else if ("document".equals(type))
      return DocConfigBundle.list(kit, webapp);
    else if ("psml-document".equals(type))
      return PSMLDocConfigBundle.list(kit, webapp);
    else if ("publication".equals(type))
      return PublicationConfigBundle.list(kit, webapp);
    else
      return Collections.emptyList();
  }

}
