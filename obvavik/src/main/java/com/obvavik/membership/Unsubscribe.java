package com.obvavik.membership;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.DeleteFailedException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.group.GroupErrorID;
import com.obvavik.group.Groups;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unsubscribes a user from all notifications of a group.
 * Doesn't remove the membership
 *
 */
@Requires(database=true, parameters="token")
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class Unsubscribe implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(Unsubscribe.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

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

    String tokenString = req.getParameter(StandardParameters.token);
    Notification notification = Notification.forType(req.getParameter(StandardParameters.notification));
    boolean deregister = req.getParameter(StandardParameters.deregister, false);

    UnsubscribeToken token = UnsubscribeToken.parse(tokenString, group.getId());
    if (token == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID, "Token is invalid");
      LOGGER.warn("Invalid unsubscribe token for group {}", group.getName());
      return;

    } else if (token.hasExpired()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_EXPIRED, "Token has expired");
      LOGGER.warn("Expired unsubscribe token for group {} and email {}", group.getName(), token.email());
      return;
    }

    String email = token.email();
    Member mem = DatabaseQuery.getMemberByEmail(db, email);
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.INVALID_EMAIL);
      return;
    }

    List<Membership> memberships = getMemberships(db, group, mem);

    if (notification != null || deregister) {
      for (Membership membership : memberships) {
        Group g = membership.getGroup();
        updateMembership(db, g, mem, notification, deregister);
      }

      // update
      req.getTransaction().commit();

      memberships = getMemberships(db, group, mem);
    }

    if (deregister) {
      new UserDetailsManager().remove(mem.getId());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("unsubscribe");
    out.field("email", email);
    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership membership : memberships) {
      out.writeMembership(membership, UniversalPrinter.MembershipFormatOption.GROUP_ONLY,
          null, MemberDetailsConfig.Visibility.MEMBER, db);
    }
    out.endCollection();
    out.endObject();

    out.flush();
  }

  public List<Membership> getMemberships(Database db, Group group, Member mem) throws QueryFailedException {
    List<Membership> memberships = new ArrayList<>();
    Membership group_ms = MemberForGroupRule.getMembership(group, mem, true, false, db);
    if (group_ms != null) {
      memberships.add(group_ms);

      Collection<GroupForGroup> subgroups = group_ms.getSubgroups();
      for (GroupForGroup subgroup : subgroups) {
        Group sg = subgroup.getMemberGroup();
        Membership sg_ms = MemberForGroupRule.getMembership(sg, mem, false, false, db);
        if (sg_ms != null) {
          memberships.add(sg_ms);
        }
      }
    }
    return memberships;
  }

  private static void updateMembership(Database db, Group group, Member mem,
      Notification notification, boolean deregister) throws DeleteFailedException {
    MemberForGroup mfg = Memberships.getMemberForGroup(mem, group);
    if (mfg != null) {
      if (deregister) {
        if (deregister) {
          if (mfg.getModerator() != null) Memberships.removeAsModerator(mfg, db);
          mfg.setEditor(Boolean.FALSE);
          mfg.setEditorFlags("d");
        }
      } else if (notification != null) {
        mfg.setNotification(notification.type());
      }
    }
  }

}
