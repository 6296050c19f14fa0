/*
 * Lists the edits made to one fragment of a document and writes each edit, with its members,
 * content, diff against the previous kept edit, and notes, as XML. process queries all edits for
 * the fragment, picks a start and end id, and drops intermediate edits according to the
 * intermediates parameter. It then writes the kept edits in ascending or descending order.
 * writeDiff checks content types and builds the old and new strings, passing them to
 * writeDiffContent, which runs PSMLDiffer. Both content and diff inputs pass through
 * wrapWithMediaFragment and addLabelsAttribute, and finished diffs are stored in the shared
 * ehcache named edit-comparisons, which is looked up on the first call to process.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return a list of edit operations made on a fragment and a diff against the previous edit.
 *
 * Returned XML is of the form:
 * <edits>
 *   <edit id="[ID]">
 *     <diff>[PSML]</diff>
 *     <content>[PSML]</content>
 *   </edit>
 * </edits>
 *
 */
@Requires(group=true, uri=true, parameters="fragment")
@Output(types=OutputType.XML)
public final class CompareFragmentEdits implements Generator, SingleCheck {

  /**
   * Holds one edit chosen for output, the earlier kept (or pre-range) edit it is diffed against,
   * how many edits were skipped between them, and a creation date adjusted to keep the list in
   * strictly increasing time order.
   */
  private final class CompareEdit {

    public final XLink edit;

    public final XLink previousEdit;

    public final Date creationDate;

    /**
     * Count of edits dropped between previousEdit and this edit; process resets its running
     * counter to zero after each kept edit, and it is written as the skipped attribute when above
     * zero.
     */
    final int skipped;

    public CompareEdit(XLink current, XLink previous, int skipped, @Nullable CompareEdit cprevious) {
      this.edit = current;
      this.previousEdit = previous;
      this.skipped = skipped;
      // When both dates exist and the previous kept edit is not earlier than this one, the date is
      // moved one second past the previous one. For example, a previous date at 5000 ms and a
      // current date at 4000 ms give 6000 ms. Because cprevious may itself be adjusted, a run of
      // equal dates becomes 1 s steps.
      if (cprevious != null && cprevious.creationDate != null &&
          current.getDate() != null && !cprevious.creationDate.before(current.getDate())) {
        this.creationDate = new Date(cprevious.creationDate.getTime() + 1000);
      } else {
        this.creationDate = current.getDate();
      }
    }
  }

  /**
   * The log object for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CompareFragmentEdits.class);

  /**
   * The maximum amount of time a call can take before diffs are no longer
   * generated
   */
  private static final int INTERMEDIATES_TIMEOUT = 10000;

  /**
   * Passed to PSMLDiffer whenever the global setting diffXMaxEvents is not set.
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;

  /**
   * For perfomance reasons insert edit diffs into a cache
   */
  private Cache cache = null;

  /**
   * @see com.obvavik.base.generator.Generator#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Edits on external URIs require edit rights over all URLs; otherwise view rights on the group
    // and URI are enough.
    return URIs.isExternal(req.getURI())? new EditAllURLsCheck() : new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(com.obvavik.base.generator.GeneratorRequest, com.obvavik.base.generator.GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    if (this.cache == null) this.cache = CacheManager.getInstance().getCache("edit-comparisons");
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // Get parameters
    String fragment = req.getParameter(StandardParameters.fragment);
    // -2 marks an omitted id, and any negative id is later replaced by the first or last edit id
    // in the query result.
    Long start_editid = req.getParameter(StandardParameters.start_editid, -2L);
    Long end_editid = req.getParameter(StandardParameters.end_editid, -2L);
    String intermediates = req.getParameter(StandardParameters.intermediates, "none");

    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    // Get all edits based on fragment
    List<XLink> alledits = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, req.getURI(), group, fragment, true);

    // With no edits, both stay 0, the loop does nothing, and an empty edits element is written.
    long startid = 0, endid = 0;
    // Descending only when both ids are given and start is greater than end. For example, start 50
    // and end 20 give startid 20 and endid 50, so the selection always runs from low to high id
    // and only the output order reverses.
    boolean ascending = start_editid < end_editid || start_editid == -2L || end_editid == -2L;
    // Select start and end points
    if (!alledits.isEmpty()) {
      if (ascending) {
        startid = start_editid < 0L? alledits.get(0).getId() : start_editid;
        endid = end_editid < 0L? alledits.get(alledits.size()-1).getId() : end_editid;
      } else {
        startid = end_editid < 0L? alledits.get(0).getId() : end_editid;
        endid = start_editid < 0L? alledits.get(alledits.size()-1).getId() : start_editid;
      }
    }

    // Collect the edits to compare before writing anything
    List<CompareEdit> edits = new ArrayList<>();
    // Keep track of whether intermediates have been skipped (for UI)
    int skipped = 0;
    XLink previous_edit = null;
    CompareEdit cprevious_edit = null;
    Long original_editid = null; // The original edit is flagged and shown without its members
    for (int i = 0; i < alledits.size(); i++) {
      XLink edit = alledits.get(i);
      Long editid = edit.getId();
      // Get the first edit which should be the original
      if ("Documentation-Original".equals(edit.getContentRole()) && edit.equals(alledits.get(0))) {
        original_editid = editid;
      }
      // Edits before the range are never written, but the last of them becomes the base for the
      // first kept edit's diff.
      if (editid < startid) {
        previous_edit = edit;
      } else if (editid <= endid) {
        // In none mode only the start and end edits are kept. For example, with range ids 3, 5 and
        // 8, edits 3 and 8 are written, and 8 carries skipped=1 and is diffed against 3.
        if ("none".equals(intermediates) && !editid.equals(startid) && !editid.equals(endid)) {
          skipped++;
        } else if ("members".equals(intermediates) &&
            i + 1 < alledits.size() &&
            alledits.get(i + 1).getId() <= endid && // Only skip when the next one will also be included
            !edit.getId().equals(original_editid) &&                                       // always include the original
            !"Documentation-Draft".equals(edit.getStatus()) &&                             // always include drafts
            !"Documentation-Draft".equals(alledits.get(i + 1).getStatus()) &&              // always include the one after a draft
            alledits.get(i + 1).getMember() != null &&                                     // not an anonymous edit
            alledits.get(i + 1).getMember().equals(edit.getMember())) {                    // next edit is by the same member
          // In members mode, a run of consecutive edits by the same named member collapses to its
          // last edit. The original, drafts and the edit after a draft break the run.
          skipped++;
        } else {
          // Any other intermediates value keeps every edit in the range.
          CompareEdit cedit = new CompareEdit(edit, previous_edit, skipped, cprevious_edit);
          edits.add(cedit);
          // previous_edit advances only on kept edits, so each diff spans the edits skipped before
          // it.
          previous_edit = edit;
          cprevious_edit = cedit;
          skipped = 0;
        }
      }
    }

    // Now write
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("edits");
    try {
      long start = System.currentTimeMillis();
      // Walks the collected list forward or backward. Each diff still compares an edit with its
      // earlier kept edit, whatever the direction.
      for (int i = ascending? 0 : edits.size()-1; (ascending && i < edits.size()) || (!ascending && i >= 0); i += ascending? 1 : -1) {
        CompareEdit cedit = edits.get(i);
        XLink edit = cedit.edit;
        previous_edit = cedit.previousEdit;
        skipped = cedit.skipped;
        Long editid = edit.getId();
        boolean isDraft = "Documentation-Draft".equals(edit.getStatus());
        boolean isOriginal = edit.getId().equals(original_editid);
        // Drafts are written as a draft element instead of an edit element, with the same
        // children.
        xml.openElement(isDraft? "draft" : "edit");
        xml.attribute("id", editid.toString());
        if (cedit.creationDate != null) {
          xml.attribute("created", ISO8601.format(cedit.creationDate.getTime(), ISO8601.DATETIME));
        }
        if ("Documentation-Hidden".equals(edit.getContentRole())) {
          xml.attribute("deleted", "true");
        }
        if (isOriginal) {
          xml.attribute("original", "true");
        }
        if (skipped > 0) xml.attribute("skipped", skipped);
        if (!isOriginal) {
          XMLOutputPrinter out = new XMLOutputPrinter();
          try (UniversalPrinter uout = new UniversalPrinter(out)) {
            uout.writeEditMembers(edit);
            uout.flush();
            xml.writeXML(out.toString());
          }
        }
        if (!"Documentation-Hidden".equals(edit.getContentRole()))
          writeContent(xml, fragment, edit);
        // Once 10 s have passed since writing began, only the start and end edits still get a real
        // diff; every other edit gets a diff element carrying only an error attribute.
        if (!(editid.equals(startid) || editid.equals(endid)) && start + INTERMEDIATES_TIMEOUT <= System.currentTimeMillis()) {
          xml.openElement("diff");
          xml.attribute("error", "This diff was not generated because the previous diffs took too long.");
          xml.closeElement();
        } else {
          writeDiff(xml, fragment, edit, previous_edit);
        }

        // Replies with the Documentation-Note content role are written as a notes block after the
        // diff.
        Collection<XLink> notes = DatabaseQuery.getRepliesByContentRole(db, edit, new String[]{"Documentation-Note"}, null);
        if (!notes.isEmpty()) {
          xml.openElement("notes");
          for (XLink note : notes) {
            XMLOutputPrinter out = new XMLOutputPrinter();
            PSMLContentBuilder.note(note, out);
            xml.writeXML(out.toString());
          }
          xml.closeElement(); // notes
        }

        xml.closeElement();
      }
    } finally {
      // Closes edits even when writing an edit throws, so the writer's element nesting stays
      // balanced.
      xml.closeElement();
    }
  }

  private String buildCacheKey(XLink oldxl, XLink newxl) {
    // Both ids and dates go into the key, so a changed date on either edit misses the cache. For
    // example, new id 12 with date 5000 ms and old id 9 with no date give "12:5000-9:".
    return String.valueOf(newxl.getId()) + ":" + (newxl.getDate() != null? String.valueOf(newxl.getDate().getTime()) : "")  + "-" + oldxl.getId() + ":" + (oldxl.getDate() != null? String.valueOf(oldxl.getDate().getTime()) : "");
  }

  private void writeContent(XMLWriter xml, String fragment, XLink edit) throws IOException {
    Iterator<Content> conti = edit.getContents();
    // Only the first content of the edit is written; an edit without content gets no content
    // element.
    if (conti.hasNext()) {
      Content cont = conti.next();
      xml.openElement("content");
      String data = cont.getData();
      // Content that is not PSML is wrapped as a media-fragment before labels are added, so the
      // output is always an XML element.
      if (!"application/vnd.obvavik.psml+xml".equals(cont.getType())) {
        String fragtype = PSMLContentUtils.getFragmentType(edit);
        data = wrapWithMediaFragment(data, fragment, fragtype, cont.getType());
      }
      data = addLabelsAttribute(data, edit);
      xml.writeXML(data);
      xml.closeElement();
    }
  }

  private void writeDiff(XMLWriter xml, String fragment, XLink edit, @Nullable XLink previous_edit) throws IOException {
    // The first kept edit with no earlier edit before it gets no diff element at all.
    if (previous_edit == null || edit == null) return;
    Content oldcontent = previous_edit.getContents().next();
    Content newcontent = edit.getContents().next();
    xml.openElement("diff");

    // Make sure they're both same type before trying to make a diff, if this is a hidden draft make the $oldcontent empty
    if ("Documentation-Hidden".equals(previous_edit.getContentRole())) {
      String newdata = newcontent.getData();
      String olddata = RuleUtils.generateEmptyFragment(newdata);
      if (   newcontent.getType() == null
          || "application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
        writeDiffContent(xml, edit, previous_edit, newdata, olddata);
      } else {
        newdata = wrapWithMediaFragment(newdata, fragment, PSMLContentUtils.getFragmentType(edit), newcontent.getType());
        olddata = "<media-fragment mediatype=\"" + newcontent.getType() + "\" />";
        writeDiffContent(xml, edit, previous_edit, newdata, olddata);
      }
    } else if ("Documentation-Hidden".equals(edit.getContentRole())) {
      // A hidden current edit becomes an empty fragment built from the old data, so the whole old
      // content shows as removed.
      String olddata = oldcontent.getData();
      String newdata = RuleUtils.generateEmptyFragment(olddata);
      if (   oldcontent.getType() == null
          || "application/vnd.obvavik.psml+xml".equals(oldcontent.getType())) {
        writeDiffContent(xml, edit, previous_edit, newdata, olddata);
      } else {
        olddata = wrapWithMediaFragment(olddata, fragment, PSMLContentUtils.getFragmentType(previous_edit), oldcontent.getType());
        newdata = "<media-fragment mediatype=\"" + oldcontent.getType() + "\" />";
        writeDiffContent(xml, edit, previous_edit, newdata, olddata);
      }
    } else if (newcontent.getType() != null && oldcontent.getType() != null && newcontent.getType().equals(oldcontent.getType())) {
      // Matching types are compared only when they are XML, text or TeX. Other matching types get
      // an error attribute, as do mismatched or missing types.
      if (    newcontent.getType().endsWith("xml")         ||
          newcontent.getType().startsWith("text/")     ||
          newcontent.getType().equals("application/x-tex")
          ) {
        String newdata = newcontent.getData();
        String olddata = oldcontent.getData();
        if (!"application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
          newdata = wrapWithMediaFragment(newdata, fragment, PSMLContentUtils.getFragmentType(edit), newcontent.getType());
          olddata = wrapWithMediaFragment(olddata, fragment, PSMLContentUtils.getFragmentType(previous_edit), oldcontent.getType());
        }
        writeDiffContent(xml, edit, previous_edit, newdata, olddata);
      } else {
        xml.attribute("error", "Unsupported content type: "+newcontent.getType());
      }
    } else {
      xml.attribute("error", "Could not compare two XLinks with different Content Types (" + oldcontent.getType() + " and " + newcontent.getType() + ")");
    }
    xml.closeElement();
  }

  private void writeDiffContent(XMLWriter xml, XLink edit, XLink previous_edit, @Nullable String content, @Nullable String previous_content) throws IOException {
    try {

      // Null content on either side leaves an error attribute on the diff element and writes no
      // diff.
      if (content == null || previous_content == null) {
        LOGGER.error("Content null for xlinkid: {} or xlinkid: {}", previous_edit.getId(),edit.getId());
        xml.attribute("error", "Failed to compare contents as one is null");
        return;
      }

      // A cache hit writes the stored diff directly, skipping label insertion and the differ.
      String key = buildCacheKey(previous_edit, edit);
      Element diffcache = this.cache.get(key);
      if (diffcache != null) {
        LOGGER.debug("Found diff in cache: " + key);
        xml.writeXML((String)diffcache.getObjectValue());
      } else {
        LOGGER.debug("Generating diff: " + key);
        // Labels are added before diffing so label changes show in the diff. The cached string is
        // the finished diff.
        content = addLabelsAttribute(content, edit);
        previous_content = addLabelsAttribute(previous_content, previous_edit);
        StringWriter diffout = new StringWriter();
        PSMLDiffer differ = new PSMLDiffer(GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS));
        // The new content is passed before the previous content.
        differ.diff(new StringReader(content), new StringReader(previous_content), diffout);
        String diff = diffout.toString();
        xml.writeXML(diff);
        this.cache.put(new Element(key, diff));
      }
    } catch (Exception ex) {
      // Any failure, including a label parse error, becomes an error attribute on the open diff
      // element, which writeDiff then closes normally.
      xml.attribute("error", "The content comparison hasn't been calculated. " + ex.getMessage());
    }
  }

  private String wrapWithMediaFragment(String data, String fragment, @Nullable String fragtype, @Nullable String mediatype) {
    // Without a media type the data is returned unwrapped. XML media types are embedded as markup,
    // and all others are escaped as text.
    if (mediatype == null) return data;
    return "<media-fragment id=\"" + XML.escapeAttr(fragment) + "\"" + (fragtype != null? " type=\"" + XML.escapeAttr(fragtype) + "\"" : "") + " mediatype=\"" + XML.escapeAttr(mediatype) + "\">" + (mediatype.endsWith("xml")? data : XML.escape(data)) + "</media-fragment>";
  }

  private String addLabelsAttribute(String data, XLink xl) throws IOException {
    // An edit with no labels keeps its data unchanged and is never parsed.
    String labels = String.join(",", Labels.getLabels(xl));
    if (labels.isEmpty()) return data;
    StringWriter newdata = new StringWriter();
    // The handler receives the parse events of the data along with the joined labels and writes to
    // newdata, which becomes the returned string.
    LabelsContentHandler handler = new LabelsContentHandler(newdata, labels);
    try {
      XMLHelpers.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), handler);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to parse incoming content", ex);
      // Inside writeDiffContent this is caught and turned into an error attribute, but from
      // writeContent it propagates out of process.
      throw new IOException("Failed to parse incoming content: " + ex.getMessage(), ex);
    }
    return newdata.toString();
  }
}
