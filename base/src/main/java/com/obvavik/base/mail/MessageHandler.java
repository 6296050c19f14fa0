package com.obvavik.base.mail;

import com.obvavik.base.rule.URIRule;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.ccil.cowan.tagsoup.Parser;
import org.eclipse.jdt.annotation.Nullable;
import org.xml.sax.InputSource;

/**
 * Takes an email received apart for the mail jobs: text parts, the HTML part turned into XHTML
 * (its footer stripped, embedded images pointing to their saved copies) and the attachments saved
 * in the documents of the group.
 */
public final class MessageHandler {

  private final @Nullable String _attachmentDir;

  private final boolean _preserve;

  private final boolean _isReply;

  private final boolean _ignoreAttachments;

  private final @Nullable Long _ignoreSize;

  private boolean _stripFooter = false;

  private @Nullable String _footerStart;

  private String _baseURL = "";

  /**
   * @param attachmentDir     The folder (within the site, with the system separator) where attachments are saved; <code>null</code> for none
   * @param preserve          Whether the email is kept as it came (no footer or quote stripped)
   * @param isReply           Whether the email replies to a comment (quoted text is dropped)
   * @param ignoreAttachments Whether attachments are not saved
   * @param ignoreSize        Embedded (inline) attachments smaller than this are not saved
   */
  public MessageHandler(@Nullable String attachmentDir, boolean preserve, boolean isReply, boolean ignoreAttachments, @Nullable Long ignoreSize) {
    this._attachmentDir = attachmentDir;
    this._preserve = preserve;
    this._isReply = isReply;
    this._ignoreAttachments = ignoreAttachments;
    this._ignoreSize = ignoreSize;
  }

  /**
   * @param strip       Whether to strip the footer of HTML parts
   * @param footerStart The text the footer starts with
   */
  public void setFooterDetails(boolean strip, @Nullable String footerStart) {
    this._stripFooter = strip;
    this._footerStart = footerStart;
  }

  /**
   * Where the saved attachments are served from (embedded images point there).
   */
  public void setURIDetails(String scheme, String host, int port, Database db) {
    this._baseURL = scheme + "://" + host + (port == 80 && "http".equals(scheme) || port == 443 && "https".equals(scheme) ? "" : ":" + port);
  }

  /**
   * @param message The email
   * @param headers Header lines put before the first text part
   */
  public MessageReceived handleMessage(MimeMessage message, @Nullable String headers) throws IOException, MessagingException {
    MessageReceived received = new MessageReceived();
    Map<String, String> embedded = new HashMap<>();
    StringBuilder html = new StringBuilder();
    List<String> texts = new ArrayList<>();
    handlePart(message, received, texts, embedded, html);
    if (html.length() > 0) {
      String h = html.toString();
      for (Map.Entry<String, String> e : embedded.entrySet()) h = h.replace("cid:" + e.getKey(), e.getValue());
      if (this._stripFooter && !this._preserve && this._footerStart != null) {
        int footer = h.indexOf(this._footerStart);
        if (footer > 0) h = h.substring(0, footer);
      }
      received.setXHTML(toXHTML(h));
    }
    for (int i = 0; i < texts.size(); i++) {
      received.addText(i == 0 && headers != null && !headers.isEmpty() ? headers + '\n' + texts.get(0) : texts.get(i));
    }
    return received;
  }

  private void handlePart(Part part, MessageReceived received, List<String> texts, Map<String, String> embedded, StringBuilder html)
      throws IOException, MessagingException {
    String disposition = part.getDisposition();
    boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(disposition) || part.getFileName() != null && !part.isMimeType("multipart/*");
    if (part.isMimeType("multipart/*")) {
      Multipart multi = (Multipart) part.getContent();
      for (int i = 0; i < multi.getCount(); i++) {
        BodyPart body = multi.getBodyPart(i);
        handlePart(body, received, texts, embedded, html);
      }
    } else if (part.isMimeType("message/rfc822") && !attachment) {
      handlePart((Part) part.getContent(), received, texts, embedded, html);
    } else if (part.isMimeType("text/plain") && !attachment) {
      String text = String.valueOf(part.getContent());
      texts.add(this._isReply && !this._preserve ? stripQuotes(text) : text);
    } else if (part.isMimeType("text/html") && !attachment) {
      html.append(part.getContent());
    } else if (!this._ignoreAttachments && this._attachmentDir != null) {
      saveAttachment(part, received, embedded);
    }
  }

  private void saveAttachment(Part part, MessageReceived received, Map<String, String> embedded) throws IOException, MessagingException {
    String[] ids = part instanceof javax.mail.internet.MimePart ? ((javax.mail.internet.MimePart) part).getHeader("Content-ID") : null;
    boolean inline = ids != null || Part.INLINE.equalsIgnoreCase(part.getDisposition());
    int size = part.getSize();
    if (inline && this._ignoreSize != null && size >= 0 && size < this._ignoreSize) return;
    String name = part.getFileName() == null ? "attachment" : MimeUtility.decodeText(part.getFileName());
    name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
    String folder = GlobalSettings.getSitePrefix() + '/' + this._attachmentDir.replace(File.separatorChar, '/');
    if (!folder.endsWith("/")) folder += '/';
    String path = folder + name;
    File file = new File(URIRule.getRealPath(Settings.getContextPath(), path));
    int dot = name.lastIndexOf('.');
    for (int i = 1; file.exists(); i++) {
      path = folder + (dot > 0 ? name.substring(0, dot) + '-' + i + name.substring(dot) : name + '-' + i);
      file = new File(URIRule.getRealPath(Settings.getContextPath(), path));
    }
    file.getParentFile().mkdirs();
    try (InputStream in = part.getInputStream()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    received.addAttachment(path, name);
    if (ids != null) embedded.put(ids[0].replaceAll("^<|>$", ""), this._baseURL + path);
  }

  /**
   * Drops the quoted lines of a reply and what follows the original message marker.
   */
  private static String stripQuotes(String text) {
    StringBuilder out = new StringBuilder();
    for (String line : text.split("\r?\n", -1)) {
      if (line.startsWith("-----Original Message-----") || line.matches("^On .* wrote:\\s*$")) break;
      if (!line.startsWith(">")) out.append(line).append('\n');
    }
    return out.toString().trim();
  }

  /**
   * @return the HTML as XHTML
   */
  static String toXHTML(String html) throws IOException {
    try {
      Parser parser = new Parser();
      parser.setFeature(Parser.namespacesFeature, false);
      parser.setFeature(Parser.defaultAttributesFeature, false);
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new SAXSource(parser, new InputSource(new StringReader(html))), new StreamResult(out));
      return out.toString();
    } catch (TransformerException | org.xml.sax.SAXException ex) {
      throw new IOException("Unable to read the HTML of the email", ex);
    }
  }

}
