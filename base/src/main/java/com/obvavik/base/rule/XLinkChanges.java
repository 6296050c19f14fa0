package com.obvavik.base.rule;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XLinks added or changed on a URI in one request, and the members to notify of them.
 *
 * <p>For each change, the members to notify are chosen from the groups of the XLink according to
 * the notify value: ANNOUNCE every member, NORMAL the members notified immediately, MINIMAL the
 * member the XLink is assigned to, SILENT nobody; an XLink waiting for moderation ("moderated")
 * goes to the moderators only. The author, members without email and members on vacation are left
 * out. The notifications are handed to the mail service, queued when asynchronous.
 */
public class XLinkChanges {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkChanges.class);

  /** The state of the changes once processed. */
  public enum ChangeStatus {
    UNDEFINED, SUCCESS, FAILED
  }

  private static final class Change {
    final XLink xlink;
    final String type;
    final Notify notify;

    Change(XLink xlink, String type, Notify notify) {
      this.xlink = xlink;
      this.type = type;
      this.notify = notify;
    }
  }

  private final URI uri;

  private final boolean async;

  private final List<Change> changes = new ArrayList<>();

  private ChangeStatus status = ChangeStatus.UNDEFINED;

  private @Nullable String statusMessage;

  /**
   * @param uri   the URI the XLinks are on
   * @param async whether the notifications are queued rather than sent before returning
   */
  public XLinkChanges(URI uri, boolean async) {
    this.uri = uri;
    this.async = async;
  }

  /**
   * @param xlink  the XLink (inserted)
   * @param type   the change: "added", "status-added", "moderated", "modified", ...
   * @param notify who to notify
   */
  public void addXLinkChange(XLink xlink, String type, Notify notify) {
    this.changes.add(new Change(xlink, type, notify));
  }

  public ChangeStatus getStatus() {
    return this.status;
  }

  /**
   * @return a message on failure, or on success when the notifications were queued
   */
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  /**
   * Checks the changes, updates the URI and sends the notifications.
   *
   * @throws DatabaseException if the members to notify cannot be loaded
   * @throws EmailException    if a notification cannot be sent
   */
  public void process(Database db) throws DatabaseException, EmailException {
    for (Change c : this.changes) {
      if (c.xlink.getId() == null) {
        this.status = ChangeStatus.FAILED;
        this.statusMessage = "XLink not saved for change " + c.type;
        return;
      }
      if (c.notify == Notify.UNKNOWN) {
        this.status = ChangeStatus.FAILED;
        this.statusMessage = "Unknown notification for XLink " + c.xlink.getId();
        return;
      }
    }
    if (this.uri.getId() != null && !this.changes.isEmpty()) this.uri.setLastModified(new Date());
    this.status = ChangeStatus.SUCCESS;
    for (Change c : this.changes) {
      boolean sent = Emails.sendNewComment(db, c.xlink, Collections.emptyMap(), null, c.notify, this.async, "moderated".equals(c.type), false);
      if (!sent) this.statusMessage = "Notifications queued";
    }
  }

  /**
   * @return the email addresses (and names) of the members to notify of the XLink, also of a comment received by email
   */
  public static Map<String, String> recipients(Database db, XLink xlink, @Nullable Notify notify, boolean moderated) throws DatabaseException {
    return recipients(db, new Change(xlink, moderated ? "moderated" : "added", notify));
  }

  /**
   * @return the email addresses (and names) of the members to notify of the change
   */
  private static Map<String, String> recipients(Database db, Change c) throws DatabaseException {
    Map<String, Member> members = new LinkedHashMap<>();
    Collection<Group> groups = XLinkRule.getGroups(c.xlink);
    if ("moderated".equals(c.type) || Boolean.FALSE.equals(c.xlink.getAccepted())) {
      for (Group g : groups) {
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, g.getId());
        if (mod != null) members.put(mod.getMember().getUsername(), mod.getMember());
      }
    } else if (c.notify == Notify.ANNOUNCE) {
      for (Group g : groups) for (Member m : DatabaseQuery.getMembersByGroupId(db, g.getId())) members.put(m.getUsername(), m);
    } else if (c.notify == Notify.NORMAL) {
      for (Group g : groups) {
        for (Member m : DatabaseQuery.getMembersByGroupIdNotification(db, g.getId(), Notification.IMMEDIATE.type())) {
          members.put(m.getUsername(), m);
        }
      }
    } else if (c.notify == Notify.MINIMAL && c.xlink.getAssignedTo() != null) {
      members.put(c.xlink.getAssignedTo().getUsername(), c.xlink.getAssignedTo());
    }
    Member author = c.xlink.getMember();
    Map<String, String> to = new LinkedHashMap<>();
    for (Member m : members.values()) {
      if (author != null && author.getId().equals(m.getId())) continue;
      if (!MemberRule.hasEmail(m) || MemberRule.onVacation(m)) continue;
      to.put(m.getEmail(), MemberRule.getFullName(m));
    }
    return to;
  }

  /**
   * Removes the XLinks added by these changes.
   */
  public void rollback(Database db) {
    for (Change c : this.changes) {
      if (c.xlink.getId() == null) continue;
      if ("added".equals(c.type) || "status-added".equals(c.type) || "moderated".equals(c.type)) {
        XLinkRule.deleteXLink(db, c.xlink);
      }
    }
    LOGGER.info("Rolled back {} XLink changes on URI {}", this.changes.size(), this.uri.getId());
    this.changes.clear();
  }

}
