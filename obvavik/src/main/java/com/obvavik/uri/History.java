package com.obvavik.uri;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.XLinks;
import com.obvavik.uri.HistoryEvent.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to generate the URI history XML file that contains all the events associated with a single
 * URI together with more information.
 *
 */
public class History implements UniversallyPrintable {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(History.class);

  /**
   * Used to sort XLinks chronologically
   */
  private static final Comparator<XLink> CHRONOLOGICAL_XLINKS = Comparator.comparing(XLink::getDate);

  /**
   * The number of milliseconds in one minute
   */
  private static final int ONE_MINUTE = 1000 * 60;

  /**
   * Which URI to get the history for.
   */
  private final URI uri;

  /**
   * Which folder to get the history for.
   */
  private final String folder;

  /**
   * Which document types to include in the history.
   */
  private final String documenttype;

  /**
   * Which group to use in queries.
   */
  private final String groupname;

  /**
   * Which author to filter the history with.
   */
  private final Member author;

  /**
   * Which date to start the history from.
   */
  private final Date from;

  /**
   * Which date to stop the history at.
   */
  private final Date to;

  /**
   * Which label to filter the history with.
   */
  private final String label;

  /**
   * Database to run queries against.
   */
  private final Database database;

  /**
   * Which events to include in this history.
   */
  private final List<HistoryEvent.EventType> eventTypes = new ArrayList<>();

  /**
   * List of all the modifications for each URI.
   *
   * <p>Used to compute the description and title changes.
   * <p>Also used to compute the previous XLink for a modification.
   *
   * <p>Loaded on a as-needed basis.
   */
  private final Map<URI, List<XLink>> modifications = new HashMap<>();

  /**
   * List of all the workflows for each URI.
   *
   * <p>Used to compute the workflow changes.
   * <p>Also used to compute the previous XLink for a workflow event.
   *
   * <p>Loaded on a as-needed basis.
   */
  private final Map<URI, List<XLink>> workflows = new HashMap<>();

  /**
   * List of all the versions for each URI.
   *
   * <p>Used to compute the version changes.
   * <p>Also used to compute the previous XLink for a version event.
   *
   * <p>Loaded on a as-needed basis.
   */
  private final Map<URI, List<XLink>> versions = new HashMap<>();

  /**
   * All the discussions in this history keyed by the ID of their root XLink.
   */
  private final Map<Long, Discussion> discussions = new HashMap<>();

  /**
   * List of events that are part of this URI history.
   *
   * <p>Each event may involve a different URI (except if the history is for a URI).
   */
  private List<HistoryEvent> events = null;

  /**
   * Whether this list contains more events.
   *
   * <p>This flag is used for paging.
   */
  private boolean hasMore = false;

  /**
   * Creates a history page for a single URI.
   * 
   * @param docUri     the URI to list the history for
   * @param group      the group to use
   * @param db         the database to use
   */
  public History(URI docUri, String group, Database db) {
    this.uri = docUri;
    this.author = null;
    this.from = null;
    this.to = null;
    this.label = null;
    this.folder = null;
    this.documenttype = null;
    this.groupname = group;
    this.database = db;
  }
  
  /**
   * Creates a history page for a folder.
   * 
   * @param a          the author of the events to include
   * @param fd         the date to start after
   * @param td         the date to end before
   * @param l          the label to filter with
   * @param f          the folder to list the history for
   * @param dt         the document type to filter with
   * @param gp         the group the search happens into
   * @param db         the database to use
   */
  public History(Member a, Date fd, Date td, String l, String f, String dt, String gp, Database db) {
    this.uri = null;
    this.author = a;
    this.from = fd;
    this.to = td;
    this.label = l;
    // The folder is stored with a trailing slash so that the startsWith test in matchesConditions
    // matches only paths inside it. For example, "/docs" becomes "/docs/", so "/docs2/a.psml" no
    // longer matches.
    this.folder = f == null? null : !f.endsWith("/")? f+'/' : f;
    this.documenttype = dt;
    this.groupname = gp;
    this.database = db;
  }
  
  public final void addEventType(HistoryEvent.EventType type) {
    if (type != null)
      this.eventTypes.add(type);
  }

  /**
   * Queries events for the URI. This must be called before any object can be printed
   * using {@link #print(OutputPrinter)}.
   * 
   * @param page     the page of results to load
   * @param pagesize the number of events per page
   * 
   * @throws QueryFailedException if the query fails
   */
  public final void computeEvents(int page, int pagesize) throws QueryFailedException {

    // An empty filter means every event type; the list is filled here so that typesAsStrings,
    // findType and print all see the same full set.
    if (this.eventTypes.isEmpty()) {
      Collections.addAll(this.eventTypes, HistoryEvent.EventType.values());
    }

    // Load required xlinks for this URI history (one more than the required page size)
    List<XLink> xlinks = DatabaseQuery.getXLinksByURIHistory(this.database, page, pagesize, true,
        this.author, this.label, this.groupname, this.uri == null? null : this.uri.getId(), this.folder,
        this.documenttype, typesAsStrings(), this.from, this.to);

    // Assigning a non-null list is what allows print to run; before this call print throws
    // IllegalStateException.
    this.events = new ArrayList<>();

    // Create event objects
    for (int i = 0; i < Math.min(pagesize, xlinks.size()); i++) {

      XLink xlink = xlinks.get(i);

      // Find the type for this event
      HistoryEvent.EventType type = findType(xlink);

      // Ignore the ones we missed (should not happen)
      if (type != null) {

        // Find fragment if applicable
        String fragment = findFragment(xlink);

        // Create event
        HistoryEvent event = new HistoryEvent(xlink, fragment, type);

        // Can only merged base modifications
        event.setCanBeMerged(
            (type == EventType.CREATION || type == EventType.UPLOAD)
         && xlink.getType() == null);

        // Find the changes that this event introduces
        this.findChanges(event);

        // Do not add modification if there has been no change
        if (type != EventType.MODIFICATION || event.hasChanges())
          this.events.add(event);

        // If this is a final release, also add it as a version
        if ("Documentation-Release".equals(xlink.getContentRole())
          && xlink.getStatus() != null) {
          // A release with a status is typed as WORKFLOW by findType, so this second event reports
          // the same XLink as a version as well.
          HistoryEvent vevent = new HistoryEvent(xlink, fragment, HistoryEvent.EventType.VERSION);
          this.findChanges(vevent);
          this.events.add(vevent);
        }
      } else {
        LOGGER.warn("Found invalid xlink for URI history event: {}", xlink);
      }
    }

    // Did we load more than the required pagesize?
    this.hasMore = xlinks.size() > pagesize;

    // Sort events chronologically
    Collections.sort(this.events);
  }

  @Override
  public void print(OutputPrinter out) {
    
    if (this.events == null)
      throw new IllegalStateException("Events have not been computed yet");
    
    out.startObject("history");
    if (this.hasMore) {
      out.field("limitreached", "true");
    }
    
    // eventtypes
    StringBuilder types = new StringBuilder();
    for (HistoryEvent.EventType type : this.eventTypes) {
      if (types.length() > 0)
        types.append(',');
      types.append(type);
    }
    out.field("events", types.toString());
    
    // document type (if applicable)
    if (this.documenttype != null)
      out.field("documenttype", this.documenttype);
    
    // folder (if applicable)
    if (this.folder != null)
      out.field("folder", this.folder);
    
    // label (if applicable)
    if (this.label != null)
      out.field("label", this.label);
    
    // author
    if (this.author != null)
      out.field("author", this.author.getId().longValue());
    
    // from
    if (this.from != null) {
      out.field("from", ISO8601.DATETIME.format(this.from.getTime()));
    }
    // to
    if (this.to != null) {
      out.field("to", ISO8601.DATETIME.format(this.to.getTime()));
    }

    // Output events
    out.startCollection("history", OutputPrinter.CollectionOption.JSON_ONLY);
    for (int i = 0; i < this.events.size(); i++) {
      HistoryEvent event = this.events.get(i);
      // The list is sorted by HistoryEvent's own ordering, and the following element is treated as
      // the earlier event, so an upload is merged only when the modification recorded just before
      // it is less than one minute older.
      HistoryEvent before = i + 1 < this.events.size() ? this.events.get(i + 1) : null;
      // Merged consecutive events (usually a modification + an upload)
      if (before != null
          && before.getType() == EventType.MODIFICATION
          && event.canBeMerged() &&
          (event.getType() == EventType.CREATION ||
           (event.getType() == EventType.UPLOAD
               && (before.getXlink().getDate().getTime() - event.getXlink().getDate().getTime()) < ONE_MINUTE))) {
            // Advancing i here consumes the modification so it is not printed on its own; its
            // changes are reported on the creation or upload instead.
            HistoryEvent modif = this.events.get(++i);
            event.copyChanges(modif);
          
      }
      // For a single URI history, no URI is passed per event because every event concerns the same
      // URI.
      event.print(out, this.uri != null? null : findURI(event));
    }
    out.endCollection();

    out.endObject();
  }

  /**
   * @return a list of the event types as strings (used to compute the history)
   */
  private List<String> typesAsStrings() {
    List<String> strings = new ArrayList<>(this.eventTypes.size());
    for (HistoryEvent.EventType type : this.eventTypes)
      strings.add(type.toString());
    return strings;
  }

  /**
   * Finds the URI this event is about or null if none can be found.
   * 
   * <p>The URI is extracted from the XLink, if it doesn't have a URI try using other locators in
   * its thread.
   * 
   * @param event
   * 
   * @return The URI
   */
  private URI findURI(HistoryEvent event) {

    if (this.uri != null)
      return this.uri;

    XLink xl = event.getXlink();
    if (xl.getUri() != null)
      return xl.getUri();

    // Find a URI in this thread
    XLink root = XLinks.getThreadRoot(xl);
    if (root.getUri() != null)
      return root.getUri();

    for (LocatorForXLink lfx : root.getLocatorsForXLinkCol()) {

      // For Xref source/target and image, return locator which matches
      if (event.getType() == HistoryEvent.EventType.XREF
          || event.getType() == HistoryEvent.EventType.IMAGE) {
        // The role is dereferenced without a null check, so a locator with no role throws here for
        // XREF and IMAGE events.
        if(lfx.getRole().startsWith("xref-source")) {
          return lfx.getLocator().getURI();
        }

      } else if (event.getType() == HistoryEvent.EventType.ATTACHEDTO) {

        if (lfx.getRole() == null)
          continue;
        else
          return lfx.getLocator().getURI();

      }
      // For all the other types, return the first locator that does not have a role
      else
        if (lfx.getRole() != null
            || lfx.getLocator().getURI().getPath().contains("/servlet/com.obvavik.general/"))
          continue;
        else
          return lfx.getLocator().getURI();
    }
    return null;
  }

  /**
   * Finds the target fragment this event applies to.
   * 
   * @param xlink the XLink to search for the fragment in
   * 
   * @return The fragment its ID
   */
  private String findFragment(XLink xlink) {

    // No fragment when the XLink is directly on a URI
    if (xlink.getUri() != null)
      return null;

    // For comments and attachments the loop continues after a match, so that a locator without a
    // role can take priority over one with a role.
    boolean comment = "Comment".equals(xlink.getContentRole())
        || "File Attachment".equals(xlink.getContentRole());

    String fragmentComment = null;
    String fragmentAttached = null;

    for (LocatorForXLink lfx : XLinks.getThreadRoot(xlink).getLocatorsForXLinkCol()) {
      // Find the locator matching the URI
      if (this.uri != null) {
        // In a single URI history, only the locator for that URI is considered, so any other
        // locator is skipped.
        if (lfx.getLocator().getURI().equals(this.uri))
          return lfx.getLocator().getFragment();
        continue;
      }
      // Find the one with role "source" if this is an XRef
      if (lfx.getRole() != null && lfx.getRole().startsWith("xref-source"))
        return lfx.getLocator().getFragment();

      // Ignore other XRefs
      if (lfx.getRole() != null && lfx.getRole().startsWith("xref-"))
        continue;

      // Find the first URI matching the conditions
      if (!matchesConditions(lfx.getLocator().getURI()))
        continue;

      if (comment) {
        if (lfx.getRole() != null)
          fragmentAttached = lfx.getLocator().getFragment();
        else
          fragmentComment = lfx.getLocator().getFragment();
      } else
        return lfx.getLocator().getFragment();
    }

    // Prioritise comment
    if (comment && fragmentComment != null)
      return fragmentComment;

    return fragmentAttached;
  }

  /**
   * Inspects the given XLinks and determines the changes between each consecutive pairs. This is a
   * generic method which computes the changes for any combination of type and status. By default,
   * if the XLink being inspected is not the first XLink for a URI, then the previous change on the
   * <em>same</em> URI is retrieve and the changes on the given XLink are compare them with those of
   * the previous one.
   * 
   * <p>The dates are ignored, so the two XLinks do not need to be consecutive, just in the right
   * chronological order.
   * 
   * @param event the current event
   */
  private void findChanges(HistoryEvent event) {

    XLink xlink = event.getXlink();

    HistoryEvent.EventType type = event.getType();

    if (!type.canHaveChanges())
      return;

    // Find previous xlink
    XLink previous = findPreviousEvent(event);

    // Go through the types of changes based on the type
    if (type == HistoryEvent.EventType.MODIFICATION || (!event.canBeMerged()
        && (type == EventType.UPLOAD || type == EventType.CREATION))) {

      // Without a previous XLink, every property present now counts as a change, because
      // hasChanged treats a missing value followed by a present one as different.
      Map<String, List<String>> beforeProps = previous == null ? null : ObjectProperties.toMap(previous.getProperties());
      Map<String, List<String>> nowProps = ObjectProperties.toMap(xlink.getProperties());

      // Check for description change
      String beforeDesc = getURIProperty(beforeProps, "description");
      String nowDesc = getURIProperty(nowProps, "description");
      if (hasChanged(beforeDesc, nowDesc))
        event.addChange(HistoryEvent.ChangeType.DESCRIPTION);

      // Check for docid change
      String beforeDoid = getURIProperty(beforeProps, "docid");
      String nowDocid = getURIProperty(nowProps, "docid");
      if (hasChanged(beforeDoid, nowDocid))
        event.addChange(HistoryEvent.ChangeType.DOCID);

      // Check for labels change
      String beforeLabels = getURIProperty(beforeProps, "label");
      String afterLabels = getURIProperty(nowProps, "label");
      if (hasChanged(beforeLabels, afterLabels))
        event.addChange(HistoryEvent.ChangeType.LABELS);

      // Check for title change
      String beforeTitle = previous == null ? null : previous.getContentTitle();
      if (hasChanged(beforeTitle, xlink.getContentTitle()))
        event.addChange(HistoryEvent.ChangeType.TITLE);

    } else if (type == HistoryEvent.EventType.WORKFLOW
        || type == HistoryEvent.EventType.TASK) {

      if (previous == null) {

        // Check which information is available in the initial task
        if (xlink.getStatus() != null)
          event.addChange(HistoryEvent.ChangeType.STATUS);
        if (xlink.getPriority() != null)
          event.addChange(HistoryEvent.ChangeType.PRIORITY);
        if (xlink.getDueDate() != null)
          event.addChange(HistoryEvent.ChangeType.DUEDATE);
        if (xlink.getAssignedTo() != null)
          event.addChange(HistoryEvent.ChangeType.ASSIGNEDTO);

      } else {
        // Compare workflow/task info
        if (hasChanged(previous.getStatus(), xlink.getStatus()))
          event.addChange(HistoryEvent.ChangeType.STATUS);
        if (hasChanged(previous.getPriority(), xlink.getPriority()))
          event.addChange(HistoryEvent.ChangeType.PRIORITY);
        if (hasChanged(previous.getDueDate(), xlink.getDueDate()))
          event.addChange(HistoryEvent.ChangeType.DUEDATE);
        if (hasChanged(previous.getAssignedTo(), xlink.getAssignedTo()))
          event.addChange(HistoryEvent.ChangeType.ASSIGNEDTO);
      }
    } else if (type == HistoryEvent.EventType.VERSION) {

      if (previous == null) {

        if (xlink.getContentTitle() != null)
          event.addChange(HistoryEvent.ChangeType.VERSION);

      } else {

        // Compare version titles
        if (hasChanged(previous.getContentTitle(), xlink.getContentTitle()))
          event.addChange(HistoryEvent.ChangeType.VERSION);
      }
    }
  }

  /**
   * Searches backward for an event  of the same type affecting the same URI.
   * 
   * <p>If the given event is a URI modification, find the modification affecting the same URI
   * If the given event involves a Discussion, it finds the message prior to it in the discussion.
   * 
   * <p>In case of modification, the URI is preloaded in memory.
   * 
   * @param event the event to be tested
   * 
   * @return The first XLink backward
   */
  private XLink findPreviousEvent(HistoryEvent event) {

    URI u = this.uri == null? findURI(event) : this.uri;

    if (event.getType() == HistoryEvent.EventType.MODIFICATION || event.getType() == HistoryEvent.EventType.UPLOAD) {

      // If the query fails, an empty list is cached for this URI, so no previous XLink is found.
      preloadModifications(u);
      // The cached list holds every modification of the URI in the order returned by the query, so
      // the entry before this XLink is the previous state. An index of 0 means no earlier state,
      // and -1 means this XLink is not in the list.
      int index = this.modifications.get(u).indexOf(event.getXlink());

      // With index 0, the XLink is the first modification, so there is nothing to compare against.
      return index > 0 ? this.modifications.get(u).get(index - 1) : null;

    } else if (event.getType() == HistoryEvent.EventType.WORKFLOW) {

      preloadWorkflows(u);
      int index = this.workflows.get(u).indexOf(event.getXlink());

      return index > 0 ? this.workflows.get(u).get(index - 1) : null;
    
    } else if (event.getType() == HistoryEvent.EventType.VERSION) {
 
      preloadVersions(u);
      int index = this.versions.get(u).indexOf(event.getXlink());

      return index > 0 ? this.versions.get(u).get(index - 1) : null;
    
    } else if (event.getType() == HistoryEvent.EventType.TASK) {

      Discussion discussion = preloadDiscussion(event.getXlink());
      if (discussion != null) {

        // The root comment of the thread is the first task state, so it has no predecessor and is
        // reported with all its fields as new.
        if (event.getXlink().getId().equals(discussion.getThreadID()))
          return null;

        List<XLink> replies = discussion.getReplies();
        int index = replies == null ? -1 : replies.indexOf(event.getXlink());

        // The first reply falls back to the root comment. A reply missing from the list, with
        // index -1, also falls back to the root comment.
        return index > 0 ? discussion.getReplies().get(index - 1) : discussion.getRootComment();
      }
    }
    return null;
  }

  /**
   * Finds the event type based on the XLinks information.
   *
   * <p>For comments and tasks, the system verifies that the URI given in the History query is
   * involved by checking every locator, even for nested comments.
   *
   * @param xl the XLink
   *
   * @return The event type
   */
  private HistoryEvent.EventType findType(XLink xl) {
    // First see if we can find a type based on its contentrole
    String contentrole = xl.getContentRole();
    // A null result here makes computeEvents log a warning and skip the XLink.
    if (contentrole == null) {
      return null;
    }
    if ("File Upload".equals(contentrole)) {
      return HistoryEvent.EventType.UPLOAD;
    } else if ("File Creation".equals(contentrole)) {
      return HistoryEvent.EventType.CREATION;

    } else if ("uri-properties".equals(contentrole) && "upload".equals(xl.getType())) {
      return HistoryEvent.EventType.UPLOAD;
    } else if ("uri-properties".equals(contentrole) && "creation".equals(xl.getType())) {
      return HistoryEvent.EventType.CREATION;

    } else if ("uri-properties".equals(contentrole)) {
      return HistoryEvent.EventType.MODIFICATION;

    } else if ("Documentation-Note".equals(contentrole)) {
      return HistoryEvent.EventType.NOTE;
      
    } else if ("Documentation-Structure".equals(contentrole)) {
      return HistoryEvent.EventType.STRUCTURE;

    } else if (XLinks.isWorkflow(xl))
      return HistoryEvent.EventType.WORKFLOW;

    else if ("Documentation-Version".equals(contentrole)) {
      return HistoryEvent.EventType.VERSION;

    } else if ("Documentation-Release".equals(contentrole)) {
      // Releases with a status are workflow steps; without a status they are plain versions.
      // computeEvents also adds a VERSION event for the first case.
      if (xl.getStatus() != null)
        return HistoryEvent.EventType.WORKFLOW;
      else
        return HistoryEvent.EventType.VERSION;

    } else if ("Documentation-Original".equals(contentrole))
      return null;

    else if (contentrole.startsWith("Documentation")) {
      // Check draft
      return "Documentation-Draft".equals(xl.getStatus())? HistoryEvent.EventType.DRAFT :
        HistoryEvent.EventType.EDIT;

    } else if (contentrole.startsWith("XRef")) {

      if (new XRef(xl).isImage())
        return HistoryEvent.EventType.IMAGE;
      else
        return HistoryEvent.EventType.XREF;
    }

    // Look for the URI in the references
    boolean iscomment = false;
    boolean isattachment = false;
    for (LocatorForXLink lfx : XLinks.getThreadRoot(xl).getLocatorsForXLinkCol()) {

      // In a single URI history, a thread that points at this URI through a role is reported as
      // ATTACHEDTO instead of being treated as a comment.
      if (this.uri != null && lfx.getLocator().getURI().equals(this.uri) && lfx.getRole() != null)
        return HistoryEvent.EventType.ATTACHEDTO;

      // Use URI conditions... this is not great because it's cloned below
      if (this.uri == null) {
        if (lfx.getRole() == null && matchesConditions(lfx.getLocator().getURI())) {
          iscomment = true;
        }
        if (lfx.getRole() != null && matchesConditions(lfx.getLocator().getURI())) {
          isattachment = true;
        }
      }
    }

    // Prevents the display of comments or tasks when their event type is not requested
    if ((xl.getStatus() == null && !this.eventTypes.contains(HistoryEvent.EventType.COMMENT))
        || (xl.getStatus() != null && !this.eventTypes.contains(HistoryEvent.EventType.TASK)) ||
        (isattachment && !iscomment)) {
      // Return ATTACHEDTO because it means the discussion or attachment is attached to the file
      return HistoryEvent.EventType.ATTACHEDTO;
    }

    // Comments and file attachments with a status are tasks
    if ("Comment".equals(contentrole) || "File Attachment".equals(contentrole)) {
      if (xl.getStatus() != null)
        return HistoryEvent.EventType.TASK;
      else
        return HistoryEvent.EventType.COMMENT;
    }

    return null;
  }

  private boolean matchesConditions(URI uri) {
    String path = uri.getPath();
    return !path.contains("/servlet/com.obvavik.general/")
        && (this.folder == null || path.startsWith(this.folder))
        && (this.documenttype == null || ("psml-"+this.documenttype+"-").equals(uri.getBehavior()));
  }

  /**
   * Returns the property found or null otherwise (use null safe comparator to subsequently compare
   * String values)
   *
   * @param props    the properties of an XLink
   * @param property the name of the property to return
   *
   * @return The first value found or the label concatenated
   */
  private String getURIProperty(Map<String, List<String>> props, String property) {
    // Multiple values are joined with commas, so a change in their order also counts as a change.
    // For example, labels a,b followed by b,a is reported as a LABELS change.
    return props == null || !props.containsKey(property) || props.get(property).isEmpty() ? null : Strings.join(props.get(property), ',');
  }

  /**
   * Compares two values and return true if they are different.
   *
   * @param before values before
   * @param after  values after
   *
   * @return <code>true</code> if they are different; <code>false</code> if they are equal or if 
   *         both are null.
   */
  private boolean hasChanged(Object before, Object after) {
    // Either side may be null, but the last clause is reached only when both are non-null, so
    // calling before.equals is always dereference-safe at that point.
    return (after != null && before == null) || (after == null && before != null)
        || (after != null && !before.equals(after));
  }

  /**
   * Loads and caches a discussion.
   *
   * @param task the XLink representing the discussion
   *
   * @return The discussion loaded
   */
  private Discussion preloadDiscussion(XLink task) {
    XLink root = XLinks.getThreadRoot(task);
    Discussion d = this.discussions.get(root.getId());
    if (d == null) {
      // Discussions are cached by the id of their root XLink, so all tasks in one thread share a
      // single load of their comments.
      d = new Discussion(root, Collections.singleton(this.groupname));
      d.loadAllComments(this.database, -1);
      this.discussions.put(root.getId(), d);
    }
    return d;
  }

  /**
   * Loads the list of URI modifications to a particular URI.
   *
   * @param u the URI
   */
  private void preloadModifications(URI u) {
    if (!this.modifications.containsKey(u)) {
      try {
        this.modifications.put(u, DatabaseQuery.getXLinksByURIModificationGroup(this.database, u.getId(), this.groupname));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load modifications for {}", u.getId(), ex);
        this.modifications.put(u, Collections.emptyList());
      }
    }
  } 

  /**
   * Loads the list of versions for a particular URI.
   *
   * @param u the URI
   */
  private void preloadVersions(URI u) {
    if (!this.versions.containsKey(u)) {
      try {
        List<XLink> vs = URIRule.getReleasesForURI(this.database, u, this.groupname);
        // The lists are sorted by date so that the entry before an XLink is its chronological
        // predecessor, which findPreviousEvent relies on.
        vs.sort(CHRONOLOGICAL_XLINKS);
        this.versions.put(u, vs);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load versions for {}", u.getId(), ex);
        this.versions.put(u, Collections.emptyList());
      }
    }
  }

  /**
   * Loads the list of workflows for a particular URI.
   *
   * @param u the URI
   */
  private void preloadWorkflows(URI u) {
    if (!this.workflows.containsKey(u)) {
      try {
        List<XLink> vs = URIRule.getWorkflowsForURI(this.database, u, this.groupname);
        // As with versions, the workflows are sorted so that the index minus one is the earlier
        // workflow state.
        vs.sort(CHRONOLOGICAL_XLINKS);
        this.workflows.put(u, vs);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load workflows for {}", u.getId(), ex);
        this.workflows.put(u, Collections.emptyList());
      }
    }
  }

}
