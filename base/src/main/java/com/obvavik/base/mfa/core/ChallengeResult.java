package com.obvavik.base.mfa.core;

import java.util.Locale;

/**
 * The result of verifying the response to an authentication challenge.
 */
public enum ChallengeResult {

  /** The response is correct. */
  SUCCESS,

  /** The response is wrong, or was already used. */
  FAILURE,

  /** The authenticator type cannot be verified here. */
  UNSUPPORTED;

  /**
   * @return the ID reported to clients, for example "success".
   */
  public String id() {
    return name().toLowerCase(Locale.ROOT);
  }

}
