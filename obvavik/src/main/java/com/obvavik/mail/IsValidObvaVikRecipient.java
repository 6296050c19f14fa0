/*
 * Decides, for each recipient of an incoming mail, whether its local part names something in the
 * database that can take the message, and returns only those recipients. The local part is
 * unquoted and stripped of a trailing "-silent", then split at its first dash: "name//returned"
 * and any name without a numeric prefix are looked up as groups, "N-reply" is checked as an XLink
 * id whose content role must be one of four kinds, and any other "N-role" is taken as a URI id. A
 * recipient that fails is skipped and the reason is stored in the "delivery-error" attribute, so
 * with several failures only the last reason remains. The database is opened once per call and
 * closed in the finally block whatever the outcome.
 */
package com.obvavik.mail;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is called by james to determine if emails are valid.
 */
public final class IsValidObvaVikRecipient extends GenericMatcher {

  /**
   * Mail attribute key holding the MessagingException that explains why a recipient, or the whole
   * match, failed.
   */
  private static final String DELIVERY_ERROR = "delivery-error";

  private static final Logger LOGGER = LoggerFactory.getLogger(IsValidObvaVikRecipient.class);

  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      MessagingException mex = new MessagingException("Failed opening database ("+ex.getMessage()+"), please try again later.", ex);
      // The GeneralError flag marks a failure that concerns the whole mail rather than one
      // address; the same pair of attributes is set for query failures below.
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(DELIVERY_ERROR, mex);
      throw mex;
    }
    Collection<MailAddress> matched = new ArrayList<>();
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      Collection<MailAddress> to = mail.getRecipients();
      for (MailAddress ma : to) {
        String user = ma.getLocalPart();
        // A quoted local part such as "\"5-reply\"" loses only its outer quotes; any inner quotes
        // remain.
        if (user.matches("^\".*?\"$")) {
          user = user.replaceAll("(^\")|(\"$)", "");
        }

        // The suffix is removed before the dash split, so "12-reply-silent" is parsed exactly like
        // "12-reply".
        if (user.endsWith("-silent")) {
          user = user.substring(0, user.length() - "-silent".length());
        }
        // Only the first dash splits: "12-reply" gives prefix 12 and role "reply", while
        // "team-news" has a non-numeric prefix, leaves prefix_num null and is later looked up as
        // the group "team-news".
        int dash = user.indexOf('-');
        String xl_role = null;
        Long prefix_num = null;
        String group_name = null;
        Long reply_to_id = null;
        Long uri_id = null;

        if (dash != -1) {
          xl_role = user.substring(dash + 1);
          try {
            prefix_num = Long.valueOf(user.substring(0, dash));
          } catch (NumberFormatException e) {
            // Ignore
          }
        }

        // The returned form is tested first, so "ops//returned" names group "ops" even when the
        // text before the marker has a numeric prefix.
        int returned = user.indexOf("//returned");
        if (returned != -1) {
          group_name = user.substring(0, returned);

        } else if (prefix_num == null) {
          group_name = user;

        } else if ("reply".equals(xl_role)) {
          try {
            reply_to_id = new Long(user.substring(0, dash));
            try {
              XLink reply_to = DatabaseQuery.getXLinkById(db, reply_to_id);
              if (reply_to == null) {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: " + reply_to_id + " Invalid."));
                continue;
              }

              final String content_role = reply_to.getContentRole();

              // Only these four content roles accept a reply; any other role rejects the
              // recipient.
              if ("Comment".equals(content_role) || "Workflow".equals(content_role)
                  || "File Attachment".equals(content_role)
                  || "Documentation-Note".equals(content_role)) {
                // fall through

              } else {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: " + reply_to_id + " Unsupported type: "
                    + content_role));
                continue;
              }
            } catch (DatabaseException ex) {
              mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: " + reply_to_id + " Invalid."));
              continue;
            }
          } catch (NumberFormatException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid Reply To XLinkId in address: " + ma));
            continue;
          }

        } else {
          try {
            uri_id = new Long(user.substring(0, dash));
          } catch (NumberFormatException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid URIId in address: " + ma));
            continue;
          }
        }
        if (group_name != null) {
          Group grp = DatabaseQuery.getGroupByName(db, group_name);
          if (grp == null) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Group " + group_name + " not found."));
            continue;

          } else if (returned != -1) {
            String forwardAddress = GroupProperties.get(db, grp).getProperty("mailReturnedAddress");
            // A group without a mailReturnedAddress still matches; only a non-empty address that
            // InternetAddress rejects fails the recipient.
            if ((forwardAddress == null) || "".equals(forwardAddress)) {
              // No return address for group
            } else {
              // Check that the forward address is valid
              try {
                new InternetAddress(forwardAddress);
              } catch (AddressException ex) {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid Return Email Address: " + ex.getMessage()));
                continue;
              }
            }
          } else {
            // A plain group name matches only if the group has a general discussion URI.
            URI uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
            if (uri == null) {
              mail.setAttribute(DELIVERY_ERROR, new MessagingException("There is no general comments page for group: "
                  + group_name));
              continue;
            }
          }

        } else {
          try {
            // Reached by both numeric forms: the reply form passes reply_to_id with uri_id null,
            // the URI form the reverse.
            URI uri = URIRule.getContainingURI(db, uri_id, reply_to_id, null);
            if (uri == null) {
              mail.setAttribute(DELIVERY_ERROR, new MessagingException("URI: " + uri_id + " or ReplyID: " + reply_to_id
                  + " Invalid."));
              continue;
            }
          } catch (DatabaseException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("URI: " + uri_id + " or ReplyID: " + reply_to_id + " Invalid."));
            continue;
          }
        }
        matched.add(ma);
      }
      tr.commit();

    } catch (QueryFailedException ex) {
      if (tr != null) {
        tr.abort();
      }
      LOGGER.error("Database query failed", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error connecting to database: "
          + ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(DELIVERY_ERROR, mex);
      throw mex;
    } catch (Exception e) {
      if (tr != null) {
        tr.abort();
      }
      // Any other exception ends the loop early and returns the recipients matched so far instead
      // of rethrowing.
      mail.setAttribute(DELIVERY_ERROR, new MessagingException("Unknown error in matcher: " + e.getMessage(), e));
      return matched;

    } finally {
      // The database was opened before this try, so it is closed on success, on both catch paths
      // and after the rethrow.
      db.close();
      db = null;
    }
    return matched;
  }
}
