package com.obvavik.base.state;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Remembers when the comments of each group were last modified, so that lists of comments can be
 * cached until they change.
 */
public final class GroupStateManager {

  private static final GroupStateManager SINGLETON = new GroupStateManager();

  private final Map<Long, Date> comments = new ConcurrentHashMap<>();

  private GroupStateManager() {
  }

  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  public void setCommentsModified(Group group, Date modified) {
    this.comments.put(group.getId(), modified);
  }

  /**
   * @return when the comments of the group were last modified, loaded from the database the first
   *         time; <code>null</code> if it has none
   */
  public @Nullable Date getCommentsModified(Database db, Group group) throws QueryFailedException {
    Date modified = this.comments.get(group.getId());
    if (modified == null) {
      modified = DatabaseQuery.getCommentLastmodifiedDate(db, group.getId());
      if (modified != null) this.comments.put(group.getId(), modified);
    }
    return modified;
  }

}
