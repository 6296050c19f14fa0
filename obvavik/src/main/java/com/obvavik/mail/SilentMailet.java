package com.obvavik.mail;

import org.apache.mailet.MailAddress;

/**
 * Incoming mailet for silent addresses.
 *
 * <br>Always returns <code>false</code> for broadcasting.
 *
 */
public final class SilentMailet extends IncomingMailet {

  /**
   * The suffix marking a silent address.
   */
  private static final String SILENT_SUFFIX = "--silent";

  @Override
  public boolean isBroadcast() {
    return false;
  }

  @Override
  public String getUser(MailAddress toAddress) {
    String user = toAddress.getLocalPart();

    // Deal with quotes (allowed in the local part)
    if (user.matches("^\".*?\"$")) {
      user = user.replaceAll("(^\")|(\"$)", "");
    }

    if (user.endsWith(SILENT_SUFFIX)) {
      // Return simple ID
      return user.substring(0, user.length() - SILENT_SUFFIX.length());
    }

    return user;
  }

}
