package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.db.model.Authenticator;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MFATest {

  private static Authenticator totp() {
    Authenticator authenticator = new Authenticator();
    authenticator.setType("totp");
    // RFC 6238 test secret (SHA1)
    authenticator.setConfidentialData("12345678901234567890".getBytes(StandardCharsets.US_ASCII));
    return authenticator;
  }

  @Test
  void totpCodesFollowRFC6238() {
    Authenticator authenticator = totp();
    // RFC 6238 vectors: 94287082 at 59s and 07081804 at 1111111109s (last 6 digits)
    assertEquals("287082", TOTP.generate(authenticator, 59 / 30));
    assertEquals("081804", TOTP.generate(authenticator, 1111111109L / 30));
    // accepted in its window only
    assertEquals(1, TOTP.verify(authenticator, "287082", 59_000L + 30_000L));
    assertEquals(-1, TOTP.verify(authenticator, "287082", 59_000L + 90_000L));
  }

  @Test
  void currentCodeIsAcceptedOnce() {
    Authenticator authenticator = totp();
    String code = TOTP.generate(authenticator, System.currentTimeMillis() / 30_000L);
    assertEquals(ChallengeResult.SUCCESS, MFA.verify(null, authenticator, "totp", code));
    assertEquals(ChallengeResult.FAILURE, MFA.verify(null, authenticator, "totp", code));
    assertEquals(ChallengeResult.FAILURE, MFA.verify(null, totp(), "totp", "000000".equals(code) ? "111111" : "000000"));
  }

}
