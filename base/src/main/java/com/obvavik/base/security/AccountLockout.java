package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locks accounts after repeated failed sign-in or password-reset attempts.
 *
 * <p>The settings (global properties) are <code>lockoutAttempts</code> (default 5) failed sign-ins
 * within <code>lockoutMinutes</code> (default 30), which is also how long the account stays
 * locked; <code>resetPasswordAttempts</code> (default 5) and <code>resetPasswordLockoutMinutes</code>
 * (default 60) for password resets. Accounts are identified by username or email, in any case.
 */
public final class AccountLockout {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccountLockout.class);

  /**
   * Failed attempts of one account.
   */
  private static final class Attempts {
    private int count;
    private long first;
    private long lockedUntil;
  }

  private static final Map<String, Attempts> LOGINS = new ConcurrentHashMap<>();

  private static final Map<String, Attempts> RESETS = new ConcurrentHashMap<>();

  private static volatile int loginAttempts = 5;
  private static volatile long loginMillis = 30 * 60000L;
  private static volatile int resetAttempts = 5;
  private static volatile long resetMillis = 60 * 60000L;

  private AccountLockout() {
  }

  /**
   * Reads the lockout settings again.
   */
  public static void retrieveSettings() {
    loginAttempts = GlobalSettings.getInt("lockoutAttempts", 5);
    loginMillis = GlobalSettings.getInt("lockoutMinutes", 30) * 60000L;
    resetAttempts = GlobalSettings.getInt("resetPasswordAttempts", 5);
    resetMillis = GlobalSettings.getInt("resetPasswordLockoutMinutes", 60) * 60000L;
  }

  /**
   * @return <code>true</code> if sign-in is locked for this account.
   */
  public static boolean isLoginLocked(@Nullable String account) {
    return isLocked(LOGINS, account);
  }

  /**
   * Records a failed sign-in; locks the account when there are too many.
   *
   * @return <code>true</code> if the account is now locked.
   */
  public static boolean badLogin(@Nullable String account) {
    return bad(LOGINS, account, loginAttempts, loginMillis);
  }

  public static void unlockLogin(@Nullable String account) {
    if (account != null) LOGINS.remove(key(account));
  }

  public static boolean isResetPasswordLocked(@Nullable String account) {
    return isLocked(RESETS, account);
  }

  /**
   * Records a failed or suspicious password reset; locks resets when there are too many.
   */
  public static void badResetPassword(@Nullable String account) {
    bad(RESETS, account, resetAttempts, resetMillis);
  }

  /**
   * Locks password resets for this account now.
   */
  public static void lockResetPassword(@Nullable String account) {
    if (account == null) return;
    Attempts a = RESETS.computeIfAbsent(key(account), k -> new Attempts());
    synchronized (a) {
      a.lockedUntil = System.currentTimeMillis() + resetMillis;
    }
  }

  public static void unlockResetPassword(@Nullable String account) {
    if (account != null) RESETS.remove(key(account));
  }

  private static boolean isLocked(Map<String, Attempts> map, @Nullable String account) {
    if (account == null) return false;
    Attempts a = map.get(key(account));
    if (a == null) return false;
    synchronized (a) {
      return a.lockedUntil > System.currentTimeMillis();
    }
  }

  private static boolean bad(Map<String, Attempts> map, @Nullable String account, int max, long millis) {
    if (account == null) return false;
    long now = System.currentTimeMillis();
    Attempts a = map.computeIfAbsent(key(account), k -> new Attempts());
    synchronized (a) {
      // Failures older than the period are forgotten
      if (now - a.first > millis) {
        a.count = 0;
        a.first = now;
      }
      a.count++;
      if (a.count >= max) {
        a.lockedUntil = now + millis;
        a.count = 0;
        LOGGER.warn("Account {} locked after {} failed attempts", account, max);
        return true;
      }
      return a.lockedUntil > now;
    }
  }

  private static String key(String account) {
    return account.toLowerCase(Locale.ROOT);
  }

}
