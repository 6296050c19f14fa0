package com.obvavik.base.mail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;

/**
 * The contents of an email received, as the {@link MessageHandler} found them: its text parts,
 * its HTML part as XHTML and the attachments it saved.
 */
public final class MessageReceived {

  private final List<String> _texts = new ArrayList<>();

  private @Nullable String _xhtml;

  /**
   * Path of each attachment saved to its title (the file name in the email).
   */
  private final Map<String, String> _attachments = new LinkedHashMap<>();

  private boolean _preserve;

  private boolean _announce;

  MessageReceived() {
  }

  void addText(String text) {
    this._texts.add(text);
  }

  void setXHTML(String xhtml) {
    this._xhtml = xhtml;
  }

  void addAttachment(String path, String title) {
    this._attachments.put(path, title);
  }

  /**
   * @return the text parts of the email
   */
  public Iterator<String> getTextContents() {
    return this._texts.iterator();
  }

  /**
   * @return the paths of the attachments saved
   */
  public Iterator<String> getAttachmentURIs() {
    return this._attachments.keySet().iterator();
  }

  public boolean hasAttachments() {
    return !this._attachments.isEmpty();
  }

  /**
   * @return the name the attachment had in the email
   */
  public @Nullable String getAttachmentUserTitle(String path) {
    return this._attachments.get(path);
  }

  /**
   * @return the HTML part as XHTML, or the text parts in a <code>pre</code> element
   *
   * @throws EmailException if the email has no content
   */
  public String getXHTMLMailPart() throws EmailException {
    if (this._xhtml != null) return this._xhtml;
    if (this._texts.isEmpty()) throw new EmailException("The email has no content");
    StringBuilder xhtml = new StringBuilder("<div xmlns=\"http://www.w3.org/1999/xhtml\">");
    for (String text : this._texts) xhtml.append("<pre>").append(XML.escape(text)).append("</pre>");
    return xhtml.append("</div>").toString();
  }

  public void setPreserve(boolean preserve) {
    this._preserve = preserve;
  }

  public boolean isPreserve() {
    return this._preserve;
  }

  public void setAnnounce(boolean announce) {
    this._announce = announce;
  }

  public boolean isAnnounce() {
    return this._announce;
  }

}
