package com.obvavik.resource;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory cache of resource entries used by the {@link ResourceManager}.
 *
 * <p>The capacity is counted in entry sizes (an entry counts 1 unless its size says otherwise).
 * Callers synchronize on the cache when they allocate and load.
 */
public final class ResourceCache {

  /**
   * Maximum total size of the entries held in the cache.
   */
  private static final int MAX_SIZE = 4096;

  /**
   * The entries by name.
   */
  private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();

  /**
   * The total size of the entries currently held.
   */
  private int used = 0;

  /**
   * @param name The entry name.
   * @return the cached entry or <code>null</code>.
   */
  public CacheEntry lookup(String name) {
    return this.entries.get(name);
  }

  /**
   * Checks whether there is room for an entry of the given size, removing expired entries when the
   * cache is full.
   *
   * @param size The size of the entry to add.
   * @return <code>true</code> if the entry can be loaded.
   */
  public synchronized boolean allocate(int size) {
    if (this.used + size <= MAX_SIZE) return true;
    long now = System.currentTimeMillis();
    for (Iterator<CacheEntry> i = this.entries.values().iterator(); i.hasNext();) {
      CacheEntry entry = i.next();
      if (entry.timestamp() < now) {
        i.remove();
        this.used -= entry.size;
      }
    }
    return this.used + size <= MAX_SIZE;
  }

  /**
   * @param entry The entry to add, replacing any entry with the same name.
   */
  public synchronized void load(CacheEntry entry) {
    CacheEntry old = this.entries.put(entry.getName(), entry);
    if (old != null) this.used -= old.size;
    this.used += entry.size;
  }

  /**
   * @param name The name of the entry to remove.
   * @return <code>true</code> if an entry was removed.
   */
  public synchronized boolean unload(String name) {
    CacheEntry old = this.entries.remove(name);
    if (old == null) return false;
    this.used -= old.size;
    return true;
  }

}
