package com.obvavik.mail;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.base.GenericMailet;

/**
 * A simple mailet to ignore all mail it processes.
 *
 */
public final class IgnoreMailet extends GenericMailet {

  @Override
  public void service(Mail mail) throws MessagingException {
    // GHOST ends processing, so the mail is dropped without delivery.
    mail.setState(Mail.GHOST);
  }

}
