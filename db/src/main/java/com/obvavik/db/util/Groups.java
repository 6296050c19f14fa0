package com.obvavik.db.util;

import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for groups.
 */
public final class Groups {

  private Groups() {}

  /**
   * @return the names of the groups, in the order of the collection
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>(groups.size());
    for (Group g : groups) names.add(g.getName());
    return names;
  }
}
