/*
 * Builds an XML notification document for each kind of event, turns it into emails with the
 * matching EmailTemplate, and sends them over SMTP. Each public send method calls notification to
 * open the root element, appends children through the member, group, uri, xlink and element
 * helpers, and closes the root with end. The result goes to notify, which prepares an EmailSender
 * and passes it to sendEmail. sendEmail builds every MimeMessage before sending, then sends them
 * either on the calling thread or on the single shared ASYNC thread. SMTP and domain settings are
 * read from GlobalSettings on every call, so changes to them apply to the next email.
 */
package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.transform.TransformerException;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the notifications: each builds the XML of the notification, turns it into emails with its
 * {@link EmailTemplate} and sends them through the SMTP server of the settings
 * (<code>smtpServerAddress</code>, default "localhost"; <code>smtpServerPort</code>, default
 * <code>mailPort</code> or 25). Emails are disabled when <code>smtpServerAddress</code> is blank.
 */
public final class Emails {

  /**
   * Why a password is reset.
   */
  public enum ResetReason {
    /**
     * The name is lowercased into the "reason" attribute of the reset-password notification, so
     * FORCED becomes "forced".
     */
    FORCED, ADMIN, MEMBER
  }

  /**
   * Used for failures that are logged instead of thrown: background sends, reset-password emails
   * sent without the async flag, and new comments.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Emails.class);

  private static final Pattern ADDRESS = Pattern.compile("^[^@\\s<>\",]+@[^@\\s<>\",]+\\.[^@\\s<>\",]+$");

  /**
   * One daemon thread, so background sends run one at a time in the order they were queued, and
   * pending sends do not keep the JVM alive at exit.
   */
  private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "ps-email");
    t.setDaemon(true);
    return t;
  });

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private Emails() {
  }

  /**
   * @return whether the text is an email address
   */
  public static boolean isAddress(@Nullable String email) {
    return email != null && ADDRESS.matcher(email.trim()).matches();
  }

  /**
   * @return whether no email is sent (blank <code>smtpServerAddress</code>)
   */
  public static boolean areDisabled() {
    // Only a setting that is present and blank disables emails; when it is unset, emails stay
    // enabled and session() falls back to "localhost".
    String server = GlobalSettings.get("smtpServerAddress");
    return server != null && server.trim().isEmpty();
  }

  /**
   * @return the domain of the addresses the system sends from
   */
  static String getSenderDomain() {
    // Each step replaces the value only when it is null, empty or "pshosts". The order is
    // emailSenderDomain, then emailDomain, then webSiteAddress, and finally "localhost".
    String domain = GlobalSettings.get("emailSenderDomain");
    if (domain == null || domain.isEmpty() || "pshosts".equals(domain)) domain = GlobalSettings.get("emailDomain");
    if (domain == null || domain.isEmpty() || "pshosts".equals(domain)) domain = GlobalSettings.get("webSiteAddress");
    return domain == null || domain.isEmpty() ? "localhost" : domain;
  }

  private static Session session() {
    // A new Session is built from the current settings on each call rather than kept, so setting
    // changes take effect on the next send.
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", GlobalSettings.getString("smtpServerAddress", "localhost"));
    String port = GlobalSettings.get("smtpServerPort");
    // smtpServerPort takes priority, then mailPort, then port 25.
    props.setProperty("mail.smtp.port", port != null ? port : GlobalSettings.getString("mailPort", "25"));
    return Session.getInstance(props);
  }

  // Sending -------------------------------------------------------------------------------------

  /**
   * Sends an email to each recipient of the sender.
   *
   * @param sender   The emails to send
   * @param username The user sending them (for the log)
   * @param group    The group they are sent for
   * @param db       The database
   * @param async    Whether to send them in the background
   *
   * @return <code>true</code> if sent now; <code>false</code> if sent in the background
   */
  public static boolean sendEmail(EmailSender sender, @Nullable String username, @Nullable Group group,
      Database db, boolean async) throws EmailException {
    // Returns true ("sent now") even when nothing is sent, so callers cannot tell a disabled or
    // empty send apart from a real one.
    if (areDisabled() || sender.getRecipients().isEmpty()) return true;
    List<MimeMessage> messages = new ArrayList<>();
    // The copy keeps index i of recipients paired with index i of messages. It also gives the
    // background task a list that later changes to the sender cannot alter.
    List<EmailSender.Recipient> recipients = new ArrayList<>(sender.getRecipients());
    Session session = session();
    try {
      // Every message is created before any is sent, so a failure while building one throws with
      // no email sent.
      for (EmailSender.Recipient r : recipients) messages.add(sender.toMessage(session, r));
    } catch (MessagingException ex) {
      throw new EmailException("Unable to create email: " + ex.getMessage(), ex);
    }
    // Only the template name is kept for logging, and it is captured before the lambda runs.
    String template = sender.getTemplate().getName();
    if (async) {
      // A background failure is logged and never reaches the caller, which has already received
      // false.
      ASYNC.execute(() -> {
        try {
          send(session, messages, recipients, template, username, group);
        } catch (EmailException ex) {
          LOGGER.error("Failed to send {} emails", template, ex);
        }
      });
      return false;
    }
    // When sending synchronously, an EmailException from send propagates to the caller.
    send(session, messages, recipients, template, username, group);
    return true;
  }

  private static void send(Session session, List<MimeMessage> messages, List<EmailSender.Recipient> recipients,
      String template, @Nullable String username, @Nullable Group group) throws EmailException {
    try {
      // A single SMTP connection is opened for the whole batch and closed in the finally block,
      // even when a send fails.
      Transport transport = session.getTransport("smtp");
      transport.connect();
      try {
        for (int i = 0; i < messages.size(); i++) {
          MimeMessage message = messages.get(i);
          String to = recipients.get(i).address.getAddress();
          // A group set on the recipient takes precedence over the group of the call, for logging
          // only.
          Group g = recipients.get(i).group != null ? recipients.get(i).group : group;
          String subject = message.getSubject();
          try {
            // Delivery follows the recipients in the message's own headers, not the recipient
            // record.
            transport.sendMessage(message, message.getAllRecipients());
            MailLogger.getInstance().sent(template, to, subject, username, g == null ? null : g.getId(), g == null ? null : g.getName(), null);
          } catch (SendFailedException ex) {
            // A SendFailedException for one recipient is logged with its message and the loop
            // continues. Any other MessagingException ends the batch and becomes an
            // EmailException.
            MailLogger.getInstance().sent(template, to, subject, username, g == null ? null : g.getId(), g == null ? null : g.getName(), ex.getMessage());
          }
        }
      } finally {
        transport.close();
      }
    } catch (MessagingException ex) {
      throw new EmailException("Unable to send email: " + ex.getMessage(), ex);
    }
  }

  /**
   * Builds the emails of a notification and sends them.
   */
  private static boolean notify(EmailTemplate template, Database db, @Nullable Group group, String xml,
      @Nullable Member from, Map<String, String> recipients, String subject, boolean async) throws EmailException {
    // Order matters: the XML source is set first, then content is created from it, then the
    // sender, headers, subject and recipients are set. Each recipient is tagged with the group for
    // logging.
    EmailSender sender = new EmailSender(template);
    sender.setXMLSource(xml, true, false);
    try {
      sender.createContent(null, group);
    } catch (FoundationException | TransformerException ex) {
      // Transformation and content errors are wrapped, so callers only handle EmailException.
      throw new EmailException("Unable to create " + template + " email: " + ex.getMessage(), ex);
    }
    // A null from leaves the template to decide the sender.
    sender.setFromTemplate(template, from);
    sender.setDefaultHeaders(db, group);
    sender.setHeadersFromContent(subject);
    sender.setDefaultSubject(group == null ? null : group.getName(), subject);
    for (Map.Entry<String, String> r : recipients.entrySet()) {
      sender.addRecipient(r.getKey(), r.getValue(), group);
    }
    // Returns sendEmail's result: true if the emails were sent now (or nothing was sent), false if
    // they were queued.
    return sendEmail(sender, from == null ? null : from.getUsername(), group, db, async);
  }

  /**
   * Skips null members and members for which MemberRule.hasEmail fails, but ignores vacations,
   * unlike the Collection overload. Keys are email addresses, so two members sharing an address
   * produce one email carrying the later member's full name.
   */
  private static Map<String, String> to(@Nullable Member... members) {
    Map<String, String> to = new LinkedHashMap<>();
    for (Member m : members) {
      if (m != null && MemberRule.hasEmail(m)) to.put(m.getEmail(), MemberRule.getFullName(m));
    }
    return to;
  }

  private static Map<String, String> to(Collection<Member> members) {
    Map<String, String> to = new LinkedHashMap<>();
    for (Member m : members) {
      // Members on vacation are dropped here, so group-wide and digest emails skip them.
      if (MemberRule.hasEmail(m) && !MemberRule.onVacation(m)) to.put(m.getEmail(), MemberRule.getFullName(m));
    }
    return to;
  }

  private static Map<String, String> to(@Nullable String email) {
    // isAddress has already ruled out null. An invalid or missing address yields an empty map, so
    // no recipient is added and nothing is sent.
    return isAddress(email) ? Collections.singletonMap(email.trim(), "") : Collections.emptyMap();
  }

  /**
   * @return the members notified of changes in a group
   */
  private static Collection<Member> notified(Database db, Group group, boolean announce) throws EmailException {
    try {
      // With announce set, every member of the group is notified; otherwise only members whose
      // notification setting is "Immediate".
      return announce ? DatabaseQuery.getMembersByGroupId(db, group.getId())
          : DatabaseQuery.getMembersByGroupIdNotification(db, group.getId(), "Immediate");
    } catch (DatabaseException ex) {
      throw new EmailException("Unable to load the members of " + group.getName(), ex);
    }
  }

  /**
   * @return the managers of a group
   */
  private static Collection<Member> managers(Group group) {
    List<Member> managers = new ArrayList<>();
    for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
      MemberForGroup mfg = i.next();
      // Only memberships whose editor flag is Boolean.TRUE count; a null flag counts as not a
      // manager.
      if (Boolean.TRUE.equals(mfg.getEditor())) managers.add(mfg.getMember());
    }
    return managers;
  }

  private static String token(Database db, Member member, PersistentToken.Purpose purpose, @Nullable String data) throws EmailException {
    try {
      // A new token is issued on every call, while the XML is still being built and before any
      // email is created.
      return PersistentToken.issuePSToken(db, member, purpose, data, null).getActualToken();
    } catch (DatabaseException ex) {
      throw new EmailException("Unable to create token: " + ex.getMessage(), ex);
    }
  }

  // Notification XML ----------------------------------------------------------------------------

  private static XMLStringWriter notification(String name) {
    // The root element stays open after this returns, so the caller can add attributes and
    // children, and must then call end.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("notification", true);
    xml.attribute("name", name);
    xml.attribute("website", GlobalSettings.getString("webSiteAddress", "localhost"));
    // The sender domain is resolved through the same fallback chain used elsewhere in the class.
    xml.attribute("email-domain", getSenderDomain());
    return xml;
  }

  private static String end(XMLStringWriter xml) {
    // Closes the root opened by notification; the returned string is the source the template
    // transforms.
    xml.closeElement();
    return xml.toString();
  }

  private static void member(XMLStringWriter xml, String element, @Nullable Member m) {
    // A null member writes nothing, so optional roles such as "creator" or "by" are simply left
    // out.
    if (m == null) return;
    xml.openElement(element, false);
    xml.attribute("id", String.valueOf(m.getId()));
    xml.attribute("username", m.getUsername());
    xml.attribute("email", m.getEmail());
    xml.attribute("fullname", MemberRule.getFullName(m));
    // First name and surname are written only when set, while the full name is always written.
    if (m.getFirstName() != null) xml.attribute("firstname", m.getFirstName());
    if (m.getSurname() != null) xml.attribute("surname", m.getSurname());
    xml.closeElement();
  }

  private static void group(XMLStringWriter xml, @Nullable Group g) {
    if (g == null) return;
    xml.openElement("group", false);
    xml.attribute("id", String.valueOf(g.getId()));
    xml.attribute("name", g.getName());
    if (g.getDescription() != null) xml.attribute("description", g.getDescription());
    xml.closeElement();
  }

  private static void uri(XMLStringWriter xml, @Nullable URI u) {
    if (u == null) return;
    xml.openElement("uri", false);
    xml.attribute("id", String.valueOf(u.getId()));
    xml.attribute("scheme", u.getScheme());
    xml.attribute("path", u.getPath());
    xml.attribute("decodedpath", u.getDecodedPath());
    xml.attribute("title", u.getDisplayTitle());
    // docid is written only when the URI has one.
    if (u.getDocID() != null) xml.attribute("docid", u.getDocID());
    xml.closeElement();
  }

  private static void xlink(XMLStringWriter xml, @Nullable XLink x) {
    if (x == null) return;
    xml.openElement("comment", true);
    xml.attribute("id", String.valueOf(x.getId()));
    if (x.getContentTitle() != null) xml.attribute("title", x.getContentTitle());
    if (x.getContentRole() != null) xml.attribute("role", x.getContentRole());
    if (x.getStatus() != null) xml.attribute("status", x.getStatus());
    if (x.getAuthorName() != null) xml.attribute("author", x.getAuthorName());
    if (x.getAuthorEmail() != null) xml.attribute("author-email", x.getAuthorEmail());
    member(xml, "author", x.getMember());
    for (Content c : x.getContentsCol()) {
      xml.openElement("content", false);
      if (c.getType() != null) xml.attribute("type", c.getType());
      // Null content data is written as empty text, so each Content still appears as a "content"
      // element.
      xml.writeText(c.getData() == null ? "" : c.getData());
      xml.closeElement();
    }
    xml.closeElement();
  }

  private static void element(XMLStringWriter xml, String name, @Nullable String text) {
    // A null value omits the whole element; for example, a null user agent produces no
    // "user-agent" element.
    if (text != null) xml.element(name, text);
  }

  // Members -------------------------------------------------------------------------------------

  public static void sendNewMember(Database db, Member member, @Nullable Group group, String password, @Nullable Member creator) throws EmailException {
    // This overload sends synchronously.
    sendNewMember(db, member, group, password, creator, false);
  }

  public static void sendNewMember(Database db, Member member, @Nullable Group group, String password,
      @Nullable Member creator, boolean async) throws EmailException {
    XMLStringWriter xml = notification("new-member");
    member(xml, "member", member);
    group(xml, group);
    member(xml, "creator", creator);
    // The plain password and an activation token both go into the XML for the template to use.
    element(xml, "password", password);
    element(xml, "token", token(db, member, PersistentToken.Purpose.activate_member, null));
    // Sent as coming from the creator, if there is one, to the new member only.
    notify(EmailTemplate.newMember, db, group, end(xml), creator, to(member), "Welcome to ObvaVik", async);
  }

  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason, @Nullable String useragent) {
    try {
      // Sent synchronously, and any failure is only logged, so callers of this overload never see
      // an error.
      sendResetPasswordEmail(db, group, member, reason, useragent, false);
    } catch (EmailException ex) {
      LOGGER.error("Unable to send reset password email to {}", member.getUsername(), ex);
    }
  }

  public static void sendResetPasswordEmail(Database db, @Nullable Group group, Member member, ResetReason reason,
      @Nullable String useragent, boolean async) throws EmailException {
    XMLStringWriter xml = notification("reset-password");
    // Written straight after the root opens, before any child element, so it lands on the root.
    xml.attribute("reason", reason.name().toLowerCase());
    member(xml, "member", member);
    group(xml, group);
    element(xml, "user-agent", useragent);
    element(xml, "token", token(db, member, PersistentToken.Purpose.reset_password, null));
    // A null from means the system is the sender.
    notify(EmailTemplate.resetPassword, db, group, end(xml), null, to(member), "Reset your password", async);
  }

  public static void sendPasswordChangeEmail(Database db, Member member, @Nullable Group group, boolean async) throws EmailException {
    XMLStringWriter xml = notification("password-change");
    member(xml, "member", member);
    group(xml, group);
    notify(EmailTemplate.passwordChange, db, group, end(xml), null, to(member), "Your password was changed", async);
  }

  /**
   * Asks the member to confirm the new email address (sent to the new address).
   */
  public static void sendChangeEmail(Database db, @Nullable Group group, Member member, String email, String key,
      boolean async) throws EmailException {
    XMLStringWriter xml = notification("change-email");
    member(xml, "member", member);
    group(xml, group);
    element(xml, "email", email);
    element(xml, "key", key);
    // The token carries the new address as its data, and the email goes to that new address
    // through to(String), not to the member's current address.
    element(xml, "token", token(db, member, PersistentToken.Purpose.change_email, email));
    notify(EmailTemplate.changeEmail, db, group, end(xml), null, to(email), "Confirm your email address", async);
  }

  // Memberships ---------------------------------------------------------------------------------

  private static String membership(String name, MemberForGroup mfg, @Nullable Member by, @Nullable String password) {
    // The membership element wraps the member and group. It is closed before "by" and "password",
    // so those two are children of the root.
    XMLStringWriter xml = notification(name);
    xml.openElement("membership", true);
    xml.attribute("id", String.valueOf(mfg.getId()));
    if (mfg.getNotification() != null) xml.attribute("notification", mfg.getNotification());
    member(xml, "member", mfg.getMember());
    group(xml, mfg.getGroup());
    xml.closeElement();
    member(xml, "by", by);
    element(xml, "password", password);
    return end(xml);
  }

  public static void sendNewMembershipMember(Database db, MemberForGroup mfg, @Nullable String password,
      @Nullable Member inviter, boolean async) throws EmailException {
    // name() turns a null group into an empty string, so the subject reads "You have been added to
    // " with no group name.
    notify(EmailTemplate.newMembershipMember, db, mfg.getGroup(), membership("new-membership-member", mfg, inviter, password),
        inviter, to(mfg.getMember()), "You have been added to " + name(mfg.getGroup()), async);
  }

  public static void sendMembershipConfirm(Database db, MemberForGroup mfg, @Nullable Member inviter, boolean async) throws EmailException {
    notify(EmailTemplate.membershipConfirm, db, mfg.getGroup(), membership("membership-confirm", mfg, inviter, null),
        inviter, to(mfg.getMember()), "Confirm your membership of " + name(mfg.getGroup()), async);
  }

  public static void sendMembershipComplete(Database db, MemberForGroup mfg, @Nullable Member by, boolean async) throws EmailException {
    notify(EmailTemplate.membershipComplete, db, mfg.getGroup(), membership("membership-complete", mfg, by, null),
        by, to(mfg.getMember()), "Welcome to " + name(mfg.getGroup()), async);
  }

  /**
   * Asks the managers of the group to accept a membership.
   */
  public static void sendMembershipAccept(Database db, MemberForGroup mfg, boolean async) throws EmailException {
    Group group = mfg.getGroup();
    // Without a group there are no managers to ask, so nothing is sent.
    if (group == null) return;
    notify(EmailTemplate.membershipAccept, db, group, membership("membership-accept", mfg, null, null),
        null, to(managers(group)), "Membership request for " + group.getName(), async);
  }

  private static String name(@Nullable Group group) {
    return group == null ? "" : group.getName();
  }

  // Documents -----------------------------------------------------------------------------------

  /**
   * Notifies the members of the group of new documents.
   *
   * @throws FoundationException if the notification could not be sent
   */
  public static void sendNewURI(Database db, Member member, @Nullable String subject, @Nullable String message,
      String type, @Nullable String[] labels, Collection<URI> uris, Group group, boolean announce, boolean async)
      throws FoundationException {
    XMLStringWriter xml = notification("new-uri");
    // Written right after the root opens, so it is an attribute of the root.
    xml.attribute("type", type);
    member(xml, "member", member);
    group(xml, group);
    element(xml, "message", message);
    // Each label becomes its own "label" element, and each URI its own "uri" element.
    if (labels != null) for (String label : labels) element(xml, "label", label);
    for (URI uri : uris) uri(xml, uri);
    try {
      notify(EmailTemplate.newURI, db, group, end(xml), member, to(notified(db, group, announce)),
          subject == null ? type : subject, async);
    } catch (EmailException ex) {
      // Wrapped as FoundationException, which is the exception this method declares.
      throw new FoundationException("Unable to send new URI notification for " + group.getName(), ex);
    }
  }

  /**
   * Notifies the members of the group of a new or modified external URI.
   *
   * @return <code>true</code> if sent now
   */
  public static boolean sendNewExternalURI(Database db, Member member, GroupForURI gfu, boolean created,
      boolean announce, boolean async) throws EmailException {
    XMLStringWriter xml = notification("new-external-uri");
    // "created" or "modified" is chosen by the flag, and the same choice sets the subject prefix.
    xml.attribute("action", created ? "created" : "modified");
    member(xml, "member", member);
    group(xml, gfu.getGroup());
    uri(xml, gfu.getURI());
    element(xml, "title", gfu.getTitle());
    element(xml, "description", gfu.getDescription());
    // Returns whether the emails were sent now or queued.
    return notify(EmailTemplate.newExternalURI, db, gfu.getGroup(), end(xml), member,
        to(notified(db, gfu.getGroup(), announce)), (created ? "New link: " : "Modified link: ") + gfu.getURI().getDisplayTitle(), async);
  }

  // Comments ------------------------------------------------------------------------------------

  /**
   * Sends a comment to its recipients and to the members of its groups that the notify value chooses
   * ({@link XLinkChanges#recipients}).
   *
   * @param recipients "to" and "cc" to the addresses and names of the recipients
   * @param xhtml      The XHTML of the comment if it came by email
   *
   * @return <code>false</code> if sent in the background
   */
  public static boolean sendNewComment(Database db, XLink xlink, Map<String, Map<String, String>> recipients,
      @Nullable String xhtml, @Nullable Notify notify, boolean async, boolean moderated, boolean announce) {
    Group group = XLinkRule.getMainGroup(xlink);
    XMLStringWriter xml = notification("new-comment");
    // The lowercased Notify name and the moderated flag are set before any child element, so they
    // are attributes of the root.
    if (notify != null) xml.attribute("notify", notify.name().toLowerCase());
    if (moderated) xml.attribute("moderated", "true");
    group(xml, group);
    xlink(xml, xlink);
    if (xhtml != null) {
      xml.openElement("xhtml", true);
      // The XHTML is inserted as markup, not escaped text.
      xml.writeXML(xhtml);
      xml.closeElement();
    }
    Map<String, String> to = new LinkedHashMap<>();
    // "to" and "cc" entries are merged into one map, so every recipient gets the same email. A
    // repeated address keeps the name seen last.
    for (Map<String, String> r : recipients.values()) to.putAll(r);
    try {
      // Recipients chosen by XLinkChanges are added last, overwriting the names of addresses
      // already present.
      to.putAll(XLinkChanges.recipients(db, xlink, notify, moderated));
      return notify(EmailTemplate.newComment, db, group, end(xml), xlink.getMember(), to,
          xlink.getContentTitle() == null ? "New comment" : xlink.getContentTitle(), async);
    } catch (EmailException | DatabaseException ex) {
      LOGGER.error("Unable to send comment {}", xlink.getId(), ex);
      // Errors are logged and true is returned, so callers see "sent now" even on failure.
      return true;
    }
  }

  /**
   * Asks the managers of the group to accept a comment.
   */
  public static void sendAcceptComment(Database db, Group group, XLink xlink, boolean async) throws EmailException {
    XMLStringWriter xml = notification("accept-comment");
    group(xml, group);
    xlink(xml, xlink);
    // A null title leaves the subject as "Comment to accept: ".
    notify(EmailTemplate.acceptComment, db, group, end(xml), null, to(managers(group)),
        "Comment to accept: " + (xlink.getContentTitle() == null ? "" : xlink.getContentTitle()), async);
  }

  /**
   * Sends a comment received by email (kept as it came) to the members of its group.
   */
  public static void sendPreservedIncomingMailComment(Database db, MessageReceived received, XLink xlink) throws EmailException {
    Group group = XLinkRule.getMainGroup(xlink);
    // A comment with no main group notifies no one.
    if (group == null) return;
    XMLStringWriter xml = notification("preserved-comment");
    group(xml, group);
    xlink(xml, xlink);
    xml.openElement("xhtml", true);
    xml.writeXML(received.getXHTMLMailPart());
    xml.closeElement();
    // Always synchronous; the received message's announce flag decides between all members and
    // "Immediate" members.
    notify(EmailTemplate.preservedComment, db, group, end(xml), xlink.getMember(), to(notified(db, group, received.isAnnounce())),
        xlink.getContentTitle() == null ? "New comment" : xlink.getContentTitle(), false);
  }

  /**
   * Tells the author of a comment received by email that it was rejected.
   */
  public static void sendRejectMessage(Database db, XLink xlink, @Nullable Group group) throws DatabaseException, EmailException {
    XMLStringWriter xml = notification("reject-comment");
    group(xml, group);
    xlink(xml, xlink);
    // Sent to the comment's member or, failing that, to the author's email address (see author).
    notify(EmailTemplate.rejectComment, db, group, end(xml), null, author(xlink),
        "Rejected: " + (xlink.getContentTitle() == null ? "" : xlink.getContentTitle()), false);
  }

  /**
   * Tells the author of an out-of-office reply that it was ignored.
   *
   * @param warning <code>true</code> for a warning; <code>false</code> when the member was put on vacation
   */
  public static void sendOutOfOffice(Database db, @Nullable Group group, XLink xlink, boolean warning) throws EmailException {
    XMLStringWriter xml = notification("out-of-office");
    // Written as "true" or "false".
    xml.attribute("warning", String.valueOf(warning));
    group(xml, group);
    xlink(xml, xlink);
    notify(EmailTemplate.outOfOffice, db, group, end(xml), null, author(xlink), "Out of office reply received", false);
  }

  /**
   * Tells the author of a comment received by email that too many were received from them.
   */
  public static void sendAutoResponder(Database db, XLink xlink) throws EmailException {
    // The main group may be null here; group() then writes nothing and notify runs without a
    // group.
    Group group = XLinkRule.getMainGroup(xlink);
    XMLStringWriter xml = notification("auto-responder");
    group(xml, group);
    xlink(xml, xlink);
    notify(EmailTemplate.autoResponder, db, group, end(xml), null, author(xlink), "Too many emails received", false);
  }

  private static Map<String, String> author(XLink xlink) {
    // The member is used when it has an email, and vacation is not checked. Otherwise the raw
    // author email is used if it is valid; if neither works, the map is empty and nothing is sent.
    Map<String, String> to = to(xlink.getMember());
    return to.isEmpty() ? to(xlink.getAuthorEmail()) : to;
  }

  /**
   * Sends the comments of the day or the week to members.
   *
   * @param period "daily" or "weekly"
   */
  public static void sendCommentDigest(Database db, Group group, String period, Collection<XLink> xlinks,
      Collection<Member> members) throws EmailException {
    // An empty digest sends nothing.
    if (xlinks.isEmpty()) return;
    XMLStringWriter xml = notification("comment-digest");
    xml.attribute("period", period);
    group(xml, group);
    for (XLink xlink : xlinks) xlink(xml, xlink);
    // Only "weekly" gives "Weekly digest"; any other period, including "daily", gives "Daily
    // digest". Members on vacation are left out.
    notify(EmailTemplate.commentDigest, db, group, end(xml), null, to(members),
        ("weekly".equals(period) ? "Weekly" : "Daily") + " digest", false);
  }

  // Others --------------------------------------------------------------------------------------

  /**
   * Sends an error report to the <code>errorReportAddress</code> of the group (or of the server).
   */
  public static void sendErrorReport(Database db, @Nullable Group group, String content, boolean async)
      throws DatabaseException, EmailException {
    String address = null;
    if (group != null) {
      try {
        // The group's own errorReportAddress is tried first; the global setting is used only when
        // the group has none.
        address = GroupProperties.get(db, group).getProperty("errorReportAddress");
      } catch (IOException ex) {
        throw new EmailException("Unable to load the properties of " + group.getName(), ex);
      }
    }
    if (address == null) address = GlobalSettings.get("errorReportAddress");
    // Checked before building the XML, so an invalid or missing address fails without issuing any
    // email.
    if (!isAddress(address)) throw new EmailException("No address to send error reports to");
    XMLStringWriter xml = notification("error-report");
    group(xml, group);
    element(xml, "content", content);
    notify(EmailTemplate.errorReport, db, group, end(xml), null, to(address), "Error report", async);
  }

  /**
   * Forwards an email received to an address, its subject prefixed.
   */
  public static void sendIncomingMail(MimeMessage message, String address, String prefix) throws EmailException {
    // Unlike sendEmail, a disabled configuration returns without logging anything.
    if (areDisabled()) return;
    try {
      Session session = session();
      // Forwards a copy, so the subject change leaves the received message unchanged.
      MimeMessage forward = new MimeMessage(message);
      String subject = message.getSubject();
      forward.setSubject(prefix + (subject == null ? "" : subject), "UTF-8");
      // saveChanges updates the copy's headers after the new subject, before it is sent.
      forward.saveChanges();
      // The address is parsed as an address list and used as the envelope recipients, so the copy
      // goes to it rather than to the original To and Cc.
      Address[] to = InternetAddress.parse(address);
      Transport transport = session.getTransport("smtp");
      transport.connect();
      try {
        transport.sendMessage(forward, to);
      } finally {
        transport.close();
      }
      // Logged under "incoming" with no user or group, and only after a successful send.
      MailLogger.getInstance().sent("incoming", address, forward.getSubject(), null, null, null, null);
    } catch (MessagingException ex) {
      throw new EmailException("Unable to forward email to " + address + ": " + ex.getMessage(), ex);
    }
  }

}
