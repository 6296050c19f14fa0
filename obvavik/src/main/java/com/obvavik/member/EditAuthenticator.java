package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

/**
 * Updates an existing authentication method attached to the current member.
 *
 * <p>Currently, the only parameter is the name of the authenticator.
 *
 * <p>If the name is invalid, an error is reported.
 *
 * <p>Returned content example for a passkey:
 * <pre>{@code
 * <authenticator id="abmbj2ad" type="passkey">
 *   <name>Recovery Key</name>
 * </authenticator>
 * }</pre>
 */
@Requires(database=true, parameters= {"authenticator"})
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class EditAuthenticator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only an authenticated member can edit, and only their own authenticators.
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Member member = req.getAuthenticatedMember();
    // Guaranteed by the permission check and by the required "authenticator" parameter.
    assert member != null;

    String authId = req.getParameter(StandardParameters.authenticator);
    assert authId != null;

    Database db = req.getDatabase();

    // Check the authenticator exists for the member
    Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);
    // The lookup is scoped to the current member, so another member's authenticator id also gives
    // not found.
    if (authenticator == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_NOT_FOUND, "Authenticator not found");
      return;
    }

    // Rename?
    String name = req.getParameter(StandardParameters.name);
    // Without a name parameter, nothing is changed and the authenticator is returned as it is.
    if (name != null) {
      if (!isValidName(name)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_NAME_INVALID, "Specified name is invalid");
        return;
      }
      authenticator.setName(name);
    }

    // Return the information to the client
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-modification");
    out.writeAuthenticator(authenticator);
    out.endObject();
    out.flush();
  }

  // A name must be 1 to 50 characters of letters, digits, spaces or . , - _ ( ). For example
  // "Recovery Key (2)" passes, but "Key#1" fails.
  private boolean isValidName(String name) {
    if (name.isEmpty()) return false;
    if (name.length() > 50) return false;
    // Letters, digits, spaces and a few punctuation characters
    return name.matches("^[\\p{L}\\p{N} .,\\-_()]+$");
  }

}
