package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;

import org.junit.jupiter.api.Test;

class SecurityUtilsTest {

  @Test
  void passwordsAreHashedAndVerified() throws FoundationException {
    String stored = SecurityUtils.encodeAndSaltPassword("c0rrect-Horse");
    assertNotEquals(stored, SecurityUtils.encodeAndSaltPassword("c0rrect-Horse"));
    assertFalse(stored.contains("c0rrect"));
    assertTrue(SecurityUtils.checkPassword("c0rrect-Horse", stored));
    assertFalse(SecurityUtils.checkPassword("c0rrect-horse", stored));
  }

  @Test
  void accountLocksAfterRepeatedFailures() {
    String[] credentials = {"lockme", "secret"};
    for (int i = 0; i < 4; i++) AccountLockout.badLogin("lockme");
    assertFalse(AccountLockout.isLoginLocked("LockMe"));
    AccountLockout.badLogin("lockme");
    assertTrue(AccountLockout.isLoginLocked("LockMe"));
    // Locked before the password is even looked at
    assertThrows(LockedAccountException.class, () -> SecurityUtils.checkPassword(null, credentials, "127.0.0.1"));
    AccountLockout.unlockLogin("lockme");
    assertFalse(AccountLockout.isLoginLocked("lockme"));
  }

}
