package com.obvavik.uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This is used to lock URIs while being processed.
 */
public final class URILocker {

  /**
   * The current list of locked URIs.
   */
  private static final Map<String, String> LOCKED = new HashMap<>();

  /**
   * Returns the thread id that locked the specified URI.
   * 
   * @param path The path.
   * @return The thread id or <code>null</code> if not locked.
   */
  public static String getLocker(String path) {
    // Matching ignores case, because keys are stored lowercased. A lock covers its whole subtree
    // and its ancestors: with '/' as the separator, a lock on "a/b" matches "A/B/c" and "a".
    if (path == null) return null;
    String filepath = path.toLowerCase();
    synchronized (LOCKED) {
      // This is a linear scan. When several locks match, HashMap order decides which holder is
      // returned.
      for (String lockedPath : LOCKED.keySet()) {
        if (lockedPath.equals(filepath)
            || lockedPath.startsWith(filepath + File.separator)
            || filepath.startsWith(lockedPath + File.separator)) {
          return LOCKED.get(lockedPath);
        }
      }
    }
    return null;
  }

  /**
   * Locks the specified URI (and path).
   * 
   * @param path The path.
   * @param thread The thread id.
   */
  public static void lock(String path, String thread) {
    synchronized (LOCKED) {
      // This silently replaces any existing holder for the same path. A null path throws
      // NullPointerException.
      LOCKED.put(path.toLowerCase(), thread);
    }
  }

  /**
   * Unlocks this URI (and path).
   * 
   * @param path The path.
   */
  public static void unlock(String path) {
    synchronized (LOCKED) {
      // Only the exact path is released. Locks on nested paths stay in place.
      LOCKED.remove(path.toLowerCase());
    }
  }

}
