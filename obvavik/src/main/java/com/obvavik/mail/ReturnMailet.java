package com.obvavik.mail;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMailet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards unproccessable mails to mailReturnedAddress.
 * Essentially the catch-all address for those who fail to match too...
 *
 */
public final class ReturnMailet extends GenericMailet {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReturnMailet.class);

  /**
   * Forwards unmatched mail to the return address. The mail is always ghosted afterwards,
   * including on failure or when nothing is sent.
   */
  @Override
  public void service(Mail mail) throws MessagingException {
    try {
      // Lookup order is group, then groupDefault, then global. An empty group value stops the
      // lookup and the mail is dropped.
      String ret_address = Settings.get("group", "mailReturnedAddress");
      if (ret_address == null) {
        ret_address = Settings.get("groupDefault", "mailReturnedAddress");
        if (ret_address == null || ret_address.length() == 0) {
          ret_address = GlobalSettings.get("mailReturnedAddress");
        }
      }

      if (ret_address == null || ret_address.length() == 0) {
        // No return address defined so just delete
        return;

      } else {
        for (MailAddress add : mail.getRecipients()) {
          // If the return address is already a recipient, forwarding would loop back here, so the
          // mail is dropped.
          if (ret_address.equalsIgnoreCase(add.toString())) {
            // Ignore as this is a loop.
            return;
          }
        }
      }

      // Forward the mail to the return address
      try {
        Emails.sendIncomingMail(mail.getMessage(), ret_address, "RETURNED: ");
      } catch (EmailException ex) {
        LOGGER.error("Error sending message", ex);
        throw new MessagingException("ReturnMailet - Error Forwarding Email: " + ex.getMessage());
      }

    } finally {
      // GHOST stops any further processing of this mail, whatever happened above.
      mail.setState(Mail.GHOST);
    }
  }

}
