/*
 * Endpoint that checks a member's response to an MFA challenge against one of their own
 * authenticators. It marks that authenticator verified the first time a check succeeds. The
 * framework supplies the database and the challenge and authenticator parameters, and
 * getPermissionCheck limits callers to authenticated internal access. process finds the
 * authenticator, takes the response, calls MFA.verify and writes the outcome as an
 * authenticator-verification object.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;

/**
 * This endpoint is used to verify an authenticator.
 *
 */
@Requires(database=true, parameters={"challenge", "authenticator"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class VerifyAuthenticator implements Generator, SingleCheck {

  // Every request gets the same check, regardless of its parameters.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Member member = req.getAuthenticatedMember();
    Database db = req.getDatabase();
    String challengeId = req.getParameter("challenge");
    String authId = req.getParameter(StandardParameters.authenticator);
    // These rest on @Requires and the permission check; with assertions disabled nothing here
    // tests them.
    assert authId != null && member != null;
    // The lookup is not limited to unverified authenticators, so one that is already verified can
    // still be checked.
    Authenticator authenticator = Authenticators.getAuthenticator(db, member.getId(), authId);
    if (authenticator == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.AUTHENTICATOR_NOT_FOUND, "No matching authenticator to verify");
      return;
    }
    String code = req.getParameter(StandardParameters.code);
    // "code" wins over "credential": if both are sent, only the code value is checked.
    String challengeResponse = code != null ? code : req.getParameter("credential");
    if (challengeResponse == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, RequireErrorID.PARAMETER_MISSING, "No challenge response to verify");
      return;
    }

    assert challengeId != null;
    ChallengeResult result = MFA.verify(db, authenticator, challengeId, challengeResponse);
    // Only a success on a still-unverified authenticator changes its state and writes a security
    // log entry, so repeat successes are not logged again.
    if (result == ChallengeResult.SUCCESS && !authenticator.isVerified()) {
      authenticator.setVerified(true);
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Verified authenticator {}", new Object[]{authenticator});
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-verification");
    out.field("authenticator", authenticator.getPublicId());
    // This reflects the current challenge, not the stored flag: an already verified authenticator
    // answered with a wrong code reports false.
    out.field("verified", result == ChallengeResult.SUCCESS);
    // The result's id tells the client which outcome occurred beyond plain success or failure.
    out.field("status", result.id());
    out.endObject();
    out.flush();
  }

}
