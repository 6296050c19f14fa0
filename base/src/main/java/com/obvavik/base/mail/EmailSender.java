package com.obvavik.base.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.UnsubscribeToken;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the emails of a notification: the XSLT of the template turns the notification XML into
 * an <code>&lt;email&gt;</code> with an optional <code>&lt;subject&gt;</code>,
 * <code>&lt;header name="" value=""/&gt;</code> elements, the <code>&lt;html&gt;</code> part and the
 * <code>&lt;text&gt;</code> part; an email is then made for each recipient.
 *
 * <p>Templates are the files <code>WEB-INF/template/&lt;template&gt;/Notification/&lt;name&gt;.xsl</code>
 * of the global template, or of the "default" template.
 */
public final class EmailSender {

  /**
   * Compiled templates by file.
   */
  private static final Map<File, Templates> CACHE = new ConcurrentHashMap<>();

  private final EmailTemplate _template;

  private String _xml = "<notification/>";

  private boolean _defaultTemplates = false;

  private Map<String, String> _attributes = Collections.emptyMap();

  private @Nullable String _html;

  private @Nullable String _text;

  private @Nullable String _contentSubject;

  private @Nullable String _subject;

  private @Nullable String _defaultSubject;

  private final Map<String, String> _headers = new LinkedHashMap<>();

  private final Map<String, String> _contentHeaders = new LinkedHashMap<>();

  private @Nullable InternetAddress _from;

  private @Nullable Group _group;

  private final List<Recipient> _recipients = new ArrayList<>();

  private final Map<String, byte[]> _attachments = new LinkedHashMap<>();

  /**
   * A recipient with the subject of its email.
   */
  static final class Recipient {
    final InternetAddress address;
    final @Nullable Group group;
    final @Nullable String subject;

    Recipient(InternetAddress address, @Nullable Group group, @Nullable String subject) {
      this.address = address;
      this.group = group;
      this.subject = subject;
    }
  }

  public EmailSender(EmailTemplate template) {
    this._template = template;
  }

  /**
   * Forgets the compiled templates, so that changed files are read again.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  public EmailTemplate getTemplate() {
    return this._template;
  }

  /**
   * @param attributes the attributes of the <code>notification</code> element wrapping a content that is not static
   */
  public void setNotificationAttributes(Map<String, String> attributes) {
    this._attributes = attributes;
  }

  /**
   * @param xml              The XML of the notification
   * @param staticContent    <code>true</code> if the XML is a whole <code>notification</code>; <code>false</code> to wrap it in one
   * @param defaultTemplates Whether to use the templates of the "default" template only
   */
  public void setXMLSource(String xml, boolean staticContent, boolean defaultTemplates) {
    if (staticContent) {
      this._xml = xml;
    } else {
      StringBuilder wrapped = new StringBuilder("<notification");
      for (Map.Entry<String, String> att : this._attributes.entrySet()) {
        wrapped.append(' ').append(att.getKey()).append("=\"").append(XMLUtils.escapeAttValue(att.getValue())).append('"');
      }
      this._xml = wrapped.append('>').append(xml).append("</notification>").toString();
    }
    this._defaultTemplates = defaultTemplates;
  }

  /**
   * Transforms the notification XML with the template.
   *
   * @param parameters XSLT parameters (may be <code>null</code>)
   * @param group      The group the email is for (XSLT parameters "group" and "groupid")
   *
   * @throws FoundationException  if the template cannot be found
   * @throws TransformerException if the template or the XML is not valid
   */
  public void createContent(@Nullable Map<String, String> parameters, @Nullable Group group)
      throws FoundationException, TransformerException {
    if (group != null) this._group = group;
    Transformer transformer = templates().newTransformer();
    if (group != null) {
      transformer.setParameter("group", group.getName());
      transformer.setParameter("groupid", String.valueOf(group.getId()));
    }
    if (parameters != null) parameters.forEach(transformer::setParameter);
    DOMResult result = new DOMResult();
    transformer.transform(new StreamSource(new StringReader(this._xml)), result);
    Node root = result.getNode().getFirstChild();
    while (root != null && root.getNodeType() != Node.ELEMENT_NODE) root = root.getNextSibling();
    if (root == null) throw new TransformerException("Template " + this._template.getFilename() + " produced no email");
    this._html = null;
    this._text = null;
    this._contentSubject = null;
    this._contentHeaders.clear();
    if ("html".equals(root.getNodeName())) {
      this._html = serialize(root);
      return;
    }
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      Element e = (Element) n;
      switch (e.getNodeName()) {
        case "subject": this._contentSubject = e.getTextContent().trim(); break;
        case "header": this._contentHeaders.put(e.getAttribute("name"), e.getAttribute("value")); break;
        case "html": this._html = serialize(e); break;
        case "text": this._text = e.getTextContent(); break;
        default: break;
      }
    }
  }

  private Templates templates() throws FoundationException, TransformerException {
    File file = null;
    String global = GlobalSettings.getGlobalTemplate("default");
    String name = this._template.getFilename();
    File root;
    try {
      root = new File(Settings.getContextPath(), "WEB-INF/template");
    } catch (IllegalStateException ex) {
      throw new FoundationException("No web application to find template " + name + " in");
    }
    if (!this._defaultTemplates) file = new File(root, global + "/Notification/" + name);
    if (file == null || !file.exists()) file = new File(root, "default/Notification/" + name);
    if (!file.exists()) throw new FoundationException("Unable to find email template " + name);
    Templates templates = CACHE.get(file);
    if (templates == null) {
      templates = TransformerFactory.newInstance().newTemplates(new StreamSource(file));
      CACHE.put(file, templates);
    }
    return templates;
  }

  private static String serialize(Node node) throws TransformerException {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.setOutputProperty(OutputKeys.METHOD, "html");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }

  // Senders -------------------------------------------------------------------------------------

  /**
   * The sender of the template: the member for the templates sent on behalf of members, otherwise the system.
   */
  public void setFromTemplate(EmailTemplate template, @Nullable Member member) {
    if (template.isFromMember() && member != null) setFromMember(member);
    else setFromSystem();
  }

  public void setFromSystem() {
    this._from = address("no-reply@" + Emails.getSenderDomain(), "ObvaVik");
  }

  public void setFromObvaVik() {
    this._from = address("obvavik@" + Emails.getSenderDomain(), "ObvaVik");
  }

  /**
   * From the group of the content (see {@link #createContent(Map, Group)}).
   */
  public void setFromGroup() {
    if (this._group == null) setFromSystem();
    else this._from = address(this._group.getName() + '@' + Emails.getSenderDomain(), this._group.getName());
  }

  public void setFromMember(Member member) {
    this._from = address(member.getEmail(), MemberRule.getFullName(member));
  }

  public @Nullable InternetAddress getFrom() {
    return this._from;
  }

  // Headers and subject -------------------------------------------------------------------------

  /**
   * Sets the headers identifying the group the email is sent for.
   */
  public void setDefaultHeaders(Database db, @Nullable Group group) {
    if (group == null) return;
    this._group = group;
    this._headers.put("X-ObvaVik-Group", group.getName());
    this._headers.put("List-Id", '<' + group.getName() + '.' + Emails.getSenderDomain() + '>');
  }

  /**
   * Uses the headers and the subject of the content, the given subject if the content has none.
   */
  public void setHeadersFromContent(@Nullable String subject) {
    this._headers.putAll(this._contentHeaders);
    if (this._from != null) this._headers.put("From", this._from.toString());
    this._subject = this._contentSubject != null ? this._contentSubject : subject;
    if (this._subject != null) this._headers.put("Subject", this._subject);
  }

  /**
   * The subject of the recipients added next, unless the content has one.
   *
   * @param group   The name of the group, prefixed in brackets
   * @param subject The subject
   */
  public void setDefaultSubject(@Nullable String group, String subject) {
    this._defaultSubject = group == null ? subject : '[' + group + "] " + subject;
  }

  public Map<String, String> getHeaders() {
    return this._headers;
  }

  // Recipients and attachments ------------------------------------------------------------------

  public void addRecipient(Member member, @Nullable Group group) {
    addRecipient(member.getEmail(), MemberRule.getFullName(member), group);
  }

  /**
   * @param email The address
   * @param name  The name of the recipient (may be <code>null</code>)
   * @param group The group the email is for
   */
  public void addRecipient(String email, @Nullable String name, @Nullable Group group) {
    InternetAddress address = address(email.trim(), name);
    if (address != null) this._recipients.add(new Recipient(address, group, this._defaultSubject));
  }

  public void addAttachment(String filename, byte[] data) {
    this._attachments.put(filename, data);
  }

  public Collection<String> getRecipientTos() {
    List<String> tos = new ArrayList<>();
    for (Recipient r : this._recipients) tos.add(r.address.getAddress());
    return tos;
  }

  List<Recipient> getRecipients() {
    return this._recipients;
  }

  public @Nullable String getHTMLContent() {
    return this._html;
  }

  public @Nullable String getTextContent() {
    return this._text;
  }

  /**
   * @return the email for the recipient
   */
  MimeMessage toMessage(Session session, Recipient recipient) throws MessagingException {
    MimeMessage message = new MimeMessage(session);
    if (this._from == null) setFromSystem();
    message.setFrom(this._from);
    message.setRecipient(MimeMessage.RecipientType.TO, recipient.address);
    String subject = this._contentSubject != null ? this._contentSubject
        : recipient.subject != null ? recipient.subject : this._subject;
    message.setSubject(subject == null ? "" : subject, "UTF-8");
    for (Map.Entry<String, String> h : this._headers.entrySet()) {
      if (!"Subject".equalsIgnoreCase(h.getKey()) && !"From".equalsIgnoreCase(h.getKey())) message.setHeader(h.getKey(), h.getValue());
    }
    for (Map.Entry<String, String> h : this._contentHeaders.entrySet()) {
      if (!"Subject".equalsIgnoreCase(h.getKey())) message.setHeader(h.getKey(), h.getValue());
    }
    if (recipient.group != null) {
      // To unsubscribe from the emails of the group without signing in (/email/unsubscribe)
      message.setHeader("List-Unsubscribe", '<' + GlobalSettings.getBaseUrl() + GlobalSettings.getSitePrefix()
          + "/email/unsubscribe?group=" + recipient.group.getName() + "&token="
          + UnsubscribeToken.issue(recipient.address.getAddress(), recipient.group.getId()) + '>');
    }
    MimeMultipart body = new MimeMultipart("alternative");
    if (this._text != null) {
      MimeBodyPart text = new MimeBodyPart();
      text.setText(this._text, "UTF-8");
      body.addBodyPart(text);
    }
    if (this._html != null) {
      MimeBodyPart html = new MimeBodyPart();
      html.setContent(this._html, "text/html; charset=UTF-8");
      body.addBodyPart(html);
    }
    if (this._attachments.isEmpty()) {
      message.setContent(body);
    } else {
      MimeMultipart mixed = new MimeMultipart("mixed");
      MimeBodyPart content = new MimeBodyPart();
      content.setContent(body);
      mixed.addBodyPart(content);
      for (Map.Entry<String, byte[]> a : this._attachments.entrySet()) {
        MimeBodyPart part = new MimeBodyPart();
        String type = Settings.get(SettingsFile.MIME, a.getKey().substring(a.getKey().lastIndexOf('.') + 1));
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.getValue(), type == null ? "application/octet-stream" : type)));
        part.setFileName(a.getKey());
        mixed.addBodyPart(part);
      }
      message.setContent(mixed);
    }
    message.saveChanges();
    return message;
  }

  private static @Nullable InternetAddress address(String email, @Nullable String name) {
    try {
      InternetAddress address = new InternetAddress(email, name, "UTF-8");
      address.validate();
      return address;
    } catch (AddressException | UnsupportedEncodingException ex) {
      return null;
    }
  }

}
