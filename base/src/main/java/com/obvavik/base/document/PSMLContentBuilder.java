/*
 * Writes a note or a version, both stored as XLinks, field by field through a writer. A note can
 * go either to an OutputPrinter or to an XMLWriter; both forms carry the same fields, in the same
 * order. Dates are written as ISO 8601 date-times, and labels are joined with commas. Only the
 * first content of an XLink is used: as the note's content, or as the version's description.
 */
package com.obvavik.base.document;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes the notes and versions of documents as PSML: <code>note@id@title@modified</code> with
 * its <code>labels</code> and <code>content</code>, <code>version@id@name@created</code> with its
 * <code>author</code> and <code>labels</code>.
 */
public final class PSMLContentBuilder {

  /**
   * Only static methods, so there are no instances.
   */
  private PSMLContentBuilder() {
  }

  public static void note(XLink note, OutputPrinter out) {
    out.startObject("note");
    out.field("id", note.getId().toString());
    if (note.getContentTitle() != null) out.field("title", note.getContentTitle());
    // Falls back to the creation date when the note has never been modified; with neither date,
    // modified is left out.
    Date modified = note.getModifiedDate() != null ? note.getModifiedDate() : note.getDate();
    if (modified != null) out.field("modified", date(modified));
    String[] labels = Labels.getLabels(note);
    // Requested as an element, to match the labels element of the XMLWriter form.
    if (labels.length > 0) out.field("labels", String.join(",", labels), OutputPrinter.FieldOption.XML_ELEMENT);
    String content = content(note);
    if (content != null) out.field("content", content, OutputPrinter.FieldOption.XML_ELEMENT);
    out.endObject();
  }

  public static void note(XLink note, XMLWriter xml) throws IOException {
    xml.openElement("note", true);
    xml.attribute("id", note.getId().toString());
    if (note.getContentTitle() != null) xml.attribute("title", note.getContentTitle());
    Date modified = note.getModifiedDate() != null ? note.getModifiedDate() : note.getDate();
    if (modified != null) xml.attribute("modified", date(modified));
    String[] labels = Labels.getLabels(note);
    if (labels.length > 0) xml.element("labels", String.join(",", labels));
    String content = content(note);
    if (content != null) xml.element("content", content);
    xml.closeElement();
  }

  public static void version(XLink version, XMLWriter xml) throws IOException {
    xml.openElement("version", true);
    xml.attribute("id", version.getId().toString());
    if (version.getContentTitle() != null) xml.attribute("name", version.getContentTitle());
    if (version.getDate() != null) xml.attribute("created", date(version.getDate()));
    Member author = version.getMember();
    // With a member, the first name and surname are joined and trimmed, so a missing part leaves
    // no stray space; otherwise the author name stored on the XLink is used, which may be null.
    String name = author != null ? (author.getFirstName() + " " + author.getSurname()).trim() : version.getAuthorName();
    // No author element at all when no name is known; the id attribute is written only for a
    // member.
    if (name != null) {
      xml.openElement("author", true);
      if (author != null) xml.attribute("id", author.getId().toString());
      xml.element("fullname", name);
      xml.closeElement();
    }
    String[] labels = Labels.getLabels(version);
    if (labels.length > 0) xml.element("labels", String.join(",", labels));
    // A version's first content is written as its description.
    String description = content(version);
    if (description != null) xml.element("description", description);
    xml.closeElement();
  }

  private static String date(Date date) {
    return ISO8601.format(date.getTime(), ISO8601.DATETIME);
  }

  /**
   * Null when the XLink has no content or when the first content has no data; any later contents
   * are ignored.
   */
  private static @Nullable String content(XLink xl) {
    Iterator<Content> contents = xl.getContents();
    return contents.hasNext() ? contents.next().getData() : null;
  }

}
