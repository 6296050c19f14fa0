/*
 * Indexes publish jobs in three concurrent maps: key to id, id to job, and id to working folder
 * root. add writes all three, and removal by key or by id clears all three. Lookups by key always
 * go through the id.
 */
package com.obvavik.publisher.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a synchronised list of threads publishing content using the Publishing Ant scripts.
 */
public final class PublishThreadList {

  private Map<String, PublishThread> threads = new ConcurrentHashMap<String, PublishThread>();

  private Map<String, String> workingfolders = new ConcurrentHashMap<String, String>();

  /**
   * One id per key; adding again under an existing key replaces its id.
   */
  private Map<String, String> ids = new ConcurrentHashMap<String, String>();

  public void add(String processID, String processKey, PublishThread pthread, String workingfolder) {
    this.ids.put(processKey, processID);
    this.threads.put(processID, pthread);
    this.workingfolders.put(processID, workingfolder);
  }

  public List<String> getIDs() {
    return new ArrayList<String>(this.ids.values());
  }

  public PublishThread getWithID(String id) {
    if (id != null)
      return this.threads.get(id);
    return null;
  }

  public boolean hasWorkingFolder(String folder) {
    // Linear scan over all stored folder roots.
    return this.workingfolders.values().contains(folder);
  }

  public PublishThread getWithKey(String key) {
    String id = this.ids.get(key);
    return getWithID(id);
  }

  public PublishThread removeWithKey(String key) {
    String id = this.ids.remove(key);
    if (id != null) {
      this.workingfolders.remove(id);
      return this.threads.remove(id);
    }
    return null;
  }

  public PublishThread removeWithID(String id) {
    if (id != null) {
      // first find the key
      String key = null;

      // Reverse lookup by scanning every key; it stops at the first key mapped to this id.
      for (String akey : this.ids.keySet()) {
        if (id.equals(this.ids.get(akey))) {
          key = akey;
          break;
        }
      }

      if (key != null)
        this.ids.remove(key);

      this.workingfolders.remove(id);
      return this.threads.remove(id);
    }
    return null;
  }

  public boolean hasKey(String key) {
    // True only when the key maps to an id that still has a job entry.
    return getWithID(this.ids.get(key)) != null;
  }
}
