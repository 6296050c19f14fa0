/*
 * Builds an email from an XML content parameter and a named template and sends it, answering with
 * an email-notification element that says whether sending was delayed. getPermissionCheck picks
 * its check from the same notify, template and from parameters that process reads later. process
 * validates the parameters and any extra groups, then renders the content with EmailSender. It
 * then sets the sender, adds recipients by notify mode (the member, listed addresses, or the
 * members of each group), downloads any attachment URLs, and sends only when at least one To
 * recipient was added. Each error sets a response status and ends the request.
 */
package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(group=true, member=true,
          parameters={"template", "content"})
public class SendEmail implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(SendEmail.class);

  private static enum Notify {
    NORMAL,
    ANNOUNCE,
    SELF,
    RECIPIENTS;

    /**
     * Matching needs the exact lowercase name, so normal gives NORMAL while Normal or a null value
     * gives null, which process reports as a bad request.
     */
    static Notify fromString(String s) {
      for (Notify n : values()) {
        if (n.name().toLowerCase().equals(s)) return n;
      }
      return null;
    }

  }

  private static enum From {
    MEMBER,
    GROUP,
    OBVAVIK,
    SYSTEM;

    static From fromString(String s) {
      for (From n : values()) {
        if (n.name().toLowerCase().equals(s)) return n;
      }
      return null;
    }

  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // An unrecognised notify value gives null here, which is not RECIPIENTS and so can still take
    // the member-level branch; process rejects it later.
    Notify n = Notify.fromString(req.getParameter(StandardParameters.notify, "normal"));
    // Only administrators can send emails to arbitrary addresses
    if (n != Notify.RECIPIENTS && "external".equals(req.getParameter(StandardParameters.template, "external")) && req.getParameter(StandardParameters.from) == null) {
      // Non-administrators get this branch only with the external template (the default when none
      // is given), no explicit from, and a notify other than recipients; they must then view the
      // member and edit the group, or only view the group's members when notify is self.
      PermissionCheck check = new EditURICheck(req.getGroup());
      if (n == Notify.SELF) {
        check = new ViewMembersCheck(req.getGroup());
      }
      return new ViewMemberCheck(req.getMember(), check);
    }
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    if (Emails.areDisabled()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Emails are disabled on this server.");
      return;
    }

    // Parameters
    Group group = req.getGroup();
    Database db = req.getDatabase();
    String content = req.getParameter(StandardParameters.content);
    String templateName = req.getParameter(StandardParameters.template);
    String notify = req.getParameter(StandardParameters.notify, "normal");
    // from defaults to member, which makes the external template send from the requesting member.
    String from = req.getParameter(StandardParameters.from, "member");
    String recipients = req.getParameter(StandardParameters.recipients);
    String groups = req.getParameter(StandardParameters.groups);
    String attachments = req.getParameter(StandardParameters.attachments);
    String subject = req.getParameter(StandardParameters.subject, "ObvaVik Email");
    boolean defaultTemplates = req.getParameter(StandardParameters.default_, false);

    // Check template
    EmailTemplate template = EmailTemplate.forFilename(templateName);
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unknown template: "+templateName);
      return;
    }

    // Check notify parameter
    Notify n = Notify.fromString(notify);
    if (n == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid notify parameter "+notify+": only 'normal', 'announce', 'self' and 'recipients' are supported");
      return;

    }

    // Recipients is required only if notify is set to "recipients"
    if (n == Notify.RECIPIENTS && recipients == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter 'recipients'");
      return;
    }

    // Check from
    From f = From.fromString(from);
    if (f == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid from parameter "+from+": only 'member', 'group', 'obvavik' and 'system' are supported");
      return;
    }

    // Is the member in the groups, if any, defaults to the originating group
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());

    // Prepare the list of groups for which the email will be sent
    Collection<Group> grpc = new ArrayList<>();
    // The request's own group always comes first and the groups parameter adds to it; for example
    // groups=a,b yields three groups, each of a and b checked below for existence and for the
    // member being a contributor.
    grpc.add(group);
    if (groups != null) {
      String[] groupnames = groups.split(",");
      for (String groupname : groupnames) {
        Group grp = DatabaseQuery.getGroupByName(db, groupname);
        if (grp == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: "+groupname);
          return;
        }
        if (!MemberRule.isContributorForGroup(userdetails, groupname)) {
          res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Not a contributor of group: "+groupname);
          return;
        }
        grpc.add(grp);
      }
    }

    EmailSender sender = new EmailSender(template);
    boolean staticContent = true;
    // External content that is not already a notification element gets a notification name
    // attribute of external and is marked as not static; any other content is passed as static.
    if (template == EmailTemplate.external && !content.startsWith("<notification")) {
      sender.setNotificationAttributes(Collections.singletonMap("name", "external"));
      staticContent = false;
    }
    sender.setXMLSource(content, staticContent, defaultTemplates);
    try {
      // Content is created before the sender and recipients are set, so a content or XSLT error
      // ends the request before any member lookup.
      sender.createContent(null, group);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create email content ("+ex.getMessage()+')');
      return;
    } catch (TransformerException ex) {
      LOGGER.error("Failed to create email content", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Invalid XSLT template ("+ex.getMessageAndLocation()+')');
      return;
    }

    // Sender
    if (template == EmailTemplate.external) {
      // The from parameter is honoured only for the external template; other templates take their
      // sender from the template and the member.
      if (f == From.SYSTEM) {
        sender.setFromSystem();
      } else if (f == From.OBVAVIK) {
        sender.setFromObvaVik();
      } else if (f == From.GROUP) {
        sender.setFromGroup();
      } else {
        sender.setFromMember(req.getMember());
      }
    } else {
      sender.setFromTemplate(template, req.getMember());
    }

    // Receiver
    if (n == Notify.SELF) {
      // For self and recipients the subject is set once with the request group's name; in the
      // group branch it is reset for each group before that group's members are added.
      sender.setDefaultSubject(group.getName(), subject);
      sender.addRecipient(req.getMember(), group);

    } else if (n == Notify.RECIPIENTS) {
      sender.setDefaultSubject(group.getName(), subject);
      for (String email : recipients.split(",")) {
        // Addresses are split on commas only, without trimming, and added with no member attached.
        sender.addRecipient(email, null, group);
      }

    } else {

      // Addresses already added are tracked so a member in several groups is mailed once, under
      // the first group in grpc that lists them.
      Collection<String> emails_added = new ArrayList<>();

      for (Group grp : grpc) {
        sender.setDefaultSubject(grp.getName(), subject);
        Collection<Member> members;
        if (n == Notify.ANNOUNCE) {
          // announce mails every member of the group, whereas normal mails only members whose
          // notification setting is Immediate; members without an email or on vacation are skipped
          // either way.
          members = DatabaseQuery.getMembersByGroupId(db, grp.getId());
        } else {
          members = DatabaseQuery.getMembersByGroupIdNotification(db, grp.getId(), "Immediate");
        }
        for (Member mem : members) {
          if (MemberRule.hasEmail(mem) && !MemberRule.onVacation(mem) && !emails_added.contains(mem.getEmail())) {
            sender.addRecipient(mem, grp);
            emails_added.add(mem.getEmail());
          }
        }
      }

    }

    // Attachment
    if (attachments != null) {
      // Same condition as the member-level permission branch, so only requests that did not need
      // administrator rights have their attachment URLs checked against internal hosts.
      boolean restricted = n != Notify.RECIPIENTS && "external".equals(templateName) && req.getParameter(StandardParameters.from) == null;
      for (String url : attachments.split(",")) {
        if (restricted && isInternalHost(url)) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid attachment URL "+url);
          return;
        }
        int slash = url.lastIndexOf('/');
        String filename = slash == -1? url : url.substring(slash+1);
        byte[] data = retrieveAttachment(url, res);
        // retrieveAttachment has already set the error response when it returns null.
        if (data == null) return;
        sender.addAttachment(filename, data);
      }
    }

    // Now send
    boolean delayed = false;
    // With no To recipient nothing is sent, and the response still reports delayed as false.
    if (!sender.getRecipientTos().isEmpty()) {
      try {
        // A false result from sendEmail is reported as delayed=true; notify_async is passed
        // through unchanged.
        delayed = !Emails.sendEmail(sender, req.getMember().getUsername(), group, db, req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        LOGGER.error("Failed to send email", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to send email ("+ex.getMessage()+')');
        return;
      }
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("email-notification");
    xml.attribute("delayed", String.valueOf(delayed));
    xml.closeElement();

  }

  // Reads the whole body of a 200 response into memory. On any other status or an I/O failure it
  // sets an error on res and returns null, logging the error body for non-200 responses. A
  // malformed URL gives 400 and other failures give 500.
  private byte[] retrieveAttachment(String url, GeneratorResponse res) {
    HttpURLConnection connection;
    try {
      connection = (HttpURLConnection)new URL(url).openConnection();
      connection.connect();
    } catch (MalformedURLException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid attachment URL "+url+" ("+ex.getMessage()+')');
      return null;
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to connect to "+url+" ("+ex.getMessage()+')');
      return null;
    }
    try {
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_OK) {
        try (InputStream in = connection.getInputStream()) {
          return IOUtils.toByteArray(in);
        }
      }
      res.setError(GeneratorStatus.SERVER_ERROR, "HTTP error when downloading attachment " +url+" ("+connection.getResponseMessage()+')');
      try (InputStream errorStream = connection.getErrorStream()) {
        // getErrorStream returns null when the server sent no error body, in which case an empty
        // string is logged; otherwise the body is read with the response's declared content
        // encoding.
        String response = errorStream == null ? "" : IOUtils.toString(errorStream, connection.getContentEncoding());
        LOGGER.error("Failed to download attachment {}, response was: {}", url, response);
      }
    } catch (IOException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to download attachment " +url+" ("+ex.getMessage()+')');
    }
    return null;
  }

  // Returns true for any scheme other than http or https and for hosts that resolve to a loopback,
  // wildcard, site-local or link-local address; the configured website address is accepted before
  // any lookup.
  private static boolean isInternalHost(String url) {
    try {
      URL u = new URL(url);
      if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) return true;
      // this server's own documents may be attached wherever it runs
      if (u.getHost().equalsIgnoreCase(GlobalSettings.getWebsiteAddress())) return false;
      // Every address the name resolves to is checked, so a single private address among several
      // public ones is enough to refuse the URL.
      for (InetAddress a : InetAddress.getAllByName(u.getHost())) {
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress()) return true;
      }
      return false;
    } catch (IOException ex) {
      // A URL that cannot be parsed or a host that cannot be resolved counts as not internal here;
      // retrieveAttachment then reports the failure when it tries to connect.
      return false;
    }
  }

}
