package com.obvavik.resource;

import com.obvavik.common.io.Resource;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to a set of resources indexed by a document path. Can be used for example in web
 * applications to store an index to a set of resources, or resources themselves. The path is
 * considered relative to the root folder.
 */
public final class ResourceManager {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

  /** Max size of resources whose content is loaded in memory (512kb) */
  private static final int CACHE_OBJECT_MAX_SIZE = 512 * 1024;

  /**
   * Root file used by the resource manager to load static files.
   */
  private final File _root;

  /**
   * The local resource cache.
   */
  private final ResourceCache cache;

  /**
   * Public constructor for a resource manager.
   *
   */
  public ResourceManager(File root) {
    // The root must already exist; every entry name is resolved against it.
    if (root == null)
      throw new IllegalArgumentException("Cannot create resource manager from null file.");
    else if (!root.exists())
      throw new IllegalArgumentException("Cannot create resource manager from " + root.getName() + " - does not exist");
    this._root = root;
    this.cache = new ResourceCache();
    LOGGER.debug("Creating a resource manager for {}", root.getAbsolutePath());
  }

  /**
   * Load the specified item into the cache
   *
   * @param name The name item to look up
   *
   * @return The cache item entry, or <code>null</code>
   */
  public CacheEntry lookupCache(String name) {
    if (name == null) return null;
    // Do a simple lookup in the cache
    CacheEntry entry = this.cache.lookup(name);
    if (entry != null) {
      // Should we reload the resource?
      if (validate(entry)) {
        // No need to reload it
      } else {
        // Check if the resource has changed, ie if the linked file has been updated
        boolean reload = entry.exists() && revalidate(entry);
        if (reload) {
          entry.updateTimestamp();
        } else {
          // Remove the entry from the cache and load it again
          cacheUnload(entry.getName());
          entry = new CacheEntry(name);
          cacheLoad(entry);
          // A reloaded entry returns before the access count is incremented, so its count starts
          // again from a new entry.
          return entry;
        }
      }
      entry.accessCount++;
    }
    // Do a simple reload otherwise
    else {
      // Load from file if possible
      entry = new CacheEntry(name);
      cacheLoad(entry);
    }
    return entry;
  }

  protected boolean validate(CacheEntry entry) {
    // An existing file whose content is not in memory never validates, so it is checked against
    // the file system on every lookup.
    if (entry.exists() && (entry.resource == null || entry.resource.getContent() == null))
      return false;
    else
      return System.currentTimeMillis() < entry.timestamp();
  }

  protected boolean revalidate(CacheEntry entry) {
    if (!entry.exists()) return false;

    // Check
    if (entry.info == null) return false;
    long lastModified = entry.info.getLastModified();
    long contentLength = entry.info.getContentLength();
    // Without a positive modification date a change cannot be detected, so the entry is always
    // reloaded.
    if (lastModified <= 0) return false;

    // Check the content length and last modified date of the resource
    ResourceInfo info = loadInfo(entry.resource.getFile());
    if (info != null) {
      long currentLastModified = info.getLastModified();
      long currentContentLength = info.getContentLength();
      // A change is only detected through size or date; an edit that keeps both the same goes
      // unnoticed.
      return lastModified == currentLastModified && contentLength == currentContentLength;
    }
    return false;
  }

  /**
   * Loads the file and its information into the entry and caches the entry if there is room.
   *
   * @param entry The cache entry to load
   */
  protected void cacheLoad(CacheEntry entry) {
    LOGGER.debug("Loading cache entry {}", entry);
    // Get the absolute path and check the file exists locally
    String name = entry.getName();
    File file = new File(this._root, name);
    // Directories are treated as missing, so a folder path is answered with not found.
    boolean exists = file.exists() && !file.isDirectory();

    // Load the file and its properties
    if (exists) {
      // Load the information
      if (entry.info == null)
        entry.info = loadInfo(file);
      // Load the file
      if (entry.resource == null)
        entry.resource = new Resource(file);
      if (entry.resource.getContent() == null) {
        long length = entry.info.getContentLength();
        // Only files under 512 KB are held in memory; larger files are streamed from disk on each
        // request.
        if (length >= 0 && length < CACHE_OBJECT_MAX_SIZE) {
          entry.resource.loadContent();
        }
      }
    }
    // Set as exist
    entry.exists(exists);
    entry.updateTimestamp();

    // Cache it if necessary
    synchronized (this.cache) {
      // The entry is only added if no other thread cached the same name first and the cache has
      // room; otherwise the caller still uses the entry without it being cached.
      if (this.cache.lookup(name) == null && this.cache.allocate(entry.size)) {
        this.cache.load(entry);
      }
    }
  }

  /**
   * Remove the specified entry from the cache.
   *
   * @param name The entry name
   * @return <code>true</code> if the entry was effectively removed;
   *         <code>false</code> otherwise.
   */
  protected boolean cacheUnload(String name) {
    // Make sure the caches have been allocated
    if (this.cache == null) return false;

    LOGGER.debug("Unloading cache entry {}", name);
    boolean unload;
    synchronized (this.cache) {
      unload = this.cache.unload(name);
    }
    return unload;
  }

  /**
   * Load information for the specific Resource.
   *
   * @param file The file to get details for
   *
   * @return The EntityInfo or null
   */
  private static ResourceInfo loadInfo(File file) {
    ResourceInfo info = new ResourceInfo();
    try {
      // A security manager may deny access to the file attributes, in which case no info is
      // returned.
      info.setLastModified(file.lastModified());
      info.setContentLength(file.length());
      info.setName(file.getName());
      return info;
    } catch (SecurityException ex) {
      LOGGER.warn("Security exception while loading resource information", ex);
      return null;
    }
  }

}
