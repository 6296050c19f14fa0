package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Write the details of the loggedin user.
 *
 * <p> This allows the user to get information about herself.
 *
 */
@Requires(database = true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class SelfMember implements Generator, SingleCheck {

  // Only authenticated internal members may call this, which is why the authenticated member read
  // in process is assumed to be present.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // The member comes from the session, never from a request parameter, so a caller can only ever
    // see their own details.
    Member mem = req.getAuthenticatedMember();
    UserDetailsManager user_manager = new UserDetailsManager();
    UserDetails userdetails = user_manager.get(req.getDatabase(), mem.getId());
    // The administrator flag is read from the stored user details rather than from the member
    // record and is passed through to control what writeMember includes.
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    UniversalPrinter out = res.getUniversalWriter();
    out.writeMember(mem, true, true, "member", null, admin);
    out.flush();
  }

}
