package com.obvavik.mail;

import org.apache.mailet.MailAddress;

/**
 * A new implementation of EmailAnnounce to support removed extra double straight quotes around
 * user names if any, which may appear due to a misconfiguration in Sendmail, Postfix or other
 * SMTP agent.
 * 
 * Beware if there is a group named ***--announce, it will overlap with the user without the suffix.
 * 
 */
public final class AnnounceMailet extends IncomingMailet {

  /**
   * Suffix for announce mailbox
   */
  private static final String SUFFIX = "--announce";
  
  @Override
  public boolean isAnnounce() {
    return true;
  }

  @Override
  public String getUser(MailAddress toAddress) {
    String user = toAddress.getLocalPart();
    // remove pointless surrounding double quotes
    if (user.matches("^\".*?\"$")) {
      user = user.replaceAll("(^\")|(\"$)", "");
    }
    // The local part must end with SUFFIX, since the cut is by length only. "team--announce" and
    // "\"team--announce\"" both give "team".
    return user.substring(0, user.length() - SUFFIX.length());
  }

}
