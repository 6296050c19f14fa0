package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.mail.EmailException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.XLinks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for XLinks: comments, edits, versions, workflows, cross-references and structures.
 *
 * <p>A thread is a root XLink attached to a locator (URI and fragment); its replies are replies of
 * the root (XLINK_FOR_XLINK) and the root points to the last reply (ThreadEndXLinkID). Archived
 * XLinks have their content role prefixed with "archive-".
 */
public final class XLinkRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkRule.class);

  private static final String ARCHIVE = "archive-";

  private XLinkRule() {
  }

  // Groups ---------------------------------------------------------------------------------------

  public static Collection<Group> getGroups(XLink xlink) {
    List<Group> groups = new ArrayList<>();
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      if (gfx.getGroup() != null) groups.add(gfx.getGroup());
    }
    return groups;
  }

  public static boolean belongsToGroup(XLink xlink, @Nullable Group group) {
    return GroupRule.containsGroup(getGroups(xlink), group);
  }

  public static boolean isPublic(XLink xlink) {
    for (Group g : getGroups(xlink)) if (GroupRule.isPublicGroup(g.getName())) return true;
    return false;
  }

  /**
   * Adds the groups to the XLink (those it has already are skipped).
   *
   * @return true if the public group is among the groups
   */
  public static boolean addGroups(Database db, XLink xlink, Collection<Group> groups) {
    boolean isPublic = false;
    Collection<Group> current = getGroups(xlink);
    for (Group g : groups) {
      if (GroupRule.isPublicGroup(g.getName())) isPublic = true;
      if (GroupRule.containsGroup(current, g)) continue;
      GroupForXLink gfx = new GroupForXLink();
      gfx.setGroup(g);
      xlink.addGroupsForXLink(gfx);
      current.add(g);
    }
    return isPublic;
  }

  public static void addGroups(Database db, XLink xlink, Set<Group> groups) {
    addGroups(db, xlink, (Collection<Group>) groups);
  }

  /**
   * Adds the groups with these names (unknown names are ignored).
   *
   * @return true if the public group is among them
   */
  public static boolean addGroups(Database db, XLink xlink, String @Nullable [] groupnames) {
    if (groupnames == null) return false;
    return addGroups(db, xlink, GroupRule.getGroupsByNames(db, (Collection<String>) Arrays.asList(groupnames)));
  }

  /**
   * Replaces the groups of the XLink.
   *
   * @return true if the groups changed
   */
  public static boolean modifyGroups(Database db, XLink xlink, Collection<Group> groups) {
    if (!GroupRule.areGroupsDifferent(getGroups(xlink), groups)) return false;
    for (GroupForXLink gfx : new ArrayList<>(xlink.getGroupsForXLinkCol())) {
      if (GroupRule.containsGroup(groups, gfx.getGroup())) continue;
      xlink.removeGroupsForXLink(gfx);
      try {
        if (gfx.getId() != null) gfx.delete(db);
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to remove group from XLink {}", xlink.getId(), ex);
      }
    }
    addGroups(db, xlink, groups);
    return true;
  }

  /**
   * Adds the groups to the XLinks on the URI (all of them, or those the predicate selects).
   */
  public static void addGroupsByURI(Database db, URI uri, @Nullable Group group, String[] groupnames,
      @Nullable Predicate predicate) {
    addGroupsByURI(db, uri, group, GroupRule.getGroupsByNames(db, (Collection<String>) Arrays.asList(groupnames)), predicate);
  }

  /**
   * Adds the groups to the XLinks on the URI that belong to the group (any when null), selected by
   * the predicate on their locator links when given.
   */
  public static void addGroupsByURI(Database db, URI uri, @Nullable Group group, Collection<Group> groups,
      @Nullable Predicate predicate) {
    for (Locator loc : uri.getLocatorsCol()) {
      Collection<LocatorForXLink> lfxs = predicate != null ? loc.getXLinksForLocatorCol(predicate) : loc.getXLinksForLocatorCol();
      for (LocatorForXLink lfx : lfxs) {
        XLink xl = lfx.getXLink();
        if (xl == null || (group != null && !belongsToGroup(xl, group))) continue;
        addGroups(db, xl, groups);
        for (XLink reply : xl.getRepliesCol()) addGroups(db, reply, groups);
      }
    }
  }

  /**
   * @return the groups of the URIs the cross-reference comes from
   */
  public static Collection<Group> getXRefGroups(XLink xlink, Database db) {
    List<Group> groups = new ArrayList<>();
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getRole() == null || !lfx.getRole().startsWith("xref-source") || lfx.getLocator() == null) continue;
      try {
        for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, lfx.getLocator().getURI().getId())) {
          if (!GroupRule.containsGroup(groups, g)) groups.add(g);
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to load groups of XRef {}", xlink.getId(), ex);
      }
    }
    return groups;
  }

  /**
   * @return the first group that is neither public nor common, else the first group
   */
  public static @Nullable Group getMainGroup(Collection<Group> groups) {
    for (Group g : groups) {
      if (!GroupRule.isPublicGroup(g.getName()) && !GroupRule.isCommonGroup(g)) return g;
    }
    return groups.isEmpty() ? null : groups.iterator().next();
  }

  public static @Nullable Group getMainGroup(XLink xlink) {
    return getMainGroup(getGroups(xlink));
  }

  public static @Nullable String getMainGroupName(XLink xlink) {
    Group g = getMainGroup(xlink);
    return g != null ? g.getName() : null;
  }

  // Properties -----------------------------------------------------------------------------------

  public static String getAuthorName(XLink xlink) {
    Member m = xlink.getMember();
    if (m != null) return MemberRule.getFullName(m);
    return xlink.getAuthorName() != null ? xlink.getAuthorName() : "";
  }

  /**
   * @return true for a comment with a status (a task)
   */
  public static boolean isTask(XLink xlink) {
    return xlink.getStatus() != null && XLinks.isComment(xlink);
  }

  /**
   * @return true for accepted comments that are neither drafts nor archived
   */
  public static boolean isIndexable(XLink xlink) {
    return XLinks.isComment(xlink) && Boolean.TRUE.equals(xlink.getAccepted()) && !XLinks.isDraft(xlink)
        && !XLinks.isArchived(xlink);
  }

  public static void archiveXLink(XLink xlink) {
    String role = xlink.getContentRole();
    if (role != null && !XLinks.isArchived(xlink)) xlink.setContentRole(ARCHIVE + role);
  }

  public static void unarchiveXLink(XLink xlink) {
    String role = xlink.getContentRole();
    if (role != null && role.startsWith(ARCHIVE)) xlink.setContentRole(role.substring(ARCHIVE.length()));
  }

  /**
   * @param duedate  a date "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm"
   * @param timezone the offset of the user's time zone in minutes behind UTC
   * @return the date
   */
  public static Date parseDueDate(String duedate, int timezone) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat(duedate.length() > 10 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd");
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date = format.parse(duedate);
    return new Date(date.getTime() + timezone * 60000L);
  }

  // Threads --------------------------------------------------------------------------------------

  /**
   * Attaches a new XLink to the fragment of the URI, or as a reply in the thread of another XLink.
   *
   * @param replyToId the XLink replied to, null for a new thread
   */
  public static void addXLink(Database db, XLink xlink, URI uri, @Nullable String fragment, @Nullable Long replyToId) {
    xlink.setUri(uri);
    XLink replyTo = null;
    if (replyToId != null) {
      try {
        replyTo = DatabaseQuery.getXLinkById(db, replyToId);
      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to load XLink {}", replyToId, ex);
      }
    }
    if (replyTo == null) {
      LocatorRule.addXLinkToLocator(db, xlink, uri, fragment != null ? fragment : "default", null, null, null, null);
      xlink.setThreadEnd(xlink);
    } else {
      XLink root = XLinks.getThreadRoot(replyTo);
      root.addReplies(xlink);
      xlink.addReplyTos(root);
      root.setThreadEnd(xlink);
    }
  }

  /**
   * Detaches the XLink from its locators and from its thread.
   *
   * @param delete whether to delete it too
   */
  public static void removeXLink(Database db, XLink xlink, boolean delete) {
    for (LocatorForXLink lfx : new ArrayList<>(xlink.getLocatorsForXLinkCol())) {
      xlink.removeLocatorsForXLink(lfx);
      if (lfx.getLocator() != null) lfx.getLocator().removeXLinksForLocator(lfx);
      try {
        lfx.delete(db);
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to remove locator of XLink {}", xlink.getId(), ex);
      }
    }
    for (XLink root : new ArrayList<>(xlink.getReplyTosCol())) {
      root.removeReplies(xlink);
      if (xlink.equals(root.getThreadEnd())) {
        List<XLink> replies = new ArrayList<>(root.getRepliesCol());
        root.setThreadEnd(replies.isEmpty() ? root : replies.get(replies.size() - 1));
      }
    }
    if (delete) deleteXLink(db, xlink);
  }

  /**
   * Points the replies of the XLink to its URI after it moved from the locator.
   */
  public static void moveReplies(Database db, XLink xlink, @Nullable Locator from) {
    URI uri = URIRule.getURIByXLink(xlink);
    if (uri == null) return;
    for (XLink reply : xlink.getRepliesCol()) reply.setUri(uri);
  }

  /**
   * Deletes the link of the XLink to the locator (if any), and the XLink.
   */
  public static void deleteXLink(Database db, XLink xlink, @Nullable Locator locator) {
    for (LocatorForXLink lfx : new ArrayList<>(xlink.getLocatorsForXLinkCol())) {
      if (locator != null && locator.equals(lfx.getLocator())) {
        xlink.removeLocatorsForXLink(lfx);
        locator.removeXLinksForLocator(lfx);
        try {
          if (lfx.getId() != null) lfx.delete(db);
        } catch (DatabaseException ex) {
          LOGGER.error("Unable to remove locator of XLink {}", xlink.getId(), ex);
        }
      }
    }
    deleteXLink(db, xlink);
  }

  /**
   * Deletes the XLink with its links to groups, locators and threads.
   */
  public static void deleteXLink(Database db, XLink xlink) {
    try {
      for (GroupForXLink gfx : new ArrayList<>(xlink.getGroupsForXLinkCol())) {
        xlink.removeGroupsForXLink(gfx);
        if (gfx.getId() != null) gfx.delete(db);
      }
      for (LocatorForXLink lfx : new ArrayList<>(xlink.getLocatorsForXLinkCol())) {
        xlink.removeLocatorsForXLink(lfx);
        if (lfx.getLocator() != null) lfx.getLocator().removeXLinksForLocator(lfx);
        if (lfx.getId() != null) lfx.delete(db);
      }
      for (XLink root : new ArrayList<>(xlink.getReplyTosCol())) {
        root.removeReplies(xlink);
        if (xlink.equals(root.getThreadEnd())) root.setThreadEnd(root);
      }
      xlink.setThreadEnd(null);
      if (xlink.getId() != null) xlink.delete(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to delete XLink {}", xlink.getId(), ex);
    }
  }

  /**
   * Removes the file attachments (links with role "file-attachment") of the XLink.
   */
  public static void removeAttachments(Database db, XLink xlink) {
    for (LocatorForXLink lfx : new ArrayList<>(xlink.getLocatorsForXLinkCol())) {
      if (!"file-attachment".equals(lfx.getRole())) continue;
      xlink.removeLocatorsForXLink(lfx);
      if (lfx.getLocator() != null) lfx.getLocator().removeXLinksForLocator(lfx);
      try {
        lfx.delete(db);
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to remove attachment of XLink {}", xlink.getId(), ex);
      }
    }
  }

  public static XLink copyXLink(Database db, XLink xlink) {
    return copyXLinkWithGroups(db, xlink, getGroups(xlink));
  }

  /**
   * @return a new XLink (not inserted) with the fields, contents, locators of the XLink and the
   *         groups given
   */
  public static XLink copyXLinkWithGroups(Database db, XLink xlink, Collection<Group> groups) {
    XLink copy = XLink.create(db);
    copy.setType(xlink.getType());
    copy.setAccepted(xlink.getAccepted());
    copy.setModeratorOnly(xlink.getModeratorOnly());
    copy.setContentRole(xlink.getContentRole());
    copy.setContentTitle(xlink.getContentTitle());
    copy.setAuthorName(xlink.getAuthorName());
    copy.setAuthorEmail(xlink.getAuthorEmail());
    if (xlink.getMember() != null) copy.setMember(xlink.getMember());
    copy.setDate(xlink.getDate());
    copy.setAuthorOnly(xlink.getAuthorOnly());
    copy.setExternalUserId(xlink.getExternalUserId());
    copy.setProperties(xlink.getProperties());
    if (xlink.getModifiedDate() != null) copy.setModifiedDate(xlink.getModifiedDate());
    if (xlink.getStatus() != null) copy.setStatus(xlink.getStatus());
    if (xlink.getStatusChangedDate() != null) copy.setStatusChangedDate(xlink.getStatusChangedDate());
    if (xlink.getAssignedDate() != null) copy.setAssignedDate(xlink.getAssignedDate());
    copy.setAssignedTo(xlink.getAssignedTo());
    copy.setDueDate(xlink.getDueDate());
    copy.setPriority(xlink.getPriority());
    if (xlink.getUri() != null) copy.setUri(xlink.getUri());
    for (Content c : xlink.getContentsCol()) {
      Content cc = Content.create(db);
      if (c.getType() != null) cc.setType(c.getType());
      if (c.getData() != null) cc.setData(c.getData());
      if (c.getBinaryData() != null) cc.setBinaryData(c.getBinaryData());
      copy.addContents(cc);
    }
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      LocatorForXLink l = new LocatorForXLink();
      l.setRole(lfx.getRole());
      l.setTitle(lfx.getTitle());
      l.setLabel(lfx.getLabel());
      lfx.getLocator().addXLinksForLocator(l);
      copy.addLocatorsForXLink(l);
    }
    addGroups(db, copy, groups);
    return copy;
  }

  // Creation -------------------------------------------------------------------------------------

  private static XLink newXLink(Database db, String role, @Nullable String title, @Nullable Member author,
      @Nullable Date date, String @Nullable [] labels) {
    XLink xl = XLink.create(db);
    xl.setContentRole(role);
    if (title != null) xl.setContentTitle(title);
    xl.setAccepted(Boolean.TRUE);
    xl.setModeratorOnly(Boolean.FALSE);
    xl.setDate(date != null ? date : new Date());
    if (author != null) xl.setMember(author);
    if (labels != null && labels.length > 0) {
      Map<String, List<String>> props = ObjectProperties.toMap(null);
      props.put("label", Arrays.asList(labels));
      xl.setProperties(ObjectProperties.toString(props));
    }
    return xl;
  }

  private static void addContent(Database db, XLink xl, @Nullable String content, @Nullable String type) {
    if (content == null) return;
    Content c = Content.create(db);
    c.setType(type != null ? type : "text/plain");
    c.setData(content);
    xl.addContents(c);
  }

  /**
   * Creates the XLink of an edit of a fragment of the URI.
   *
   * @param original whether this is the original content of the fragment
   */
  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
      boolean original, Group group, @Nullable Object unused, String @Nullable [] labels, @Nullable String content,
      @Nullable String contentType, Date date, Member author, Database db) throws DatabaseException {
    XLink xl = newXLink(db, role, title, author, date, labels);
    if (status != null) {
      xl.setStatus(status);
      xl.setStatusChangedDate(date);
    }
    if (original) {
      Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
      props.put("original", Collections.singletonList("true"));
      xl.setProperties(ObjectProperties.toString(props));
    }
    addContent(db, xl, content, contentType);
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    xl = xl.insert(db);
    LocatorRule.addXLinkToLocator(db, xl, uri, fragment, null, null, null, null);
    xl.setUri(uri);
    return xl;
  }

  public static XLink createEditXLink(URI uri, String fragment, String title, String role, @Nullable String status,
      boolean original, Group group, @Nullable Object unused1, String @Nullable [] labels, @Nullable String content,
      @Nullable String contentType, Member author, @Nullable Object unused2, @Nullable Object unused3,
      @Nullable Object unused4, Date date, Database db) throws DatabaseException {
    return createEditXLink(uri, fragment, title, role, status, original, group, null, labels, content, contentType,
        date, author, db);
  }

  /**
   * Creates the XLink holding the structure (fragment list) of the document for the group.
   */
  public static void createStructureXLink(URI uri, Group group, Database db, String structure, @Nullable Member author,
      @Nullable Date date, @Nullable String title) {
    try {
      XLink xl = newXLink(db, "Documentation-Structure", title != null ? title : "Structure", author, date, null);
      addContent(db, xl, structure, "application/xml");
      addGroups(db, xl, Collections.singletonList(group));
      xl = xl.insert(db);
      LocatorRule.addXLinkToLocator(db, xl, uri, "default", null, null, null, null);
      xl.setUri(uri);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create structure of URI {}", uri.getId(), ex);
    }
  }

  public static void createStructureXLink(URI uri, Group group, Database db, String structure, @Nullable Member author,
      @Nullable Object date, @Nullable String title, boolean unused) {
    createStructureXLink(uri, group, db, structure, author, date instanceof Date ? (Date) date : null, title);
  }

  /**
   * Creates a cross-reference from the fragment of the source URI to the target.
   *
   * @param reverseLink whether the target links back
   * @param shared      whether it comes from shared content (kept as any other)
   */
  public static XLink createXRefXLink(Group group, String role, @Nullable String title, @Nullable Member author,
      String @Nullable [] labels, @Nullable String type, boolean reverseLink, @Nullable String reverseTitle,
      @Nullable String reverseType, URI source, @Nullable String sourceFragment, @Nullable URI target,
      @Nullable String targetFragment, Date date, boolean shared, Database db) {
    XLink xl = newXLink(db, role, title, author, date, labels);
    xl.setType(type);
    Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
    props.put("reverselink", Collections.singletonList(String.valueOf(reverseLink)));
    if (reverseTitle != null) props.put("reversetitle", Collections.singletonList(reverseTitle));
    if (reverseType != null) props.put("reversetype", Collections.singletonList(reverseType));
    xl.setProperties(ObjectProperties.toString(props));
    addGroups(db, xl, Collections.singletonList(group));
    try {
      xl = xl.insert(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create XRef in URI {}", source.getId(), ex);
      return xl;
    }
    xl.setUri(source);
    // The source end of a cross-reference that links back is the one the reverse queries find
    LocatorRule.addXLinkToLocator(db, xl, source, sourceFragment != null ? sourceFragment : "default", null,
        reverseLink ? "xref-source-manual-link" : "xref-source", title, null);
    if (target != null) {
      LocatorRule.addXLinkToLocator(db, xl, target, targetFragment != null ? targetFragment : "default", null,
          "xref-link", title, null);
    }
    return xl;
  }

  public static XLink createXRefXLink(Group group, String role, @Nullable String title, @Nullable Member author,
      String @Nullable [] labels, @Nullable String type, boolean reverseLink, @Nullable String reverseTitle,
      @Nullable String reverseType, URI source, @Nullable String sourceFragment, @Nullable URI target,
      @Nullable String targetFragment, Date date, Database db) {
    return createXRefXLink(group, role, title, author, labels, type, reverseLink, reverseTitle, reverseType, source,
        sourceFragment, target, targetFragment, date, false, db);
  }

  /**
   * Archives the cross-references pointing to the fragment of the URI.
   */
  public static void archiveReverseXRefsForFragment(Database db, URI uri, String fragment, Group group, Date date) {
    try {
      for (XLink xl : DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, uri, fragment, group)) {
        archiveXLink(xl);
        xl.setStatusChangedDate(date);
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to archive XRefs to {}#{}", uri.getId(), fragment, ex);
    }
  }

  /**
   * Creates a workflow XLink on the URI; it joins the workflow thread of the URI if there is one.
   *
   * @throws IllegalArgumentException if the status is missing
   */
  public static @Nullable XLink createWorkflowXLink(Database db, URI uri, Member author, Date date, String status,
      @Nullable String priority, @Nullable Long assignToId, @Nullable Member assignTo, @Nullable Date duedate,
      String @Nullable [] labels, @Nullable String message, Group group, boolean unused) {
    if (status == null || status.isEmpty()) throw new IllegalArgumentException("A workflow needs a status");
    XLink xl = newXLink(db, "Workflow", status, author, date, labels);
    xl.setStatus(status);
    xl.setStatusChangedDate(date);
    xl.setStatusChangedBy(author);
    xl.setPriority(priority);
    if (assignTo != null) {
      xl.setAssignedTo(assignTo);
      xl.setAssignedDate(date);
    }
    xl.setDueDate(duedate);
    addContent(db, xl, message, "text/plain");
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    try {
      xl = xl.insert(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create workflow on URI {}", uri.getId(), ex);
      return null;
    }
    XLink root = URIRule.getRootWorkflowForURI(db, uri);
    addXLink(db, xl, uri, "default", root != null && !root.equals(xl) ? root.getId() : null);
    return xl;
  }

  /**
   * Notifies the members of the groups of a workflow change.
   */
  public static void sendWorkflowNotification(Database db, Transaction tr, URI uri, XLink xlink, Notify notify,
      boolean async) throws EmailException, FoundationException {
    XLinkChanges changes = new XLinkChanges(uri, async);
    changes.addXLinkChange(xlink, "status-added", notify);
    try {
      changes.process(db);
    } catch (DatabaseException ex) {
      throw new FoundationException("Unable to notify workflow " + xlink.getId(), ex);
    }
    if (changes.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) throw new FoundationException(changes.getStatusMessage());
  }

  /**
   * Creates a version of the URI and notifies the groups.
   *
   * @param publication the XLink of the publication the version belongs to (may be null)
   * @param reviewer    whether the author is only a reviewer (the version then waits for acceptance)
   * @throws EmailException if the notification fails; the version is saved and held by the exception
   */
  public static XLink createVersionXLink(Database db, URI uri, String version, @Nullable XLink publication,
      Member author, @Nullable Date date, String @Nullable [] labels, @Nullable String content, Group group,
      Notify notify, boolean reviewer, boolean async) throws EmailException, FoundationException {
    XLink xl = newXLink(db, "Documentation-Version", version, author, date, labels);
    xl.setAccepted(!reviewer);
    addContent(db, xl, content, "text/plain");
    addGroups(db, xl, GroupRule.getEditGroups(db, group, uri));
    try {
      xl = xl.insert(db);
    } catch (DatabaseException ex) {
      throw new FoundationException("Unable to create version " + version, ex);
    }
    LocatorRule.addXLinkToLocator(db, xl, uri, "default", null, null, version, null);
    xl.setUri(uri);
    if (publication != null) {
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
      if (loc != null) loc.addPublications(publication);
      // The version is attached to the publication it was made for
      XLinkForAttachedXLink attached = new XLinkForAttachedXLink();
      attached.setRole("publication");
      attached.setAttachedXLink(publication);
      attached.setXLink(xl);
      xl.addAttached(attached);
    }
    if (notify != Notify.SILENT) {
      XLinkChanges changes = new XLinkChanges(uri, async);
      changes.addXLinkChange(xl, reviewer ? "moderated" : "added", notify);
      try {
        changes.process(db);
      } catch (DatabaseException ex) {
        throw new FoundationException("Unable to notify version " + version, ex);
      } catch (EmailException ex) {
        // The version is saved, so it goes back to the caller with the failure
        throw new EmailException(ex, xl);
      }
    }
    return xl;
  }

  // Versions -------------------------------------------------------------------------------------

  /**
   * Returns the version of the URI requested by id or name.
   *
   * @param releaseId the id of the version XLink (null if not given)
   * @param release   the name of the version, or "original" (null if not given)
   * @return null if no version was requested, 0 for the original, -1 if the version is not valid,
   *         else the id of the version XLink
   */
  public static @Nullable Long getValidRelease(Database db, URI uri, @Nullable Group group, @Nullable Long releaseId,
      @Nullable String release, @Nullable Publication publication) {
    try {
      if (releaseId == null && (release == null || release.isEmpty())) return null;
      if (releaseId != null && releaseId == 0 || "original".equals(release)) return 0L;
      List<XLink> versions = URIRule.getReleasesForURI(db, uri, group != null ? group.getName() : null);
      for (XLink v : versions) {
        if (releaseId != null ? v.getId().equals(releaseId) : release.equals(v.getContentTitle())) {
          if (publication == null || publication.getXLinkId() <= 0 || isInPublication(db, uri, publication)) return v.getId();
        }
      }
      return -1L;
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load versions of URI {}", uri.getId(), ex);
      return -1L;
    }
  }

  private static boolean isInPublication(Database db, URI uri, Publication publication) throws QueryFailedException {
    XLink pub = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
    return pub == null || DatabaseQuery.getURIsForPublication(db, pub).contains(uri) || publication.getRootURIId() == uri.getId();
  }

  public static @Nullable Long getValidRelease(Database db, URI uri, @Nullable Group group, @Nullable Long releaseId,
      @Nullable String release) throws QueryFailedException {
    return getValidRelease(db, uri, group, releaseId, release, null);
  }

  public static @Nullable Long getValidRelease(Database db, URI uri, long releaseId, @Nullable String release,
      @Nullable Publication publication) {
    return getValidRelease(db, uri, null, releaseId == -1 ? null : releaseId, release, publication);
  }

  /**
   * @return the name of the version, null if the id is not a version of the URI
   */
  public static @Nullable String getVersionName(Database db, URI uri, long versionid, @Nullable Publication publication)
      throws DatabaseException {
    if (versionid <= 0) return null;
    XLink xl = DatabaseQuery.getXLinkById(db, versionid);
    return xl != null && XLinks.isVersion(xl) && uri.equals(xl.getUri()) ? xl.getContentTitle() : null;
  }

}
