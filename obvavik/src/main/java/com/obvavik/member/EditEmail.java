package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/** 
 * Edit the email address of a member using a change email token.
 *
 * <p>Request parameters:
 *
 * <p><ul>
 *   <li><b>{@link StandardParameters#token}</b> - token
 * </ul>
 *
 * <p>Returns:
 *
 * <p><ul>
 *   <li>SERVER_ERROR - If member could not be loaded
 *   <li>NOT_FOUND - If member not found
 *   <li>BAD_REQUEST - If token is invalid or email already used
 * </ul>
 *
 * <p>Returns the object that has been edited.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
@Requires(database=true, parameters={"token"})
@PublicAPI
public final class EditEmail implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // No permission check applies; the only proof is a valid change_email token for this member.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    // Get relevant member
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
 
    String tokenString = req.getParameter(StandardParameters.token);
    // The token is looked up against the loaded member.
    PersistentToken token = OAuthQuery.getPersistentToken(db, tokenString, member);
    // A missing token, a wrong purpose and an expired token all give the same TOKEN_INVALID error.
    if (token == null || !token.hasPurpose(PersistentToken.Purpose.change_email) ||
        token.hasExpired()) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
      return;
    }

    // Check if user with email already exists
    if (DatabaseQuery.getMemberByEmail(db, token.getData()) != null) {
      // The token data holds the new email address, and it must not belong to any member yet.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS, "Email "+token.getData()+" already used.");
      return;
    }

    // Edit email
    String oldEmail = member.getEmail();
    // The new email is set before the username check below.
    member.setEmail(token.getData());

    // Special case: username same as the previous email
    if (member.getUsername().equals(oldEmail)) {
      // Check if new email already used as a username
      if (DatabaseQuery.getMemberByUsername(db, token.getData()) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS, "Email already used as username.");
        return;
      }
      member.setUsername(token.getData());
    }
    // The token is deleted only after every check has passed, so a rejected request leaves it in
    // place.
    token.delete(db);

    // Start writer
    UniversalPrinter out = res.getUniversalWriter();
    // <member-modification>
    out.startObject("member-modification");
    // The member is written with the new email, and with the new username when it changed.
    out.writeMember(member, true);
    out.endObject();
    out.flush();
  } // end process


} // end class
