package com.obvavik.base.document;

import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The edits of a fragment of a document, oldest first, to track which edit brought each part of
 * its content.
 */
public final class FragmentTracker {

  private static final Logger LOGGER = LoggerFactory.getLogger(FragmentTracker.class);

  /**
   * An edit of the fragment: its content and who made it when; the original content of the
   * fragment in the file has id 0.
   */
  public static final class Edit {
    final long id;
    final @Nullable Date date;
    final @Nullable String author;
    final @Nullable String role;
    final String[] labels;
    final String content;

    Edit(long id, @Nullable Date date, @Nullable String author, @Nullable String role, String[] labels, String content) {
      this.id = id;
      this.date = date;
      this.author = author;
      this.role = role;
      this.labels = labels;
      this.content = content;
    }

    public void print(UniversalPrinter out) {
      out.startObject("edit");
      out.field("id", this.id);
      if (this.date != null) out.field("date", ISO8601.format(this.date.getTime(), ISO8601.DATETIME));
      if (this.author != null) out.field("author", this.author);
      if (this.role != null) out.field("contentrole", this.role);
      if (this.labels.length > 0) out.field("labels", String.join(",", this.labels));
      out.endObject();
    }
  }

  private final URI uri;

  private final String fragment;

  private final Group group;

  private final Database db;

  public FragmentTracker(URI uri, String fragment, Group group, Database db) {
    this.uri = uri;
    this.fragment = fragment;
    this.group = group;
    this.db = db;
  }

  /**
   * @param start the first edit, or negative to start with the original content of the fragment
   * @param end   the last edit, or 0 or less for the last one
   * @return the edits in the range, oldest first
   */
  public List<Edit> loadEdits(long start, long end) throws QueryFailedException {
    return loadEdits(start, end, null, null);
  }

  /**
   * @param after  only the edits made after this date, or <code>null</code>
   * @param before only the edits made up to this date, or <code>null</code>
   */
  List<Edit> loadEdits(long start, long end, @Nullable Date after, @Nullable Date before) throws QueryFailedException {
    List<Edit> edits = new ArrayList<>();
    List<XLink> xlinks = DatabaseQuery.getXLinksByURIGroupEditsFragment(this.db, this.uri, this.group, this.fragment, true);
    boolean original = false;
    for (XLink xl : xlinks) {
      if (start >= 0 && xl.getId() < start) continue;
      if (end > 0 && xl.getId() > end) continue;
      if (after != null && xl.getDate() != null && !xl.getDate().after(after)) continue;
      if (before != null && xl.getDate() != null && xl.getDate().after(before)) continue;
      if ("Documentation-Draft".equals(xl.getStatus())) continue;
      original |= "Documentation-Original".equals(xl.getContentRole());
      edits.add(toEdit(xl));
    }
    if (start < 0 && after == null && !original) {
      String content = originalContent();
      if (content != null) edits.add(0, new Edit(0, this.uri.getDateCreated(), null, "Documentation-Original", new String[0], content));
    }
    return edits;
  }

  private Edit toEdit(XLink xl) {
    Iterator<Content> contents = xl.getContents();
    Content c = contents.hasNext() ? contents.next() : null;
    String content;
    boolean deleted = "Documentation-Hidden".equals(xl.getContentRole()) || "Documentation-Deleted".equals(xl.getContentRole());
    if (deleted || c == null || c.getData() == null) {
      content = "<fragment id=\"" + XML.escapeAttr(this.fragment) + "\"/>";
    } else if (c.getType() == null || PSMLContentResolver.PSML_TYPE.equals(c.getType())) {
      content = c.getData();
    } else {
      content = "<media-fragment id=\"" + XML.escapeAttr(this.fragment) + "\" mediatype=\"" + XML.escapeAttr(c.getType()) + "\">"
          + XML.escape(c.getData()) + "</media-fragment>";
    }
    Member m = xl.getMember();
    String author = m == null ? xl.getAuthorName() : (m.getFirstName() + " " + m.getSurname()).trim();
    return new Edit(xl.getId(), xl.getDate(), author, xl.getContentRole(), Labels.getLabels(xl), content);
  }

  /**
   * @return the fragment in the document file, <code>null</code> if not there
   */
  private @Nullable String originalContent() {
    File file = new File(URIRule.getRealPath(this.uri.getPath()));
    if (!file.isFile()) return null;
    try {
      Element f = PSMLContentUtils.getFragment(PSMLContentUtils.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), this.fragment);
      return f == null ? null : PSMLContentUtils.toXML(f);
    } catch (IOException | URIException ex) {
      LOGGER.warn("Unable to read original of fragment {} of URI {}", this.fragment, this.uri.getId(), ex);
      return null;
    }
  }

  public static TrackedContent<Edit> toTrackedContent(Edit edit) {
    return new TrackedContent<>(edit.content, edit);
  }

  /**
   * @return the reference of the edit, "edit-[id]"
   */
  public static String toOriginReference(Edit edit) {
    return "edit-" + edit.id;
  }

  /**
   * @return the attributes telling the edit, its author and date
   */
  public static String toOriginAttributes(Edit edit) {
    StringBuilder atts = new StringBuilder("editid=\"").append(edit.id).append('"');
    if (edit.author != null) atts.append(" author=\"").append(XML.escapeAttr(edit.author)).append('"');
    if (edit.date != null) atts.append(" date=\"").append(ISO8601.format(edit.date.getTime(), ISO8601.DATETIME)).append('"');
    return atts.toString();
  }

}
