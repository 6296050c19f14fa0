/*
 * Collects the pieces of an Event step by step: the constructor fixes the timestamp, object name
 * and action, then one object setter records the object's ID and public IDs, and optional
 * contextGroup calls add the groups the event belongs to. Each object has a full setter that
 * renders the object through UniversalPrinter into a UniversalHolder.Builder, and a minimal setter
 * that records only identifiers. Setters return this so calls can be chained, and build() checks
 * that an action and object are set and that the action allows that object before creating the
 * Event. A setter for an object other than the one given at construction logs an error but still
 * applies its values.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event builder.
 *
 */
public class EventBuilder {

  /** Value separator */
  private static final String DOT = ".";

  /** Class logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(EventBuilder.class);

  /** The timestamp of this event */
  private final long timestamp;

  // Private attributes
  private EventAction action = null;
  /**
   * Set from the Event.Object given to the constructor; only the full uri setter overwrites it.
   */
  private String objectName = null;
  private Long objectID = null;
  private String publicObjectID = null;
  private String publicObjectID2 = null;
  /**
   * Receives the rendered full object; the minimal setters leave it untouched, so it stays null
   * unless a full setter ran.
   */
  private UniversalHolder.Builder output = null;
  /**
   * Created lazily by contextGroup, so it remains null if no non-admin group is ever added.
   */
  private Collection<Event.EventGroup> groups = null;

  /**
   * Stamps the event with the current wall-clock time in milliseconds.
   */
  public EventBuilder(Event.Object object, EventAction action) {
    this(System.currentTimeMillis(), object, action);
  }

  public EventBuilder(long ts, Event.Object object, EventAction action) {
    this.timestamp = ts;
    this.objectName = object.name();
    this.action = action;
  }

  /**
   * @return the event type
   */
  public String getEventType() {
    return this.objectName + DOT + this.action.name();
  }

  public EventAction getAction() {
    return this.action;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Builds a new holder from the collected output on every call; Event's constructor calls it
   * once.
   */
  public UniversalHolder getOutput() {
    return this.output == null ? null : this.output.build();
  }

  public Long getObjectID() {
    return this.objectID;
  }

  public String getObjectName() {
    return this.objectName;
  }

  public String getPublicObjectID() {
    return this.publicObjectID;
  }

  public String getPublicObjectID2() {
    return this.publicObjectID2;
  }

  public Collection<Event.EventGroup> getGroups() {
    return this.groups;
  }

  public EventBuilder uri(URI uri) {
    // The mismatch is only logged; the builder still records the URI's values below.
    if (!Event.Object.uri.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectName = "uri";
    this.objectID = uri.getId();
    this.publicObjectID = uri.getDocID();
    this.publicObjectID2 = uri.getPath();
    // A fresh output buffer replaces anything captured by an earlier setter call, so only the last
    // full setter's rendering is kept.
    this.output = new UniversalHolder.Builder();
    // try-with-resources closes the printer once the URI is written, before the output is used.
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeURI(uri);
    }
    return this;
  }

  public EventBuilder uri(Long id, String docid, String path) {
    return minimal("uri", id, docid, path);
  }

  public EventBuilder member(Member member) {
    if (!Event.Object.member.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectID = member.getId();
    this.publicObjectID = member.getUsername();
    // The email becomes the second public ID only when MemberRule reports one; otherwise it stays
    // null and print omits it.
    this.publicObjectID2 = MemberRule.hasEmail(member) ? member.getEmail() : null;
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMember(member, true);
    }
    return this;
  }

  public EventBuilder member(Long id, String username, String email) {
    return minimal("member", id, username, email);
  }

  public EventBuilder group(Group group) {
    if (!Event.Object.group.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectID = group.getId();
    // Only the name is recorded as a public ID, so the minimal form of a group shows its ID and
    // name.
    this.publicObjectID = group.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroup(group);
    }
    return this;
  }

  public EventBuilder group(Long id, String name) {
    return minimal("group", id, name, null);
  }

  public EventBuilder groupProperties(Group group, Database db) {
    if (!Event.Object.groupproperties.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    // No public ID is set, and Event.print writes group-properties events as an empty properties
    // object in the minimal form.
    this.objectID = group.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      try {
        // Properties are written straight into the output buffer; on an IO or query failure the
        // error is logged and the event keeps whatever was written before the failure.
        GroupProperties.print(group, db, this.output);
      } catch (IOException | QueryFailedException ex) {
        LOGGER.error("Failed to load properties for group {}", group.getName(), ex);
      }
    }
    return this;
  }

  public EventBuilder project(Group project) {
    if (!Event.Object.project.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectID = project.getId();
    this.publicObjectID = project.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      // Projects are stored as groups but are rendered here with the extra writeGroup flags
      // instead of through the group setter.
      printer.writeGroup(project, true, false, false);
    }
    return this;
  }

  public EventBuilder project(Long id, String name) {
    return minimal("project", id, name, null);
  }

  public EventBuilder groupfolder(GroupURI groupuri, Database db) {
    if (!Event.Object.groupfolder.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    // The full form records no public ID; only the minimal groupfolder setter supplies the path.
    this.objectID = groupuri.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroupFolder(groupuri, true, db);
    }
    return this;
  }

  public EventBuilder groupfolder(Long id, String path) {
    return minimal("groupfolder", id, path, null);
  }

  public EventBuilder membership(MemberForGroup membership) {
    // Wraps the database row in a Membership so both overloads share one rendering path.
    return membership(new Membership(membership));
  }

  public EventBuilder membership(Membership membership) {
    if (!Event.Object.membership.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    // Membership events carry only the member-for-group ID and no public IDs.
    this.objectID = membership.getMemberForGroupID();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMembership(membership, null, null, null);
    }
    return this;
  }

  public EventBuilder membership(Long id) {
    return minimal("membership", id);
  }

  public EventBuilder publication(
      Publication pub, @Nullable Collection<URI> added, @Nullable Collection<URI> modified,
      @Nullable Collection<URI> removed, @Nullable Collection<Long> deletedUriids) {
    if (!Event.Object.publication.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    // The object ID comes from the publication's link ID, while the publication's own ID is the
    // public ID that print writes under "id".
    this.objectID = pub.getXLinkId();
    this.publicObjectID = pub.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      Publications.print(pub, printer, false);
      // Each URI list is written only when non-null and non-empty, so a publication change with
      // nothing added produces no "added" collection.
      if (added != null && !added.isEmpty()) {
        printer.startCollection("added");
        for (URI uri : added) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (modified != null && !modified.isEmpty()) {
        printer.startCollection("modified");
        for (URI uri : modified) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (removed != null && !removed.isEmpty()) {
        printer.startCollection("removed");
        for (URI uri : removed) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (deletedUriids != null && !deletedUriids.isEmpty()) {
        // Deleted URIs appear only by numeric ID, as each one is represented by a Long rather than
        // a URI object.
        printer.startCollection("deleted");
        for (Long uriid : deletedUriids) {
          printer.startObject("uri");
          printer.field("id", uriid.longValue());
          printer.endObject();
        }
        printer.endCollection();
      }
      printer.endObject();
    }
    return this;
  }

  public EventBuilder comment(XLink xl, Database db) {
    if (!Event.Object.comment.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectID = xl.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeComment(xl, db, null, null, true, true, false, true, null);
    }
    return this;
  }

  public EventBuilder comment(Long id) {
    return minimal("comment", id);
  }

  public EventBuilder workflow(XLink xl, Database db) {
    if (!Event.Object.workflow.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    // Workflow events are keyed on the root of the comment thread, so events for any comment in
    // the same thread share one object ID.
    XLink root = XLinks.getThreadRoot(xl);
    URI uri = URIRule.getURIByXLink(root);
    List<XLink> xlinks = new ArrayList<>();
    // When the URI cannot be resolved or the query fails, the error is logged and the workflow is
    // written with an empty list instead of aborting.
    if (uri == null) {
      LOGGER.error("Unable to load URI for "+objectName+" ("+objectID+")");
    } else try {
      xlinks = URIRule.getWorkflowsForURI(db, uri, null);
    } catch (QueryFailedException e) {
      LOGGER.error("Unable to load "+objectName+" ("+objectID+"): "+e.getMessage());
    }
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWorkflow(xlinks, true, false, uri, null);
    }
    return this;
  }

  public EventBuilder workflow(Long id) {
    return minimal("workflow", id);
  }

  public EventBuilder task(XLink xl, Collection<Group> groups, Database db) {
    if (!Event.Object.task.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    XLink root = XLinks.getThreadRoot(xl);
    // The task is rebuilt from the thread root with the given groups' names, and its last comment
    // is loaded before rendering.
    Discussion task = new Discussion(root, GroupRule.getGroupNames(groups));
    task.loadLastComment(db, false);
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeDiscussion(task, "task", db, null, true, false, false, null);
    }
    return this;
  }

  public EventBuilder task(Long id) {
    return minimal("task", id);
  }

  public EventBuilder server() {
    // Server events have no real object; an ID of 0 satisfies build(), which requires a non-null
    // object ID, and print never writes an object for them.
    return minimal("server", Long.valueOf(0));
  }

  public EventBuilder webhook(Webhook webhook) {
    if (!Event.Object.webhook.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+objectName+" ("+objectID+")");
    }
    this.objectID = webhook.getId();
    this.publicObjectID = webhook.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWebhook(webhook);
    }
    return this;
  }

  public EventBuilder webhook(Long id, String name) {
    return minimal("webhook", id, name, null);
  }

  private EventBuilder minimal(String name, Long id) {
    return minimal(name, id, null, null);
  }

  /**
   * Shared by all minimal setters: checks the name against the construction-time object, logs a
   * mismatch, then overwrites the ID and both public IDs, clearing any public IDs set earlier.
   */
  private EventBuilder minimal(String name, Long id, String publicID, String publicID2) {
    if (!name.equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to "+this.objectName+" ("+this.objectID+")");
    }
    this.objectID = id;
    this.publicObjectID = publicID;
    this.publicObjectID2 = publicID2;
    return this;
  }

  public EventBuilder contextGroup(Long id, String name) {
    // Admin groups are never recorded as context groups; duplicates are not checked, so adding the
    // same group twice lists it twice.
    if (GroupRule.isAdminGroup(name)) return this;
    if (this.groups == null)
      this.groups = new ArrayList<>();
    this.groups.add(new Event.EventGroup(id, name));
    return this;
  }

  /**
   * Add the group to this event's context groups, unless it is an admin group.
   *
   * @param grp the group to add
   */
  public EventBuilder contextGroup(Group grp) {
    if (GroupRule.isAdminGroup(grp.getName())) return this;
    if (this.groups == null)
      this.groups = new ArrayList<>();
    this.groups.add(new Event.EventGroup(grp.getId(), grp.getName()));
    return this;
  }

  public EventBuilder contextGroups(Collection<Group> grps) {
    // Starts a new list, discarding any groups added before; an empty argument leaves an empty but
    // non-null list.
    this.groups = new ArrayList<>();
    for (Group grp : grps) {
      contextGroup(grp);
    }
    return this;
  }

  public Event build() {
    // Checked in this order, so a missing action is reported before a missing object.
    if (this.action == null) throw new IllegalStateException("Cannot build an event without an action");
    if (this.objectID == null || this.objectName == null) throw new IllegalStateException("Cannot build an event without a main object");
    // Rejects combinations the action does not list, e.g. ping with "webhook" builds, but ping
    // with "uri" throws.
    if (!this.action.supportsObject(this.objectName)) throw new IllegalStateException("Invalid action "+this.action.name()+" for object "+this.objectName);
    // The Event constructor reads every field through the getters above.
    return new Event(this);
  }
}
