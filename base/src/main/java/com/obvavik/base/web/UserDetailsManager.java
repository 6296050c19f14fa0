package com.obvavik.base.web;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.util.Flags;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the {@link UserDetails} of members from the database and caches them until they are
 * removed (when a membership changes).
 *
 * <p>The details include each group the member belongs to with the flags of the membership, and
 * each group that one of these groups is a subgroup of, with the role flags of the subgroup.
 */
public final class UserDetailsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserDetailsManager.class);

  /**
   * Cached details by member ID, shared by all managers.
   */
  private static final Map<Long, UserDetails> CACHE = new ConcurrentHashMap<>();

  /**
   * Counts the removals, so that details loaded during a removal are not kept in the cache.
   */
  private static final AtomicLong REMOVALS = new AtomicLong();

  public UserDetailsManager() {
  }

  /**
   * @param db The database
   * @param id The member ID
   *
   * @return the details of the member, from the cache when available
   */
  public UserDetails get(Database db, Long id) {
    return get(db, id, true);
  }

  /**
   * @param db       The database
   * @param id       The member ID
   * @param useCache Whether cached details may be returned
   *
   * @return the details of the member (no groups if the member cannot be found)
   */
  public UserDetails get(Database db, Long id, boolean useCache) {
    if (id == null) return new UserDetails.Builder().build();
    UserDetails details = useCache ? CACHE.get(id) : null;
    if (details == null) {
      try {
        long removals = REMOVALS.get();
        details = load(db, id);
        CACHE.put(id, details);
        if (REMOVALS.get() != removals) CACHE.remove(id, details);
      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to load the details of member {}", id, ex);
        details = new UserDetails.Builder().build();
      }
    }
    return details;
  }

  /**
   * Removes the details of a member from the cache so that they are loaded again.
   *
   * @param id The member ID
   */
  public void remove(Long id) {
    if (id != null) {
      REMOVALS.incrementAndGet();
      CACHE.remove(id);
    }
  }

  private static UserDetails load(Database db, Long id) throws QueryFailedException {
    UserDetails.Builder builder = new UserDetails.Builder();
    Member member = DatabaseQuery.getMemberById(db, id);
    if (member != null) {
      for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
        Group group = mfg.getGroup();
        if (group == null) continue;
        // 'c' marks the contributors and above (editors), as MemberRule reads it
        builder.setFlags(group.getName(), Boolean.TRUE.equals(mfg.getEditor()) ? Flags.add(mfg.getEditorFlags(), 'c') : mfg.getEditorFlags());
      }
      // Groups the member belongs to through subgroups
      for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
        Group group = mfg.getGroup();
        if (group == null) continue;
        for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
          Group parent = gfg.getGroup();
          if (parent != null && !builder.hasFlags(parent.getName())) {
            builder.setFlags(parent.getName(), gfg.getRoleFlags());
          }
        }
      }
    }
    return builder.build();
  }

}
