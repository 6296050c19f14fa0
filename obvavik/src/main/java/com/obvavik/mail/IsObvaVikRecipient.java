/*
 * Decides which recipients of an incoming mail belong to this instance by their domain. The
 * allowed domains come from the emailDomain template constant, or, when it holds "pshosts", from
 * every host name stored in the database. Email domains of the organization email-config templates
 * are added to them. Recipients whose domain is in that list are returned. The list is rebuilt for
 * each mail, so the "pshosts" setting costs one database query per message.
 */
package com.obvavik.mail;

import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matcher to check if recipient of message is on the current ObvaVik host.
 *
 */
public final class IsObvaVikRecipient extends GenericMatcher {

  /**
   * The logger for debug
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IsObvaVikRecipient.class);

  /**
   * @see org.apache.mailet.Matcher#match(org.apache.mailet.Mail)
   */
  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {
    // Collect the allowed email domains
    String emailDomain = TemplateConstants.get("emailDomain");
    // Duplicates are possible but harmless, since the list is only used for membership tests.
    List<String> allowedDomains = new ArrayList<>();
    // "pshosts" is a keyword here, not a domain: it replaces the constant with the stored host
    // names.
    if ("pshosts".equals(emailDomain)) {
      allowedDomains.addAll(loadHosts(mail));
    } else {
      allowedDomains.add(emailDomain);
    }

    // domains on template organizations
    OrganizationManager org_manager = OrganizationManager.instance();
    Set<String> configs = org_manager.getEmailConfigTemplates();
    for (String template : configs) {
      EmailConfig config = org_manager.getEmailConfig(template);
      // Templates without a config or without a domain add nothing.
      if (config != null && config.getEmailDomain() != null) {
        allowedDomains.add(config.getEmailDomain());
      }
    }

    Collection<MailAddress> matched = new ArrayList<>();
    // Now we build match
    Collection<MailAddress> to = mail.getRecipients();
    for (MailAddress ma : to) {
      LOGGER.debug("Incoming email for {}@{}", ma.getLocalPart(), ma.getDomain());
      // Membership uses equals against the collected entries, so a recipient domain must match one
      // of them exactly.
      if (allowedDomains.contains(ma.getDomain())) matched.add(ma);
    }
    // The result is never null; it is empty when no recipient matched.
    return matched;
  }

  /**
   * Returns the list of all hosts defined in the instance
   *
   * @param mail    The mail received
   *
   * @return this list
   * @throws MessagingException    If we can't access the database
   */
  private Collection<String> loadHosts(Mail mail) throws MessagingException {
    Database db = null;
    try {
      // An open failure logs the error, marks the mail with a general-error attribute and a
      // delivery-error attribute, and throws, so the whole match fails for this mail.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error opening database: "+ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute("delivery-error", mex);
      throw mex;
    }

    Collection<String> hosts = new ArrayList<>();
    // Declared outside the try so the catch clauses can abort it; it stays null if the constructor
    // throws.
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();

      // Each host's name is taken as an allowed mail domain.
      for (Host h : DatabaseQuery.getAllHostsAlpha(db, false, -1, -1)) {
        hosts.add(h.getName());
      }
      tr.commit();
    } catch (QueryFailedException ex) {
      // A query failure takes this clause and sets both attributes. Other database errors fall to
      // the next clause, which sets only delivery-error and keeps the cause.
      tr.abort();
      LOGGER.error("Database query failed", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error connecting to database: "+ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute("delivery-error", mex);
      throw mex;
    } catch (DatabaseException ex) {
      // The null check covers a failure in the Transaction constructor, before tr is assigned.
      if (tr != null) tr.abort();
      MessagingException me = new MessagingException("Unknown error in matcher: " + ex.getMessage(), ex);
      mail.setAttribute("delivery-error", me);
      throw me;
    } finally {
      // Reached only once the database is open, since an open failure throws before the try.
      db.close();
      db = null;
    }

    return hosts;
  }

}
