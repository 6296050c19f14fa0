package com.obvavik.membership;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Decline an invitation.
 *
 * Deletes the MemberForGroup relation with the given ID if the invitation is still pending.
 *
 */
@Requires(database = true, member = true, parameters = "mfgid")
@PublicAPI
public final class DeclineInvitation implements Generator, SingleCheck {

  /**
   * Only the invited member may pass; missing or unknown IDs get NoCheck so that process can
   * report them as bad requests.
   */
  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the invited member may decline the invitation
    if (req.getMember() == null) return new ForbiddenCheck();

    // invalid or unknown IDs are reported by process
    long id = req.getParameter(StandardParameters.mfgid, -1L);
    // This only catches values below -1. The default of -1 passes through and is then looked up.
    if (id < -1) return new NoCheck();
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(req.getDatabase(), id);
    if (mfg == null) return new NoCheck();

    Member member = mfg.getMember();
    // A membership belonging to another member is forbidden even if it exists.
    if (!member.getId().equals(req.getMember().getId())) return new ForbiddenCheck();

    return new ViewMemberCheck(mfg.getMember());

  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    long id = req.getParameter(StandardParameters.mfgid, -1L);
    if (id < -1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBERSHIP_ID);
      return;
    }
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(req.getDatabase(), id);
    if (mfg == null) {
      String message = "Invalid Parameter: no MemberForGroup found with ID " + id;
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBERSHIP_ID, message);
      return;
    }

    // A pending invitation carries the 'n' editor flag; without it the membership is treated as
    // already accepted and is not deleted.
    if (mfg.getEditorFlags() == null || mfg.getEditorFlags().indexOf('n') == -1) {
      // Already confirmed
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_ACCEPTED);
      return;
    }

    MemberForGroupRule.deleteMemberForGroup(req.getDatabase(), mfg);
    // The output is written with XMLWriter directly rather than the universal printer, so this
    // response is always XML.
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("invitation", true);
    xml.element("status", "declined");
    xml.closeElement();
  }

}
