package com.obvavik.resource;

import com.obvavik.common.io.Resource;

/**
 * An entry in the resource cache.
 *
 */
public final class CacheEntry {

  /**
   * All entries expire after 5 seconds.
   */
  private static final int CACHE_TTL = 5000;

  /**
   * The name of this entry.
   *
   * <p>Used as the key to this entry.
   */
  private final String _name;

  /**
   * The time stamp before the entry is marked as 'expired'.
   *
   * <p>Needs to be updated on every request.
   * By default this is -1.
   *
   * <p>The unit is milliseconds
   */
  private long _timestamp = -1L;

  /**
   * Information about the cached resource.
   */
  public ResourceInfo info = null;

  /**
   * The cached resource.
   */
  public Resource resource = null;

  /**
   * Whether this entry exists on the file system.
   */
  private boolean exists = true;

  /**
   * The size of the cache entry in memory
   */
  public int size = 1;

  /**
   * The amount of times this entry was used.
   */
  protected transient long accessCount = 0;

  /**
   * Creates a new cache entry.
   *
   * @param name The key to this entry.
   */
  public CacheEntry(String name) {
    // The name is the cache key and is not checked for null.
    this._name = name;
  }

  /**
   * @return Whether this entry exists on the file system.
   */
  public boolean exists() {
    return this.exists;
  }

  /**
   * @return the name of this entry
   */
  public String getName() {
    return this._name;
  }

  /**
   * @return Returns when this entry expires.
   */
  public long timestamp() {
    // This returns -1 until updateTimestamp is first called.
    return this._timestamp;
  }

  /**
   * @param yes Whether the file to which this entry relates exists.
   */
  public void exists(boolean yes) {
    // Only the flag is stored, and it defaults to true.
    this.exists = yes;
  }

  /**
   * Updates the TTL for this cache entry.
   *
   * <p>The TTL is 5 seconds from the current time.
   */
  public void updateTimestamp() {
    // For example, at time 1000 ms the entry expires at 6000 ms.
    this._timestamp = System.currentTimeMillis() + CACHE_TTL;
  }

  @Override
  public String toString() {
    // Info may still be null and then prints as "null".
    return "Cache entry: "+this._name+" (Exists: "+this.exists+") "+this.info;
  }

}
