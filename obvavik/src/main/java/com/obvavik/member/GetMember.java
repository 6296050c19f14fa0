package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * Get member details as JSON or XML.
 *
 */
@Requires(database=true)
@Output(types = { OutputType.JSON, OutputType.XML })
@PublicAPI
public final class GetMember implements Generator, SingleCheck {

  // The structure matches EditMember. A token with a found member skips the view check, and
  // process validates that token afterwards.
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String token = req.getParameter(StandardParameters.token);
    // get member
    Member mem;
    // Calling getMember may throw a database exception
    // In which case we return NoCheck and let the generator report the error
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      return new NoCheck();
    }
    if (token != null && mem != null) {
      // If we have a token we'll be checking this later when we set up the generator
      return new NoCheck();
    }

    // otherwise need rights to view the member
    return new ViewMemberCheck(mem);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // get member
    // Calling getMember may throw a database exception
    // In which case we return a server error
    Member mem;
    try {
      mem = Members.getMember(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load member from DB");
      return;
    }
    if (mem == null) {
      res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }

    // Is token valid?
    String tokenString = req.getParameter(StandardParameters.token);
    boolean admin = false;
    if (tokenString != null){
      PersistentToken token = OAuthQuery.getPersistentToken(req.getDatabase(), tokenString, mem);
      // Unlike EditMember, a reset_password token is accepted here as well as activate_member.
      if (token == null || token.hasExpired() || (!token.hasPurpose(PersistentToken.Purpose.activate_member) && !token.hasPurpose(PersistentToken.Purpose.reset_password))) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
      // Whether the member is an administrator
      admin = MemberRule.isAdministrator(req.getDatabase(), mem);

    }
    UniversalPrinter out = res.getUniversalWriter();

    // Get member details
    out.writeMember(mem, true, true, "member", null, admin);
    out.flush();
  }
}
