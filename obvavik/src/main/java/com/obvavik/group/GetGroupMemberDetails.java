package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.member.MemberErrorID;
import com.obvavik.member.Members;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns details about a member, according to group membership details config.
 *
 */
@Requires(database=true, member=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetGroupMemberDetails implements Generator, SingleCheck {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetGroupMemberDetails.class);

  /**
   * If asking details for other people, then require edit permission for this group. Otherwise view permission for this member.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A database failure here must not throw, so it yields no check and process() reports it as a
    // server error.
    try {
      // If manager role or a member is specified then viewing details for other people
      if ("manager".equals(req.getParameter(StandardParameters.role)) || req.getParameter(StandardParameters.member) != null)
        return new EditGroupCheck(Groups.getGroup(req));
      else {
        // Otherwise viewing own details
        return new ViewMemberCheck(Members.getMember(req));
      }
    } catch (DatabaseException ex) {
      // Will be reported in process() as a 500 error
      return new NoCheck();
    }
  }

  /**
   * Returns details about a member, according to group membership details config.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Group group;
    try {
      group = Groups.getGroup(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load group from DB");
      return;
    }
    if (group == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_PARAMETER);
      return;
    }
    Member member;
    try {
      member = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (member == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    MemberDetailsConfig config;
    try {
      config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load group details config from DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load config from DB: " + ex.getMessage());
      return;
    }

    // Details stay null when there is no config or no matching record; the printer still receives
    // the config and visibility.
    MemberGroupDetails details=null;
    if (config != null) {
      // Shared or unique?
      boolean shared = config.isShared();
      // Unshared details belong to the member's membership of this very group, so they are found
      // by group id among the member's groups.
      if (!shared) {
        // Not shared, load record from the member's membership of this group
        MemberForGroup membership=null;
        // The first membership that matches the group id is used; with none, details stay null.
        for (MemberForGroup mfg : member.getGroupsForMemberCol())
          if (mfg.getGroup().getId().equals(group.getId())) { membership = mfg; break; }
        if (membership != null) details = membership.getMemberGroupDetails();
      } else {
        // Shared, load record from database
        details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(req.getDatabase(), member.getId(), group.getOwner(), group.getDetailsForm());
      }
    }

    // Any role value other than manager falls back to member visibility.
    MemberDetailsConfig.Visibility visibility = "manager".equals(req.getParameter(StandardParameters.role)) ? MemberDetailsConfig.Visibility.MANAGER : MemberDetailsConfig.Visibility.MEMBER;

    UniversalPrinter out = res.getUniversalWriter();
    out.writeMembershipDetails(config, details, visibility);
    out.flush();
  }

}
