package com.obvavik.base.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches attributes found by inspecting files (for example the title of a document) so that the
 * files are not inspected again. Attributes are dropped when the file is modified.
 */
public final class FileAttributes {

  /**
   * Cached attributes by absolute path.
   */
  private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

  private FileAttributes() {
  }

  /**
   * @param file The file
   *
   * @return a copy of the attributes cached for the file or <code>null</code> if there are none
   *         or the file was modified since they were cached
   */
  public static Map<String, String> getAttributes(File file) {
    Entry entry = CACHE.get(file.getAbsolutePath());
    if (entry == null) return null;
    if (entry.modified != file.lastModified()) {
      CACHE.remove(file.getAbsolutePath());
      return null;
    }
    return new HashMap<>(entry.attributes);
  }

  /**
   * @param file       The file
   * @param attributes The attributes to cache for the file
   */
  public static void putAttributes(File file, Map<String, String> attributes) {
    CACHE.put(file.getAbsolutePath(), new Entry(file.lastModified(), new HashMap<>(attributes)));
  }

  /**
   * @param file The file whose cached attributes are removed
   */
  public static void clear(File file) {
    CACHE.remove(file.getAbsolutePath());
  }

  private static final class Entry {

    private final long modified;

    private final Map<String, String> attributes;

    Entry(long modified, Map<String, String> attributes) {
      this.modified = modified;
      this.attributes = attributes;
    }
  }

}
