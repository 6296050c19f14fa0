/*
 * Writes a PSML document with each fragment's change history marked. It resolves the document as
 * at the later bound, or the current one, and, when a start version is set, again as at that
 * start. For each fragment, it builds a history: the start content as a baseline, then every edit
 * between the two dates. OriginTracker runs over that history, and the tracked output replaces the
 * fragment. setLimitIds must come before track to bound the range; without it, both dates stay
 * null and the whole history up to the current document is used.
 */
package com.obvavik.base.document;

import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tracks the changes to a whole PSML document between two versions: each fragment is written with
 * the parts each edit brought marked (see {@link FragmentTracker}).
 */
public final class DocumentTracker {

  private final URI uri;

  private final Group group;

  private final Database db;

  private final boolean original;

  private @Nullable Date after;

  private @Nullable Date before;

  /**
   * @param original whether the content of the first version is marked as well as the changes
   */
  public DocumentTracker(URI uri, Group group, Database db, Transaction tr, boolean original) throws DatabaseException, URIException {
    // The type must equal the PSML media type exactly; any other type fails before a field is set.
    if (!PSMLContentResolver.PSML_TYPE.equals(uri.getType())) throw new URIException("Only PSML documents can be tracked");
    this.uri = uri;
    this.group = group;
    this.db = db;
    this.original = original;
  }

  /**
   * @param compareid the version to track from, negative for the original document
   * @param versionid the version to track to, negative for the current document
   */
  public void setLimitIds(long compareid, long versionid) throws URIException {
    // A negative id leaves that bound null, so loadEdits applies no date limit on that side and
    // content(null) resolves with all edits applied.
    this.after = compareid >= 0 ? dateOf(compareid) : null;
    this.before = versionid >= 0 ? dateOf(versionid) : null;
  }

  /**
   * Fails with URIException both when the query fails and when no version has the id.
   */
  private Date dateOf(long version) throws URIException {
    try {
      XLink xl = DatabaseQuery.getXLinkById(this.db, version);
      if (xl == null) throw new URIException("No version with ID " + version);
      return xl.getDate();
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    }
  }

  /**
   * Writes the document at the last version with the changes of each fragment marked.
   */
  public void track(XMLStringWriter xml) throws URIException {
    Document doc = PSMLContentUtils.parse(content(this.before));
    // The start document exists only when a start version was set; it supplies each fragment's
    // baseline.
    Document from = this.after == null ? null : PSMLContentUtils.parse(content(this.after));
    try {
      for (Element f : PSMLContentResolver.fragments(doc)) {
        String id = f.getAttribute("id");
        FragmentTracker tracker = new FragmentTracker(this.uri, id, this.group, this.db);
        List<TrackedContent<FragmentTracker.Edit>> history = new ArrayList<>();
        if (from != null) {
          Element start = PSMLContentUtils.getFragment(from, id);
          // A fragment missing at the start version gets an empty fragment with the same id as its
          // baseline.
          String content = start == null ? "<fragment id=\"" + id + "\"/>" : PSMLContentUtils.toXML(start);
          // The baseline is an edit with id 0, dated at the start version, with no author, role or
          // labels.
          history.add(FragmentTracker.toTrackedContent(new FragmentTracker.Edit(0, this.after, null, null, new String[0], content)));
        }
        // Ids -1 and 0 set no id limits, so only the dates bound the edits; with no start date,
        // loadEdits may also prepend the file's original content as edit 0.
        for (FragmentTracker.Edit edit : tracker.loadEdits(-1, 0, this.after, this.before)) {
          history.add(FragmentTracker.toTrackedContent(edit));
        }
        // A fragment with no baseline and no edits in range stays as it is.
        if (history.isEmpty()) continue;
        StringWriter out = new StringWriter();
        TrackerXMLOutput<FragmentTracker.Edit> output = new TrackerXMLOutput<>(out);
        output.setReference(FragmentTracker::toOriginReference);
        output.setTextFormat(FragmentTracker::toOriginAttributes);
        // The first version is marked as original only without a start version, since otherwise
        // the first history entry is just the baseline.
        output.write(new OriginTracker<FragmentTracker.Edit>().track(history, this.original && from == null));
        // The tracked fragment is parsed as a separate document, so it must be imported before it
        // can replace the original in place.
        Element tracked = (Element) doc.importNode(PSMLContentUtils.parse(out.toString()).getDocumentElement(), true);
        f.getParentNode().replaceChild(tracked, f);
      }
    } catch (QueryFailedException ex) {
      throw new URIException(ex);
    } catch (DiffException ex) {
      throw new URIException("Unable to track changes: " + ex.getMessage(), ex);
    }
    // Written only after every fragment has been replaced.
    xml.writeXML(PSMLContentUtils.toXML(doc));
  }

  private String content(@Nullable Date date) throws URIException {
    // No fragment or draft member is set, so the whole document is resolved with only published
    // edits up to the date.
    PSMLContentResolver resolver = new PSMLContentResolver(this.db, this.uri, this.group.getName());
    resolver.before = date;
    return resolver.resolve();
  }

}
