/*
 * Validates a comma-separated list of group names and returns the distinct matching groups. On the
 * first name that fails a check, it sets an error on the response and returns null. Each name is
 * looked up and rejected if it is unknown, public, admin or the owner group. It is then compared
 * with cur_groups according to the shared flag.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

final class GroupFolders {

  public GroupFolders() {
    // utility class
  }

  /**
   * Returns an empty collection when tgroups is null or empty, so callers must tell null (error
   * already set on res) from empty (nothing requested). Names are split on commas with no
   * trimming, so "a, b" passes " b" with its leading space to the lookup.
   */
  public static @Nullable Collection<Group> checkGroups(GeneratorResponse res, Database db, String tgroups, Group owner, @Nullable Collection<Group> cur_groups, boolean shared)
      throws QueryFailedException {
    Collection<Group> grpc = new ArrayList<>();

    String[] groupnames = null;
    if (tgroups != null && !tgroups.isEmpty()) {
      groupnames = tgroups.split(",");
      for (String groupname : groupnames) {
        Group grp = DatabaseQuery.getGroupByName(db, groupname);

        if (grp == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, "Invalid group name: " + groupname);
          return null;
        }
        if (GroupRule.isPublicGroup(grp.getName()) || GroupRule.isAdminGroup(grp.getName())) {
          res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.INVALID_GROUP, "Invalid group name: " + groupname);
          return null;
        }

        // A repeated name is skipped, so "a,b,a" yields [a, b], and the owner and cur_groups
        // checks run once per distinct group.
        if (!grpc.contains(grp)) {
          if (owner != null && grp.equals(owner)) {
            res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.OWNER_GROUP, "The groups parameter can not contain the owner group " + owner.getName());
            return null;
          }

          // When shared is true, every group must already be in cur_groups; when false, none may
          // be. A null cur_groups skips both checks.
          if (cur_groups != null) {
            if (!cur_groups.contains(grp) && shared) {
              res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.ID_NOT_IN_GROUP, "The group folder ID is not shared to group " + grp.getName());
              return null;
            } else if (cur_groups.contains(grp) && !shared) {
              res.setError(GeneratorStatus.BAD_REQUEST, GroupFolderErrorID.GROUP_FOLDER_EXISTS, "The group folder is already shared to group " + grp.getName());
              return null;
            }
          }

          grpc.add(grp);
        }
      }
    }

    return grpc;
  }
}
