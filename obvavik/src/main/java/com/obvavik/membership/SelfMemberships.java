package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output the memberships for the currently authenticated user.
 */
@Requires(database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class SelfMemberships implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(SelfMemberships.class);

  /**
   * Comparator to sort the memberships by group name.
   */
  private static final Comparator<Membership> SORT_BY_GROUP_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      return m1.getGroup().getName().compareTo(m2.getGroup().getName());
    }
  };

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();

    Member m = req.getAuthenticatedMember();
    if (m == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_LOGGED_IN);
      return;
    }

    // We use this to check if member is admin
    UserDetails userdetails = new UserDetailsManager().get(db, m.getId());
    boolean admin = MemberRule.isAdministrator(userdetails.flags());

    // Include subgroups?
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);

    // Include archived?
    boolean archived = req.getParameter(StandardParameters.archived, false);

    List<Membership> memberships = MemberForGroupRule.getMemberMemberships(m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)), subgroups, db);

    // sort results by group name in plain text so they are grouped
    Collections.sort(memberships, SORT_BY_GROUP_NAME);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("memberships");
    out.writeMember(m, true, true, "member", null, admin);
    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership membership : memberships) {
      Group group = membership.getGroup();
      // Do what we were asked for...
      if (archived != GroupRule.isArchived(group)) continue;
      // Ignore admin group
      if ("admin".equals(group.getName())) continue;

      // Check details config
      MemberDetailsConfig config = tryGetMemberDetailsConfig(group);

      out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY, config, MemberDetailsConfig.Visibility.MEMBER, db);
    }
    out.endCollection();
    out.endObject();

    out.flush();
  }

  /**
   * @param group the group for which member details configuration is required
   * @return the config necessary for member details, or <code>null</code> if error occurred
   */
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
