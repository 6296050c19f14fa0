package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Unlock the login of a specific user and write the details of that user.
 *
 * <p>Only users with system administration rights are authorised to use this.
 *
 * <p>It writes the following details:
 *  @see com.obvavik.base.serial.UniversalPrinter#writeMember(Member)
 *
 */
@Requires(database = true, member = true)
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class UnlockMember implements Generator, SingleCheck {

  // Restricted to system administrators.
  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The target member is the one named by the request, not the authenticated caller.
    Member member = req.getMember();

    // Unlock both the username and the email
    AccountLockout.unlockLogin(member.getUsername());
    AccountLockout.unlockLogin(member.getEmail());

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-unlock");
    out.writeMember(member);
    // The output is not flushed explicitly here.
    out.endObject();
  }

}
