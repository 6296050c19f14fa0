package com.obvavik.base.mfa;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the responses to multi-factor authentication challenges.
 */
public final class MFA {

  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  private MFA() {
  }

  /**
   * Verifies the response given with the authenticator.
   *
   * <p>For a TOTP authenticator the response is the code shown by the app (there is no challenge
   * from the server); each code is accepted once: the time step used is kept as the sign count.
   *
   * @param challengeId The ID of the challenge
   * @param response    The response to the challenge
   *
   * @return the result.
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String response) {
    if (!"totp".equals(authenticator.getType())) {
      LOGGER.warn("Cannot verify challenge {} with authenticator type {}", challengeId, authenticator.getType());
      return ChallengeResult.UNSUPPORTED;
    }
    long now = System.currentTimeMillis();
    long step = TOTP.verify(authenticator, response, now);
    if (step < 0 || step <= authenticator.getSignCount()) return ChallengeResult.FAILURE;
    authenticator.setSignCount(step);
    authenticator.setLastUsed(new Date(now));
    return ChallengeResult.SUCCESS;
  }

}
