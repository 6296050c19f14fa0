package com.obvavik.mail;

import java.util.Collection;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;

/**
 * Matcher to use if we don't want to process recipients that shouldn't auto-reply.
 *
 */
public final class IsAutoSubmitted extends GenericMatcher {

  /**
   * @see org.apache.mailet.Matcher#match(org.apache.mailet.Mail)
   */
  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {
    // With a null delimiter, JavaMail returns only the first Auto-Submitted header.
    String as = mail.getMessage().getHeader("Auto-Submitted", null);
    // "no" marks a message sent by a person. Any other value matches every recipient, and null
    // means no match.
    if (as != null && !"no".equals(as)) {
      return mail.getRecipients();
    } else {
      return null;
    }
  }

}
