/*
 * Static helpers shared by the membership generators. They find a member's membership in a group,
 * locate, create and delete a group's moderator record, and validate a role parameter. The
 * moderator helpers set or clear the Moderator link on the MemberForGroup along with inserting or
 * deleting its row.
 */
package com.obvavik.membership;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.Role;
import com.obvavik.member.MemberErrorID;

import java.util.Iterator;

public class Memberships {

  /**
   * Returns the first membership in iteration order that has a moderator record, or null when none
   * does.
   */
  protected static MemberForGroup findModerator(Group group) {
    // first membership of the group with moderator rights
    Iterator<MemberForGroup> mfgi = group.getMembersForGroup();
    while(mfgi.hasNext()) {
      MemberForGroup mfg = mfgi.next();
      if (mfg.getModerator() != null) {
        return mfg;
      }
    }
    return null;
  }

  /**
   * Creates and inserts a Moderator with zero quotas and links the inserted record. Throws
   * IllegalArgumentException when one already exists, so callers check first.
   */
  protected static void setAsModerator(MemberForGroup mfg, Database db)
      throws InsertFailedException, CreateFailedException {
    if (mfg.getModerator() != null) {
      throw new IllegalArgumentException("Member is already a moderator");
    }
    Moderator mod = Moderator.create(db);
    mod.setQuota(0);
    mod.setQuotaReceived(0);
    mod = mod.insert(db);
    mfg.setModerator(mod);
  }

  /**
   * Does nothing without a moderator; otherwise the link is cleared before the record is deleted.
   */
  protected static void removeAsModerator(MemberForGroup mfg, Database db)
      throws DeleteFailedException {
    if (mfg.getModerator() == null) return;
    Moderator mod = mfg.getModerator();
    mfg.setModerator(null);
    mod.delete(db);
  }

  /**
   * Scans the member's memberships comparing group ids; returns null when the member is not in the
   * group.
   */
  protected static MemberForGroup getMemberForGroup(Member member, Group group) {
    for (MemberForGroup mfg : member.getGroupsForMemberCol()) {
      if (mfg.getGroup().getId().equals(group.getId())) {
        return mfg;
      }
    }
    return null;
  }

  /**
   * A null role is accepted; otherwise it must resolve by attribute or title. On failure this sets
   * BAD_REQUEST with ILLEGAL_ROLE and returns false, and the caller must stop.
   */
  protected static boolean checkRole(String role, GeneratorResponse res) {
    if (role != null) {
      if (Role.forAttribute(role) != null) return true;
      if (Role.forTitle(role) != null) return true;
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return false;
    }
    return true;
  }

}
