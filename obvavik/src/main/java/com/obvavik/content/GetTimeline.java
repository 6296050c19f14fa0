/*
 * Builds an XML event feed of the dated changes attached to a URI, for the SIMILE timeline.
 * process parses optional before and after dates and an include list of change types, and maps the
 * types to content roles with getContentRoles. Through loadHistory it collects matching links and
 * their replies, for one fragment's locator or for every locator of the URI. The combined list is
 * sorted by date, and each link is written by outputTimelineEvent, which uses getTypeAndTitle for
 * the event's kind and title and escapeHTML for the HTML body text.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs the timeline for A URI, in a form that can be consumed by the SIMILE timeline application.
 */
@Requires(uri=true, group=true, database=true)
public final class GetTimeline implements Generator, SingleCheck {

  /**
   * Used only to log a failed reply query in loadHistory.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetTimeline.class);

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException, DatabaseException {

    URI uri = req.getURI();

    // load all the changes relative to this uri sorted by chronological date
    Database db = req.getDatabase();
    List<XLink> allchanges = new ArrayList<XLink>();

    // A missing or unparseable date leaves the bound null, so a bad value is ignored rather than
    // rejected.
    Date before, after;
    String beforeParam = req.getParameter(StandardParameters.before);
    String afterParam = req.getParameter(StandardParameters.after);
    if (beforeParam != null) {
      try {
        before = ISO8601.parseAuto(beforeParam);
      } catch (ParseException ex) {
        before = null;
      }
    } else {
      before = null;
    }
    if (afterParam != null) {
      try {
        after = ISO8601.parseAuto(afterParam);
      } catch (ParseException ex) {
        after = null;
      }
    } else {
      after = null;
    }

    // Which content types to include in the timeline?
    // edits, versions, notes, comments, uploads, attachments, creations
    String include = req.getParameter(StandardParameters.include);
    // Names without a branch in getContentRoles, such as tasks, add no roles, and attachments are
    // left out unless requested.
    if (include == null) include = "edits,versions,notes,comments,tasks,creations,uploads";
    String[] contentRoles = getContentRoles(include);

    // do we have to limit the timeline to one fragment?
    String fragment = req.getParameter(StandardParameters.fragment);
    // Without a fragment, the history of every locator of the URI is merged; with one, only the
    // locator matched by that fragment is read.
    if (fragment == null) {
      for (Locator loc : uri.getLocatorsCol()) {
        allchanges.addAll(loadHistory(req.getGroup(), loc, before, after, contentRoles, db));
      }
    } else {
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
      allchanges.addAll(loadHistory(req.getGroup(), loc, before, after, contentRoles, db));
    }

    // Sorts oldest first; null entries are ordered after all others.
    Collections.sort(allchanges, new Comparator<XLink>() {

      @Override
      public int compare(XLink xl1, XLink xl2) {
        if (xl1 == null) return xl2 == null ? 0 : 1;
        if (xl2 == null) return -1;
        return xl1.getDate().compareTo(xl2.getDate());
      }
    });

    // output it all in the format that SIMILE requires
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("data", true);
    xml.attribute("date-time-format", "iso8601");
    String webSitePrefix = TemplateConstants.get("webSiteScheme") + "://" + uri.getHost().getName() + ':' + TemplateConstants.get("webSitePort") +
        TemplateConstants.get("sitePrefix") + "/page/" ;

    for (XLink change : allchanges) {
      outputTimelineEvent(xml, change, webSitePrefix, req.getGroup());
    }
    xml.closeElement();
    xml.flush();
  }

  /**
   * Returns the content roles associated with the types.
   *
   * @param include comma-separated list of types to include
   * @return the matching content roles
   */
  private static String[] getContentRoles(String include) {
    // Each recognised type maps to one or two roles and unknown types are skipped, so edits,notes
    // yields Documentation, Documentation-Hidden and Documentation-Note; a repeated type adds its
    // roles again.
    String[] types = Strings.split(include, ',');
    List<String> croles = new ArrayList<String>();
    for (String type : types) {
      if ("edits".equals(type)) {
        croles.add("Documentation");
        croles.add("Documentation-Hidden");

      } else if ("notes".equals(type)) {
        croles.add("Documentation-Note");

      } else if ("versions".equals(type)) {
        croles.add("Documentation-Release");
        croles.add("Documentation-Version");

      } else if ("comments".equals(type)) {
        croles.add("Comment");
        croles.add("Workflow");

      } else if ("uploads".equals(type)) {
        croles.add("File Upload");

      } else if ("attachments".equals(type)) {
        croles.add("File Attachment");

      } else if ("creations".equals(type)) {
        croles.add("File Creation");
      }
    }
    return croles.toArray(new String[0]);
  }

  /**
   * Returns a two-element array of event kind and title, where most titles give the change time
   * and versions use the content title instead; a role outside the listed ones yields null.
   */
  private static String[] getTypeAndTitle(XLink change) {
    String crole = change.getContentRole();
    if ("Documentation".equals(crole) || "Documentation-Hidden".equals(crole)) {
      return new String[] {
        "edit", "Edit at " + ISO8601.format(change.getDate().getTime(), ISO8601.TIME)
      };
    } else if ("Documentation-Note".equals(crole)) {
      return new String[] {
        "note", "Note at " + ISO8601.format(change.getDate().getTime(), ISO8601.TIME)
      };
    } else if ("Documentation-Release".equals(crole) || "Documentation-Version".equals(crole)) {
      return new String[]
          { "version", change.getContentTitle() };
    } else if ("File Upload".equals(crole)) {
      return new String[] {
        "upload", "Upload at " + ISO8601.format(change.getDate().getTime(), ISO8601.TIME)
      };
    } else if ("Comment".equals(crole) || "Workflow".equals(crole)) {
      // The member's first name and surname are preferred, falling back to the stored author name
      // when no member is linked.
      String authorname = change.getMember() == null ? change.getAuthorName() : change.getMember().getFirstName() + " " + change.getMember().getSurname();
      return new String[] {
        "comment", "Comment from " + authorname
      };
    } else if ("File Attachment".equals(crole)) {
      return new String[] {
        "attachment", "Attachment at " + ISO8601.format(change.getDate().getTime(), ISO8601.TIME)
      };
    } else if ("File Creation".equals(crole)) {
      return new String[] {
        "creation", "Creation at " + ISO8601.format(change.getDate().getTime(), ISO8601.TIME)
      };

    } else
      return null;
  }

  private List<XLink> loadHistory(Group group, Locator loc, Date before, Date after, String[] contentRoles, Database db) {
    List<XLink> changes = new ArrayList<XLink>();
    // Links are selected by the locator, the group id, the content roles and the date bounds; each
    // selected link is followed by its replies in the same list.
    for (LocatorForXLink lfx : loc.getXLinksForLocatorCol(Predicates.predicateXLinkForLocatorByGroupStatusContentRoleLikeDates(db, group.getId(), null, false, contentRoles, before, after))) {
      changes.add(lfx.getXLink());
      // include the replies too!
      try {
        for (XLink reply : DatabaseQuery.getRepliesByGroupContentRoleDates(db, lfx.getXLink(), group.getId(), contentRoles, null, after, before)) {
          changes.add(reply);
        }
      } catch (QueryFailedException ex) {
        // A failed reply query is logged and skipped, so the link itself stays in the history.
        LOGGER.error("Failed to load history replies", ex);
      }
    }
    return changes;
  }

  /**
   * Writes one event element whose body is an HTML fragment built as text: an author paragraph,
   * the first content's data, the labels and, for threaded kinds, a link to the thread.
   */
  private static void outputTimelineEvent(XMLWriter xml, XLink change, String webSitePrefix, Group group) throws IOException {
    String[] typeAndTitle = getTypeAndTitle(change);
    xml.openElement("event", true);
    xml.attribute("start", ISO8601.format(change.getDate().getTime(), ISO8601.DATETIME));
    xml.attribute("title", typeAndTitle[1]);
    // The class name combines kind and link id, for example note 42 for a note link with id 42.
    xml.attribute("classname", typeAndTitle[0] + ' ' + change.getId());
    String authorname = change.getMember() == null ? change.getAuthorName() : change.getMember().getFirstName() + " " + change.getMember().getSurname();
    // When escapeHTML returns null, the builder appends the text null.
    StringBuilder content = new StringBuilder("<p>Author: ").append(escapeHTML(authorname)).append("</p>");
    Iterator<Content> contents = change.getContents();
    // Only the first content of the link is shown.
    if (contents.hasNext()) {
      content.append("<p>").append(escapeHTML(contents.next().getData())).append("</p>");
    }
    String[] labels = Labels.getLabels(change);
    if (labels != null && labels.length > 0) {
      StringBuilder all = new StringBuilder();
      for (int i = 0; i < labels.length; i++) {
        // Labels are escaped and joined with a comma and space, for example draft, urgent.
        all.append(i == 0 ? "" : ", ").append(escapeHTML(labels[i]));
      }
      content.append("<p>Labels: ").append(all.toString()).append("</p>");
    }
    if ("comment".equals(typeAndTitle[0]) || "upload".equals(typeAndTitle[0]) || "creation".equals(typeAndTitle[0])) {
      // With no request group, the link's main group name builds the thread address.
      String href = webSitePrefix + (group == null ? XLinkRule.getMainGroupName(change) : group.getName()) + "/comments/" +change.getId();
      content.append("<p><a href=\"").append(escapeHTML(href)).append( "\" title=\"Link opens in main window\">Click here to see complete thread</a></p>");
    }
    xml.writeText(content.toString());
    xml.closeElement();
  }

  /**
   * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;; null input gives null.
   */
  private static String escapeHTML(String text) {
    if (text == null) return null;
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

}
