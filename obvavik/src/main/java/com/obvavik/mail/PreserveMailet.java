/*
 * Incoming mailet variant that marks mail as preserved and takes the user from the recipient local
 * part.
 */
package com.obvavik.mail;

import org.apache.mailet.MailAddress;

public final class PreserveMailet extends IncomingMailet {
  private static final String SUFFIX = "--preserve";

  @Override
  public boolean isPreserve() {
    return true;
  }

  @Override
  public String getUser(MailAddress toAddress) {
    String user = toAddress.getLocalPart();

    if (user.matches("^\".*?\"$")) {
      user = user.replaceAll("(^\")|(\"$)", "");
    }

    // Drops the last ten characters: "docs--preserve" gives "docs".
    return user.substring(0, user.length() - SUFFIX.length());
  }

}
