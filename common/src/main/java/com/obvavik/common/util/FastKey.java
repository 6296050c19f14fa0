package com.obvavik.common.util;

/**
 * Marks a class used as a key in maps and caches: its <code>hashCode</code> is cheap (often
 * precomputed) and consistent with <code>equals</code>.
 */
public interface FastKey {
}
