/*
 * Lists the groups one member belongs to. Both the permission check and process load the target
 * member through Members.getMember. Process fetches registered memberships, optionally through
 * subgroups. Unless the requester is that member or an administrator, it keeps only the groups the
 * requester manages. The result is sorted by group name, and each membership is written with its
 * group's details config, skipping the admin group and either archived or non-archived groups.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberGroupsCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate a list of membership for specific members.
 *
 * <h3>Input</h3>
 * <ul>
 *   <li>Member identified by ID or username.</li>
 * </ul>
 */
@Requires(database=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ListMembershipsForMember implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ListMembershipsForMember.class);

  // Uses case-sensitive String.compareTo, so uppercase names sort before lowercase ones, e.g.
  // "Zeta" before "alpha".
  private static final Comparator<Membership> SORT_BY_GROUP_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      return m1.getGroup().getName().compareTo(m2.getGroup().getName());
    }
  };

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Viewing rights are checked against the member named in the request, not the requester.
    return new ViewMemberGroupsCheck(Members.getMember(req));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    Member m;
    // A database failure while loading the member becomes SERVER_ERROR instead of propagating, and
    // a null result becomes NOT_FOUND.
    try {
      m = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (m == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // The target is compared to the requesting member by id to detect a member viewing their own
    // memberships.
    boolean checkSelf = m.getId().equals(req.getMember().getId());
    boolean admin = MemberRule.isAdministrator(db, req.getMember());
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);
    boolean archived = req.getParameter(StandardParameters.archived, false);

    // Only memberships matching the registered predicate are considered, and subgroups is passed
    // through to decide whether subgroup memberships are added.
    List<Membership> all_memberships = MemberForGroupRule.getMemberMemberships(m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)), subgroups, db);

    List<Membership> memberships = new ArrayList<Membership>();
    // A non-admin viewing someone else sees only groups whose names appear in their manager group
    // names; e.g. managing "a" while the target belongs to "a" and "b" yields only "a".
    if (!checkSelf && !admin) {
      UserDetails details = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
      Collection<String> groupnames = MemberRule.getManagerGroupnames(details);
      for (Membership membership : all_memberships) {
        if (groupnames.contains(membership.getGroup().getName())) {
          memberships.add(membership);
        }
      }
    } else {
      // This assigns the same list, so the sort below reorders all_memberships in place.
      memberships = all_memberships;
    }

    Collections.sort(memberships, SORT_BY_GROUP_NAME);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("memberships");
    out.writeMember(m, true);

    // MEMBER visibility applies only to a non-admin viewing themselves; admins and managers
    // viewing others get MANAGER visibility.
    MemberDetailsConfig.Visibility visibility = (checkSelf && !admin) ? MemberDetailsConfig.Visibility.MEMBER : MemberDetailsConfig.Visibility.MANAGER;

    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership membership : memberships) {
      Group group = membership.getGroup();
      // The archived flag selects either archived or non-archived groups, never both; with the
      // default false only non-archived groups are written, and the group named "admin" is always
      // left out.
      if (archived == GroupRule.isArchived(group) && !"admin".equals(group.getName())) {
        // The config is loaded per group; a failure is logged and the membership is still written
        // with a null config.
        MemberDetailsConfig config = tryGetMemberDetailsConfig(group);
        out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY, config, visibility, db);
      }
    }
    out.endCollection();

    out.endObject();
    out.flush();
  }

  // Unlike the other generators, a FoundationException here does not end the request; it is logged
  // and null is returned.
  private MemberDetailsConfig tryGetMemberDetailsConfig(Group group) {
    MemberDetailsConfig config = null;
    try {
      config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
    } catch (FoundationException ex) {
      LOGGER.error("Unable to configure the member details for group: {}", group.getName());
    }
    return config;
  }

}
