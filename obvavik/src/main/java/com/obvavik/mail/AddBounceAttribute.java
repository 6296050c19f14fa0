package com.obvavik.mail;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.base.GenericMailet;

/**
 * A simple mailet to automatically add an email attribute to identify an email as a bounce.
 */
public final class AddBounceAttribute extends GenericMailet {

  /**
   * Set on every mail this mailet sees. The value is always the string "true", not a Boolean.
   */
  private static final String BOUNCE_ATTRIBUTE = "com.obvavik.mail.Bounce";

  /**
   * @see org.apache.mailet.Mailet#service(org.apache.mailet.Mail)
   */
  @Override
  public void service(Mail mail) throws MessagingException {
    mail.setAttribute(BOUNCE_ATTRIBUTE, "true");
  }

}
