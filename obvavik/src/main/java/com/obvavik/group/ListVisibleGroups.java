package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  Returns a simple list of all the groups that are visible to the current member that he is not a member of.
 *
 *  <p>Used to let a user join a group. That is the list of groups that the member
 *  is not in but that are visible to the member.
 */
@Requires(database=true, member=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListVisibleGroups implements Generator, SingleCheck {

  // Sorts by name, which is case-sensitive through String.compareTo.
  private static final Comparator<Group> SORT_BY_GROUP_NAME = (Group g1, Group g2) -> 
      g1.getName().compareTo(g2.getName());

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only the requesting member's own view rights are checked, since results are derived from
    // that member.
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Member m = req.getMember();

    // List all the groups the user is already registered to
    List<String> registered = new ArrayList<>();
    // Groups flagged 'd' (char code 100) are left out, so groups visible through them are not
    // offered, and the groups themselves may show up as joinable.
    Collection<MemberForGroup> mfgs = m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db));
    for (MemberForGroup mfg : mfgs) {
      Group group = mfg.getGroup();
      // Ignore groups with the 'd' flag
      if (group.getFlags() == null || group.getFlags().indexOf(100) == -1) {
        registered.add(mfg.getGroup().getName());
      }
    }

    // Groups controlled by "public" are visible to everyone; the rest come from groups the member
    // is in. This relies on the returned collection accepting addAll.
    Collection<Group> visible = DatabaseQuery.getGroupsByControlGroupNameCol(db, "public", false);
    for (String group_name : registered) {
      // A group reachable by several routes may be added more than once, since nothing removes
      // duplicates.
      visible.addAll(DatabaseQuery.getGroupsByControlGroupNameCol(db, group_name, false));
    }

    List<Group> new_visible = new ArrayList<Group>();
    for (Group group : visible) {
      // List lookup is linear per group, which is fine for typical membership counts.
      if (!registered.contains(group.getName())) {
        new_visible.add(group);
      }
    }

    // Sort based on group name
    Collections.sort(new_visible, SORT_BY_GROUP_NAME);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groups");
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group group : new_visible) {
      out.writeGroup(group);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
