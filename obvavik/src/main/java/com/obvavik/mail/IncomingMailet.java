/*
 * Turns each incoming email into a stored comment (an XLink) and sends out the emails that follow
 * from it. service opens one Database per mail and calls handleTo for each recipient. handleTo
 * reads the recipient's local part as a group name, a reply target or a URI id with fragment, and
 * finds the target URI inside a Transaction. It then picks groups and a moderator with
 * loadGroupsAndModerator, inserts the XLink, and fills its text through parseMessage. Attachments
 * become URIs, and the comment is then rejected, treated as out-of-office, or sent out. The static
 * shutdown flag and the isBroadcast, isAnnounce and isPreserve hooks control this flow.
 */
package com.obvavik.mail;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mail.MessageHandler;
import com.obvavik.base.mail.MessageReceived;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMailet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiving mailing list
 *
 */

public class IncomingMailet extends GenericMailet {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailet.class);

  // disable the mailer
  public static boolean shutdown = false;

  /**
   * Drops an optional leading bracketed tag and an optional "(Task)" or "(Workflow)" marker, then
   * captures the rest; for example "[dev] (Task) Fix login" gives group 1 = "Fix login". Because
   * the capture needs at least one character, an empty string does not match.
   */
  private final static Pattern EMAIL_TITLE = Pattern.compile("(?:\\[[^\\]]*\\])?\\s*(?:\\((?:Task|Workflow)\\))?\\s*(.+)");

  /**
   * Processes the mail for each of its recipients.
   *
   * @param mail the mail to process
   * @throws MessagingException
   */

  @Override
  public final void service(Mail mail) throws MessagingException {
    // While shutdown is set, the mail is refused before any database is opened. The GeneralError
    // and delivery-error attributes are set so later mail processing can report why.
    if (shutdown) {
      MessagingException mex = new MessagingException("Please try again later, ObvaVik is currently shutting down.");
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute("delivery-error", mex);
      throw mex;
    }
    // Set to false only just before handleException, which always throws, so the mail reaches the
    // GHOST step only when no recipient threw.
    boolean success = true;
    Database db = null;
    try { // Open the database
      // A single connection serves every recipient of this mail, and the finally block below
      // closes it whether the loop ends normally or by exception.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error opening database: " + ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute("delivery-error", mex);
      throw mex;
    }
    try {
      Collection<MailAddress> to = mail.getRecipients();
      // Recipients are handled in order. Because handleException rethrows, the first failing
      // recipient ends the loop, and any later recipients are not processed.
      for (MailAddress mailAddress : to) {
        try {
          handleTo(mail, mailAddress, db);
        } catch (MessagingException ex) {
          success = false;
          handleException(ex, mail);
        }
      }
    } finally {
      db.close();
      db = null;
    }
    if (success) {
      // Setting Mail.GHOST tells the mailet container that this mail needs no further processing
      // or delivery.
      mail.setState(Mail.GHOST);
    }
  }

  /**
   * Log the exception and re-throw it.
   *
   * @param ex   The exception to be throws
   * @param mail mail being process
   * @throws MessagingException an exception
   */
  private void handleException(Exception ex, Mail mail) throws MessagingException {
    // Always throws. A MessagingException is rethrown as is, and any other exception is wrapped
    // with its message; in both cases the thrown exception is stored in the delivery-error
    // attribute first.
    LOGGER.error("Error while parsing email", ex);
    if (ex instanceof MessagingException) {
      mail.setAttribute("delivery-error", ex);
      throw (MessagingException) ex;
    } else {
      MessagingException mex = new MessagingException("Error handling email: " + ex.getMessage(), ex);
      mail.setAttribute("delivery-error", mex);
      throw mex;
    }
  }

  /**
   * Get the user from MailAddress
   *
   * @param toAddress the address
   * @return Returns the user.
   */

  public String getUser(MailAddress toAddress) {
    String user = toAddress.getLocalPart();
    // A quoted local part such as "\"devteam\"" has its surrounding double quotes removed, giving
    // devteam. An unquoted part is returned as it is.
    if (user.matches("^\".*?\"$")) {
      user = user.replaceAll("(^\")|(\"$)", "");
    }
    return user;
  }

  /**
   * is this mailer a broadcasting mailer?
   *
   * @return The broadcast
   */
  public boolean isBroadcast() {
    // Hook read by handleTo. When true, an accepted comment without a moderator is sent to the
    // list; when false, every group needs the sender to be a contributor.
    return true;
  }

  /**
   * is this an Announce mailer?
   *
   * @return The Announce
   */
  public boolean isAnnounce() {
    // When true, the sender must be a contributor in every group, and notifications use
    // Notify.ANNOUNCE.
    return false;
  }

  /**
   * is this a Preserve mailer?
   *
   * @return The Preserve
   */
  public boolean isPreserve() {
    // When true, the sender must be a manager of every group, the MessageHandler keeps the
    // original message, and the preserved-mail notification path is used.
    return false;
  }

  /**
   * Handles the 'To:' email: creating a comment and notifying people of the new comment.
   *
   * @param mail      The mail to process
   * @param toAddress The to address
   * @throws javax.mail.MessagingException a messaging exception
   */
  private void handleTo(Mail mail, MailAddress toAddress, Database db) throws MessagingException {
    // Get the part of the email to the left of the first @
    String user = getUser(toAddress);
    // The local part is split at its first dash. For example "42-reply" gives prefix 42 and role
    // "reply", "17-intro" gives URI 17 with fragment "intro", and "eng-docs" has a non-numeric
    // prefix and is treated as a group name.
    int dash = user.indexOf('-');
    String xl_role = null;
    Long prefix_num = null;
    Long reply_to_id = null;
    Long uri_id = null;
    String fragment = null;
    String group_name = null;
    Group xlGroup = null;
    Date today = new Date();
    if (dash != -1) {
      xl_role = user.substring(dash + 1);
      try {
        // prefix_num only chooses between the group form and the numeric forms; a prefix that
        // fails to parse makes the whole local part a group name.
        prefix_num = new Long(user.substring(0, dash));
      } catch (NumberFormatException ex) {
        prefix_num = null;
      }
    }
    // is this a return to sender address, like [group name]//returned@...
    int returned = user.indexOf("//returned");
    // The "//returned" form is checked first, so "devteam//returned" always means a returned mail
    // for group devteam, even if the name contains a dash.
    if (returned != -1) {
      group_name = user.substring(0, returned);
    } else if (prefix_num == null) {
      // Get the group from the email address
      group_name = user;
    } else if ("reply".equals(xl_role)) {
      try {
        // Get the xlink id to reply to from the email address
        reply_to_id = new Long(user.substring(0, dash));
      } catch (NumberFormatException ex) {
        String error_msg = "Invalid Reply To XLinkId in address: " + toAddress;
        LOGGER.error(error_msg, ex);
        throw new MessagingException(error_msg);
      }
    } else {
      try {
        // Get the uriid this comment should be on from the email address
        uri_id = new Long(user.substring(0, dash));
        // Get the fragment to attach the comment from the email from the email address
        fragment = xl_role;
      } catch (NumberFormatException ex) {
        String error_msg = "Invalid URIId in address: " + toAddress;
        LOGGER.error(error_msg, ex);
        throw new MessagingException(error_msg);
      }
    }
    // Every database change below happens inside this transaction. The outer catch blocks at the
    // end of the method abort it on a MessagingException or a DatabaseException.
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      URI uri;
      try {
        if (group_name != null) {
          Group grp = DatabaseQuery.getGroupByName(db, group_name);

          if (grp == null) {
            tr.abort();
            throw new MessagingException("Group: " + group_name + " Not found.");
          } else if (returned != -1) {
            //get returned address property.
            String returnedAddress;
            try {
              // A returned mail never creates a comment. It is only forwarded to the group's
              // mailReturnedAddress with a "RETURNED: " subject prefix. Failures to load
              // properties or to send are logged, and the transaction is still committed.
              returnedAddress = GroupProperties.get(db, grp).getProperty("mailReturnedAddress");
            } catch (IOException ex) {
              returnedAddress = null;
              log("Failed to load group properties for "+grp.getName(), ex);
              LOGGER.error("Failed to load group properties for {}", grp.getName(), ex);
            }
            if (!Strings.isEmpty(returnedAddress)) {
              try {
                Emails.sendIncomingMail(mail.getMessage(), returnedAddress, "RETURNED: ");
              } catch (EmailException ex) {
                log("Failed to send returned email to "+returnedAddress, ex);
                LOGGER.error("Failed to send returned email to {}", returnedAddress, ex);
              }
            }
            tr.commit();
            return;
          }
          xlGroup = grp;
          // A mail to a group address becomes a comment on the group's general discussion page,
          // placed at the "default" fragment.
          uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
          if (uri == null) {
            String gpname = grp.getName();
            tr.abort();
            throw new MessagingException("There is no general comments page for group: " + gpname);
          }
          uri_id = uri.getId();
          fragment = "default";
        } else {
          // Look up the uri for this URIId
          if (uri_id != null) {
            // An unknown URI id throws here, and the outer MessagingException catch aborts the
            // transaction.
            uri = DatabaseQuery.getURIById(db, uri_id);
            if (uri == null) {
              throw new MessagingException("URIId not found: " + uri_id);
            }
          } else {
            // Get the xlink that the comment is in reply to
            XLink xl = DatabaseQuery.getXLinkById(db, reply_to_id);
            if (xl == null) {
              throw new MessagingException("XLinkId not found: " + reply_to_id);
            }
            // Get the locator that that xlink is on
            Locator loc = LocatorRule.getLocatorByXLink(db, xl);
            // For a reply, the target URI is the page whose locator holds the XLink being replied
            // to.
            uri = loc.getURI();
          }
          if (uri == null) {
            tr.abort();
            throw new MessagingException("URI: " + uri_id + " or ReplyID: " + reply_to_id + " Invalid.");
          }
        }
      } catch (DatabaseException ex) {
        // Database failures during lookup are marked as GeneralError and turned into a "try again
        // later" MessagingException.
        if (tr != null) tr.abort();
        LOGGER.error("Database error while parsing an email", ex);
        MessagingException mex = new MessagingException("Please try again later, there was an error connecting to database: " + ex.getMessage());
        mail.setAttribute("com.obvavik.mail.GeneralError", "true");
        mail.setAttribute("delivery-error", mex);
        throw mex;
      }
      // Find out what kind of contents they are replying to
      XLink reply_to = null;
      XLink threadRoot = null;
      String role = "Comment";
      // status history
      String last_status = null;
      Member last_assignedto = null;
      String last_priority = null;
      Date last_duedate = null;
      // is this a reply from an email.
      boolean strip_footer = false;
      // did we reply to a specific comment?
      if (reply_to_id != null) {
        // The reply target is fetched again for its role, thread and workflow state. strip_footer
        // later tells parseMessage that this is a reply from email.
        reply_to = DatabaseQuery.getXLinkById(db, reply_to_id);
        if (reply_to != null) {
          strip_footer = true;
          // Replies to Documentation or Documentation-Note become Documentation-Note, and replies
          // to Workflow stay Workflow. Every other reply keeps the default "Comment" role.
          if ("Documentation".equals(reply_to.getContentRole()) || "Documentation-Note".equals(reply_to.getContentRole())) {
            role = "Documentation-Note";
          } else {
            if ("Workflow".equals(reply_to.getContentRole())) {
              role = "Workflow";
            }
          }
          threadRoot = XLinks.getThreadRoot(reply_to);
          // check last status update
          if (!"Documentation-Release".equals(reply_to.getContentRole())
              && !"Documentation-Version".equals(reply_to.getContentRole())) {
            // The last element returned by the status query wins, and the thread root is used when
            // no reply has a status. The new comment then carries over the thread's current
            // status, assignee, priority and due date.
            Collection<XLink> reps = DatabaseQuery.getRepliesByStatusNotNull(db, threadRoot);
            XLink lastone = threadRoot;
            for (XLink rep : reps) {
              lastone = rep;
            }
            if (lastone != null) {
              last_status = lastone.getStatus();
              last_assignedto = lastone.getAssignedTo();
              last_priority = lastone.getPriority();
              last_duedate = lastone.getDueDate();
            }
          }
        }
      }
      String title = stripSubjectPrefix(mail.getMessage().getSubject());
      // Get the poster of the comment (could be null - if they are not on the system)
      InternetAddress froma = (InternetAddress) mail.getMessage().getFrom()[0];
      // Matching first on full name and email, then on email alone, lets a member be found even if
      // their mail client sends a different display name.
      Member mem = DatabaseQuery.getMemberByFullNameEmail(db, froma.getPersonal(), froma.getAddress());
      // if not found match against email so different full name can be validated against a single one.
      if (mem == null) {
        mem = DatabaseQuery.getMemberByEmail(db, froma.getAddress());
      }
      String username = null;
      Long memberid = null;
      if (mem != null) {
        username = mem.getUsername();
        memberid = mem.getId();
      }
      UserDetailsManager user_manager = new UserDetailsManager();
      // For senders who are not members, memberid stays null and is passed on as is.
      UserDetails details = user_manager.get(db, memberid, false);
      Collection<Group> grpc = new ArrayList<>();
      // if it is a reply we should use the same moderator.
      Member moderator = loadGroupsAndModerator(uri, reply_to, db, details, memberid, grpc);
      // deal parts not allowed by groups.
      boolean failedPermissions = false; //for permissions
      // Preserved or Announce but not enough permissions
      if (isAnnounce() || isPreserve() || !isBroadcast()) {
        // With the default hooks (broadcast true, announce and preserve false) this check is
        // skipped. Otherwise a single group that fails the role test marks the whole mail as
        // failing permissions.
        for (Group group : grpc) {
          boolean contrib = MemberRule.isContributorForGroup(details, group.getName());
          boolean manager = MemberRule.isManagerForGroup(details, group.getName());
          if (isPreserve() && !manager ||
              isAnnounce() && !contrib ||
              !isBroadcast() && !contrib) {
            failedPermissions = true;
          }
        }
      }
      // A group address already fixed xlGroup. In every other case the main group among the
      // selected groups is used.
      if (xlGroup == null) {
        xlGroup = XLinkRule.getMainGroup(grpc);
      }
      // look at the group
      Properties groupProps;
      try {
        // If the properties cannot be loaded, an empty Properties is used, so every property
        // lookup below falls back to its default.
        groupProps = GroupProperties.get(db, xlGroup);
      } catch (IOException e) {
        groupProps = new Properties();
        log("Failed to load group properties for group "+xlGroup.getName(), e);
      }
      // if an email reply, use the old title
      if (reply_to != null) {
        //titles and no titles with mailNewThreadByTitle, it's a new thread.
        String orig_title = reply_to.getContentTitle();
        // A reply keeps the original thread title unless mailNewThreadByTitle is "true" and the
        // new subject does not contain it. For example, original "Budget" and subject "Re: Budget
        // update" keep "Budget", while "Holiday plans" starts a new comment at fragment "default".
        if (orig_title == null || "".equals(orig_title.trim())) {
          orig_title = "No title";
        }
        if (!title.contains(orig_title) && "true".equals(groupProps.getProperty("mailNewThreadByTitle"))) {
          reply_to = null;
          reply_to_id = null;
          fragment = "default";
        } else {
          title = orig_title;
        }
      }
      // Titles longer than 250 characters are cut to their first 250.
      title = ((title.length() > 250) ? title.substring(0, 250) : title);
      // has it reach the comment attaching limit
      boolean[] exceed = autoResponderLimitExceeded(today, threadRoot, uri, fragment, db, froma.getAddress());
      if (exceed[1]) {
        throw new MessagingException("Auto responder limit exceeded on: " + toAddress);
      }
      boolean autoResponderLimit = exceed[0];
      // Create the comment
      XLink xl = XLink.create(db);
      xl.setContentRole(role);
      // Set the xlinks accepted status
      xl.setAccepted(moderator == null);
      xl.setModeratorOnly(false);
      xl.setContentTitle(title);
      if (mem != null) {
        xl.setMember(mem);
      } else {
        // Non-members are stored by display name and address; an empty or missing display name
        // becomes "Unknown".
        xl.setAuthorName((froma.getPersonal() != null && !froma.getPersonal().isEmpty()) ? froma.getPersonal() : "Unknown");
        xl.setAuthorEmail(froma.getAddress());
      }
      xl.setDate(today);
      xl.setStatus(last_status);
      xl.setPriority(last_priority);
      xl.setAssignedTo(last_assignedto);
      xl.setDueDate(last_duedate);
      XLinkRule.addGroups(db, xl, grpc);
      if (moderator != null) {
        xl.setAssignedTo(moderator);
        xl.setAssignedDate(today);
      }
      // insert returns the stored XLink, and this returned object is the one used from here on.
      xl = xl.insert(db);
      boolean found_out_of_office = false;
      // Check if it is possibly an out of office email
      String out_of_office_str = TemplateConstants.get("outOfOfficeString", "out of the office,out of office");
      int out_of_office_limit = Integer.valueOf(TemplateConstants.get("outOfOfficeLimit", "2"));
      if (out_of_office_str != null && out_of_office_limit != 0 && mem != null && mail.getMessage().getSubject() != null) {
        String[] to_look_for = Strings.split(out_of_office_str.toLowerCase(), ',');
        for (int i = 0; !found_out_of_office && i < to_look_for.length; i++) {
          found_out_of_office = mail.getMessage().getSubject().toLowerCase().indexOf(to_look_for[i].trim()) != -1;
        }
      }
      // Any of these three causes makes parseMessage skip attachments, and it also sends the mail
      // to the reject or out-of-office branch below.
      boolean rejected = grpc.isEmpty() || failedPermissions || found_out_of_office;
      // parse the email message hereinafter
      MessageReceived received = parseMessage(mail.getMessage(), getHeaders(mail, toAddress), xl, strip_footer, xlGroup, groupProps, rejected, db);
      // if attach to Documentation-Version or Documentation-Release,
      // the comment should be linked to URI level
      if (reply_to != null
          && ("Documentation-Release".equals(reply_to.getContentRole())
          || "Documentation-Version".equals(reply_to.getContentRole()))) {
        // Comments on Documentation-Release or Documentation-Version entries are attached to the
        // page itself rather than threaded under them.
        reply_to_id = null;
        fragment = "default";
      }
      XLinkRule.addXLink(db, xl, uri, fragment, reply_to_id);
      Iterator<String> iter = received.getAttachmentURIs();
      ChangesManager changes = ChangesManager.getInstance();
      // The batch name joins in the username, so for a non-member it reads "from null".
      String batch = "Attachments to email from " + username;
      changes.startBatch(db, batch);
      while (iter.hasNext()) {
        String path = iter.next();
        // check the existing of parent folder, if not, create it;
        ensureParentURIsExist(uri.getScheme(),
            uri.getHost().getName(),
            uri.getPort(), path, db, tr, mem, changes);
        String usertitle = received.getAttachmentUserTitle(path);
        String extension = path.substring(1 + path.lastIndexOf('.'));
        String type = Settings.get("mime", extension, "application/octet-stream");
        URI auri = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(
            db, tr, uri.getScheme(), uri.getHost().getName(), uri.getPort(),
            path, null, null, usertitle, type, true);
        if (auri != null) {
          // The size is taken from the file on disk when it exists; otherwise it is not set.
          File f = new File(URIRule.getRealPath(Settings.getContextPath(), path));
          if (f.exists()) {
            auri.setSize(f.length());
          }
          // find the page and link the attachment to it
          String loctitle = usertitle;
          if (usertitle == null) {
            String[] filename = URIRule.getFilename(auri);
            // With no user title, the locator title is the two parts returned by getFilename
            // joined together.
            loctitle = filename[0] + filename[1];
          }
          URIRule.addURIHistoryXLink(auri, mem, auri.getDateCreated(), "creation", null, db);
          LocatorRule.addXLinkToLocator(db, xl, auri, "default",
              "page-link",
              "file-attachment",
              loctitle);
          // Each attachment is committed before its change notification is sent, so the new URI is
          // stored before that notification goes out.
          tr.commitAndStart();
          // let's push the stuff out to the listeners/e-mails etc
          changes.createURI(db, batch, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()));
        } else {
          log("Failed to create URI for attachment " + path);
        }
      }
      changes.completeBatch(db, batch);
      tr.commitAndStart();
      //for the rejected messages
      try {
        // Rejection path: send the reject notice for the group of the reply target or page. Then
        // forward the original mail to the page group's mailRejectedAddress with a "REJECTED: "
        // prefix, and delete the XLink. Notification failures are only logged, so the delete still
        // runs.
        if (grpc.isEmpty() || failedPermissions) {
          try {
            Group mgroup = null;
            // find the group
            if (reply_to != null) {
              mgroup = XLinkRule.getMainGroup(reply_to);
            } else {
              if (uri != null) {
                mgroup = URIRule.getGroupForURI(db, uri.getId());
              }
            }
            Emails.sendRejectMessage(db, xl, mgroup);
            // check if there is an mailRejectedAddress
            Group reject_grp = URIRule.getGroupForURI(db, uri.getId());
            if (reject_grp != null) {
              String rejectAddress = GroupProperties.get(db, reject_grp).getProperty("mailRejectedAddress");
              if (rejectAddress != null && !"".equals(rejectAddress)) {
                Emails.sendIncomingMail(mail.getMessage(), rejectAddress, "REJECTED: ");
              }
            }
          } catch (DatabaseException | IOException | MessagingException ex) {
            LOGGER.error("Rejected Comment Notification Not Sent for XLinkId: {}", xl.getId(), ex);
          }
          XLinkRule.deleteXLink(db, xl, null);
        } else if (found_out_of_office) {
          // mem is non-null here because the out-of-office check requires a member. For example,
          // with a limit of 2 the first bounce sends a warning; the second reaches the limit, adds
          // flag 'v' to the submit preferences and sends the final notice. The XLink is deleted in
          // both cases.
          int nb_of_bounced = (mem.getBounceReceived() == null) ? 1 : mem.getBounceReceived() + 1;
          mem.setBounceReceived(nb_of_bounced);
          try {
            if (nb_of_bounced >= out_of_office_limit) {
              mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'v'));
              Emails.sendOutOfOffice(db, xlGroup, xl, false);
            } else {
              Emails.sendOutOfOffice(db, xlGroup, xl, true);
            }
          } catch (EmailException ex) {
            LOGGER.error("Out of Office Warning Not Sent for XLinkId: {}", xl.getId(), ex);
          }
          XLinkRule.deleteXLink(db, xl, null);
        } else {
          // not rejected/out of office.
          // has been filtered for permissions
          // Auto create to begin with
          if (!rejected) {
            // Only accepted comments reach this branch; createComment publishes the new comment to
            // change listeners for its groups.
            ChangesManager.getInstance().createComment(db, xl, grpc);
          }
          if (autoResponderLimit) {
            Emails.sendAutoResponder(db, xl);
          }
          // if moderator
          if (moderator != null) {
            // A moderated comment is only sent to the moderator for acceptance; the list gets
            // nothing until then.
            Emails.sendAcceptComment(db, xlGroup, xl, false);
          } else if (isBroadcast()) {
            if (isPreserve()) {
              Emails.sendPreservedIncomingMailComment(db, received, xl);
            } else {
              Map<String, Map<String, String>> recipients = new HashMap<>();
              // Set To recipients
              // avoid sending to the sending email address
              Address[] tos = mail.getMessage().getRecipients(Message.RecipientType.TO);
              if (tos != null) {
                Map<String, String> map = new HashMap<>();
                for (Address to : tos) {
                  InternetAddress add = (InternetAddress) to;
                  if (!toAddress.toInternetAddress().getAddress().equals(add.getAddress())) {
                    map.put(add.getAddress(), add.getPersonal() == null ? "" : add.getPersonal());
                  }
                }
                recipients.put("to", map);
              }
              // set CC recipients
              Address[] ccs = mail.getMessage().getRecipients(Message.RecipientType.CC);
              if (ccs != null) {
                Map<String, String> map = new HashMap<>();
                for (Address cc : ccs) {
                  InternetAddress add = (InternetAddress) cc;
                  if (!toAddress.toInternetAddress().getAddress().equals(add.getAddress())) {
                    map.put(add.getAddress(), add.getPersonal() == null ? "" : add.getPersonal());
                  }
                }
                recipients.put("cc", map);
              }
              // The notify level is ANNOUNCE for announce mailers. Otherwise it is MINIMAL when
              // the comment carries an assignee inherited from the thread, and NORMAL otherwise.
              Emails.sendNewComment(db, xl, recipients, received.getXHTMLMailPart(),
                  isAnnounce() ? Notify.ANNOUNCE :
                      (xl.getAssignedTo() != null) ? Notify.MINIMAL : Notify.NORMAL,
                  false, false, false);
            }
          }
          if (mem != null) {
            // A mail that is posted and not out-of-office resets the member's bounce count to
            // zero.
            mem.setBounceReceived(0);
          }
        }
      } catch (EmailException ex) {
        // Failures in this notification stage are logged and not rethrown, so the mail still
        // counts as handled.
        LOGGER.error("Notification Not Sent for XLinkId: {}", xl.getId(), ex);
        tr.abort();
      } catch (Exception ex) {
        LOGGER.error("Notification Not Sent for XLinkId: {}: Foundation Error", xl.getId(), ex);
        tr.abort();
      }
      tr.commit();
    } catch (MessagingException e) {
      // Aborts the transaction, then passes the MessagingException up to service, which records it
      // as the delivery error.
      tr.abort();
      throw e;
    } catch (DatabaseException e) {
      tr.abort();
      LOGGER.error("Failed to process incoming email: database communication failure", e);
      throw new MessagingException("Failed to process incoming email: database communication failure", e);
    }
  }

  /**
   * Strip re:, fwd and task ids from the subject.
   * @param title the title
   * @return the stripped subject
   */
  public static String stripSubjectPrefix(String title) {
    // Null or blank subjects become "No title". For example, "Re: Fwd: [dev] (Workflow) Release
    // plan" loses "Re:" and "Fwd:" in the loop, then the pattern leaves "Release plan". A subject
    // of just "Re:" ends as "".
    if (title == null || "".equals(title.trim())) {
      title = "No title";
    } else {
      // For re and fwd subjects
      title = title.trim();
      // The prefix check ignores case, and the loop strips repeated prefixes one at a time.
      while (title.toLowerCase().startsWith("re:") || title.toLowerCase().startsWith("fwd:")) {
        title = title.substring(title.toLowerCase().startsWith("re:") ? 3 : 4).trim();
      }
      title = title.trim();
      Matcher match = EMAIL_TITLE.matcher(title);
      if (match.find()) {
        title = match.group(1);
      }
    }
    return title;
  }

  private void ensureParentURIsExist(String scheme, String host, Integer port,
                                     String path,
                                     Database db, Transaction tr, Member author,
                                     ChangesManager changes
  ) throws DatabaseException {
    // Drops the last path segment; for example "/docs/a/b.pdf" gives "/docs/a".
    String parentPath = path.replaceFirst("/[^/]*$", "");
    URI u = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, parentPath);
    if (u != null) return;
    GroupURI guri = DatabaseQuery.getGroupURIBySchemeHostPortPath(db, scheme, host, port, parentPath + "/*");
    if (guri != null) return;
    // A missing parent is created as a "folder" URI, committed, and announced. The method then
    // calls itself on that parent, so missing ancestors are created from the bottom up.
    u = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleType(db, null,
        scheme, host, port, parentPath,
        null, null, null,
        "folder", true);
    if (u != null) {
      tr.commitAndStart();
      // push change out
      changes.createURI(db, u, DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
      ensureParentURIsExist(scheme, host, port, parentPath, db, tr, author, changes);
    }
  }

  /**
   * If the last comment is between this one and X minutes ago or this is the Yth comment, then send auto-responder
   */
  private boolean[] autoResponderLimitExceeded(Date today, XLink threadRoot, URI uri, String fragment, Database db, String from) {
    // Counts this sender's comments since autoResponderMinutes ago (default 90). It returns {send
    // auto-responder, refuse}, and refusal comes autoResponderWarnings (default 5) posts after the
    // auto-responder threshold.
    int auto_minutes = Integer.valueOf(TemplateConstants.get("autoResponderMinutes", "90"));
    int auto_warnings = Integer.valueOf(TemplateConstants.get("autoResponderWarnings", "5"));
    Calendar check_cal = new GregorianCalendar();
    check_cal.setTime(today);
    check_cal.add(Calendar.MINUTE, -auto_minutes);
    Date check_date = check_cal.getTime();
    int check_num = 0;
    if (threadRoot != null) {
      Collection<XLink> xl_col;
      // Date limiting
      try {
        // In a thread, only replies under the same root from this address count. With the
        // defaults, 10 to 14 recent replies give {true,false} and 15 or more give {true,true}. If
        // the query fails, the method returns {false,false}.
        xl_col = DatabaseQuery.getRepliesByAuthorEmailDateAfter(db, threadRoot, from, check_date);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load replies to compute auto responder limit", ex);
        return new boolean[]{false, false};
      }
      check_num = xl_col.size();
      int auto_reply_limit = Integer.valueOf(TemplateConstants.get("autoResponderReplyLimit", "10"));
      return new boolean[]{check_num >= auto_reply_limit, check_num >= auto_reply_limit + auto_warnings};
    } else {
      // Outside a thread, the count covers XLinks by this address on locators of the URI whose
      // fragment equals the target fragment, compared against autoResponderLimit (default 25). If
      // several locators match, the last one's count is used.
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, fragment));
      while (loci.hasNext()) {
        Locator loc = loci.next();
        if (loc.getFragment().equals(fragment)) {
          Collection<LocatorForXLink> lfx_col = loc.getXLinksForLocatorCol(Predicates.predicateXLinkForLocatorAuthorEmailDateAfter(db, from, check_date));
          check_num = lfx_col.size();
        }
      }
      int auto_limit = Integer.valueOf(TemplateConstants.get("autoResponderLimit", "25"));
      return new boolean[]{check_num >= auto_limit, check_num >= auto_limit + auto_warnings};
    }
  }

  /**
   * groups is an output parameter, and the returned member is the moderator or null. When no group
   * remains, groups is left unchanged and null is returned.
   */
  private Member loadGroupsAndModerator(URI uri, XLink replyTo, Database db, UserDetails details, Long memberid, Collection<Group> groups) throws MessagingException, DatabaseException {
    Collection<Group> grpc = null;
    if (replyTo != null) {
      // A reply keeps the groups of the replied XLink. For a page that is not external, those
      // groups are narrowed to the groups of the page.
      grpc = XLinkRule.getGroups(replyTo);
      if (!uri.getExternal()) {
        grpc = GroupRule.removeNonURIGroupsSubgroups(grpc, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()), memberid);
      }
    } else {
      // Use the default group of the URI if accessible and not common, otherwise all groups of the URI
      Group def_group = URIRule.getDefaultGroupForURI(uri);
      // A new comment goes to the page's default group only if the sender can access it and it is
      // not a common group; otherwise it goes to all groups of the page.
      if (def_group != null && GroupRule.userHasAccess(def_group, details)) {
        if (!GroupRule.isCommonGroup(def_group)) {
          grpc = Collections.singleton(def_group);
        }
      }
      if (grpc == null) {
        grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      }
    }
    if (grpc != null && !grpc.isEmpty()) {
      // Check if the member is a moderator for any of them
      // Check if the member is a contributer for any of them
      grpc = MemberRule.removeNonMemberGroups(grpc, details.flags());
      grpc = GroupRule.removeCommonGroups(grpc);
      Member moderator = null;
      for (Group grp : grpc) {
        // A moderator is looked up for each group where the sender is not a contributor, or where
        // email moderation is required. If several groups have one, the last one found is used.
        if (!(MemberRule.isContributorForGroup(details, grp.getName()) && !GroupRule.emailModerationRequired(grp))) {
          MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId());
          if (mod != null) {
            moderator = mod.getMember();
          }
        }
      }
      groups.addAll(grpc);
      return moderator;
    } else {
      return null;
    }
  }

  private String getHeaders(Mail mail, MailAddress toAddress) throws MessagingException {
    // The first address of each To and CC header line (the text between < and > when present) is
    // compared case-insensitively with this list address.
    String thisaddress = toAddress.getLocalPart() + '@' + toAddress.getDomain();
    Enumeration<String> headerLines = mail.getMessage().getMatchingHeaderLines(new String[]{"To", "CC"});
    boolean addHeaders = false;
    //if To or CC is not the same as current (this) address,
    //add all to headers;
    while (!addHeaders && headerLines.hasMoreElements()) {
      String line = headerLines.nextElement();
      if (line.startsWith("To:") || line.startsWith("CC:")) {
        line = line.substring(3);
      }
      String em;
      if (line.indexOf('<') != -1 && line.indexOf('>') != -1) {
        em = line.substring(1 + line.indexOf('<'), line.indexOf('>'));
        em = em.trim();
      } else {
        em = line.trim();
      }
      if (!(em.equalsIgnoreCase(thisaddress))) {
        addHeaders = true;
      }
    }
    StringBuilder heads = new StringBuilder();
    // The header block is built only when some To or CC address differs from this list, so that
    // other recipients can be shown. It lists the raw header lines with angle brackets replaced by
    // spaces and ends with a blank line; otherwise the result is "".
    if (addHeaders) {
      Enumeration<String> headers = mail.getMessage().getMatchingHeaderLines(new String[]{"To", "CC"});
      while (headers.hasMoreElements()) {
        String line = headers.nextElement();
        line = line.replace('<', ' ');
        line = line.replace('>', ' ');
        heads.append(line).append("\n");
      }
      heads.append("\n");
    }
    return heads.toString();
  }

  /**
   * create temporary attachment dir for email attachment process
   * then process the parts
   *
   * @throws MessagingException
   */
  private MessageReceived parseMessage(MimeMessage message, String headers, XLink xl,
                                       boolean isReply, Group group, Properties groupProps, boolean ignoreAttachments, Database database) throws DatabaseException, MessagingException {
    String attachmentGroupDir = null;
    if (group != null) {
      // Attachments go under the group name with each dash turned into a directory separator, then
      // an optional attachmentSubDir, then year and zero-padded month. For example, group
      // "eng-docs" in month 3 gets "eng/docs/<year>/03/".
      attachmentGroupDir = group.getName().replace('-', File.separatorChar) + File.separatorChar;
      String subdir = GlobalSettings.get("attachmentSubDir");
      if (subdir != null) {
        attachmentGroupDir += subdir + File.separatorChar;
      }
      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(System.currentTimeMillis());
      int month = now.get(Calendar.MONTH) + 1;
      attachmentGroupDir += now.get(Calendar.YEAR) + File.separator +
          ((month < 10) ? "0" : "") + month + File.separator;
    }
    Group grp = XLinkRule.getMainGroup(xl);
    GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
    // Attachment URIs use the main group's default group URI when it has one, and otherwise the
    // site-wide scheme, host and port settings.
    String scheme = (guri == null) ? TemplateConstants.get("documentScheme") : guri.getScheme();
    String host = (guri == null) ? TemplateConstants.get("webSiteAddress") : guri.getHost().getName();
    String port = (guri == null) ? TemplateConstants.get("documentPort") : String.valueOf(guri.getPort());
    Long ignoreSize;
    try {
      // Defaults to 20000. A value that does not parse becomes null and is passed to the
      // MessageHandler as such.
      ignoreSize = Long.parseLong(groupProps.getProperty("ignoreEmbeddedAttachmentSize", "20000"));
    } catch (NumberFormatException ex) {
      ignoreSize = null;
    }
    // Create a message handler to save us from the complexity of mime encoding
    MessageHandler handler = new MessageHandler(attachmentGroupDir, isPreserve(),
        isReply, ignoreAttachments, ignoreSize);
    // Footer stripping is on unless stripHtmlEmailFooter is exactly "false"; emailFooterStart
    // gives the marker where the footer begins.
    handler.setFooterDetails(!"false".equals(groupProps.getProperty("stripHtmlEmailFooter")),
        groupProps.getProperty("emailFooterStart"));
    handler.setURIDetails(scheme, host, Integer.parseInt(port), database);
    MessageReceived received = null;
    try {
      received = handler.handleMessage(message, headers);
    } catch (IOException e) {
      throw new MessagingException("Failed to handle message contents: " + e.getMessage(), e);
    }
    received.setPreserve(isPreserve());
    received.setAnnounce(isAnnounce());
    // Change the type to File Attachment if there is an attachment
    if (received.hasAttachments()) {
      xl.setContentRole("File Attachment");
    }
    // Get the text contents, separated by blank lines
    Iterator<String> text_contents = received.getTextContents();
    StringBuilder text = new StringBuilder();
    while (text_contents.hasNext()) {
      text.append(text_contents.next());
      if (text_contents.hasNext()) {
        text.append("\n\n");
      }
    }
    String contents = text.toString();
    // Save the message contents
    Content cont = Content.create(database);
    cont.setType("text/plain");
    cont.setData(contents);
    xl.addContents(cont);
    // If it is a reply, check whether a reply in the thread already has identical contents (mail loop)
    if (isReply) {
      // For replies, a reply under the thread root with exactly one Content whose data equals this
      // text is treated as a mail loop. The exception makes handleTo abort the transaction.
      Iterator<XLink> xli = XLinks.getThreadRoot(xl).getReplies();
      while (xli.hasNext()) {
        XLink xla = xli.next();
        Collection<Content> conts = xla.getContentsCol();
        if (conts.size() == 1) {
          Content xl_cont = conts.iterator().next();
          if (contents != null && contents.equals(xl_cont.getData())) {
            throw new MessagingException("Possible mail loop detected on: ");
          }
        }
      }
    }
    return received;
  }

}
