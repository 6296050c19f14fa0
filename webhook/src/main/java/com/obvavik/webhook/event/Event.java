/*
 * Represents one change to a single object, such as a created URI or a started server, as an
 * immutable snapshot that can be cached and serialised for webhook delivery. EventBuilder collects
 * the fields and calls the protected constructor, which also derives the event ID used as the
 * EventsCache key. The print methods write a "webevent" record containing the ID, time, type,
 * context groups and either the full captured object output or a minimal set of identifiers. The
 * queued flag is the only mutable state, and it is only ever set on a clone made by cloneQueued.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Webhook;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * A single event for an object.
 */
public class Event implements Serializable, UniversallyPrintable {

  /** As per requirement */
  private static final long serialVersionUID = 1L;

  /** Value separator */
  private static final String DOT = ".";

  /**
   * Epoch milliseconds taken from the builder, written as ISO 8601 by print.
   */
  private final long _timestamp;

  /**
   * Key under which EventsCache stores this event; queued clones keep the same value so they
   * replace the original entry.
   */
  private final String _id;
  private final String _objectName;
  private final EventAction _action;
  private final Long _objectID;
  private final String _publicObjectID;
  private final String _publicObjectID2;

  /**
   * Private copy of the builder's context groups, or null when none were added.
   */
  private final Collection<EventGroup> _groups;

  /**
   * Full printed form of the object captured by the builder; null when only a minimal (ID-only)
   * builder setter was used.
   */
  private final UniversalHolder _output;

  /**
   * False for every event built from a builder; only cloneQueued produces an instance where it is
   * true.
   */
  private boolean queued;

  /**
   * The objects supported.
   */
  public enum Object {
    uri,
    comment,
    task,
    workflow,
    group,
    groupfolder,
    groupproperties,
    membership,
    member,
    project,
    publication,
    webhook,
    server
  }

  /**
   * Only accessible by the builder.
   */
  protected Event(EventBuilder builder) {
    this._timestamp = builder.getTimestamp();
    this._objectID = builder.getObjectID();
    // Object ID plus a nanosecond clock reading keeps IDs distinct for repeated events on the same
    // object, e.g. objectID 42 and nanoTime 123456789 give "42.123456789".
    this._id = this._objectID + DOT + System.nanoTime();
    this._publicObjectID = builder.getPublicObjectID();
    this._publicObjectID2 = builder.getPublicObjectID2();
    this._objectName = builder.getObjectName();
    this._action = builder.getAction();
    this._output = builder.getOutput();
    // Copied so that groups added to the builder after build() do not leak into this event.
    this._groups = builder.getGroups() == null ? null : new ArrayList<>(builder.getGroups());
  }

  /**
   * Shares the group collection and output holder with the source, so a clone costs no extra
   * copying of those structures.
   */
  private Event(Event e) {
    this._action = e._action;
    this._output = e._output;
    this._groups = e._groups;
    this._id = e._id;
    this._objectID = e._objectID;
    this._objectName = e._objectName;
    this._publicObjectID = e._publicObjectID;
    this._publicObjectID2 = e._publicObjectID2;
    this._timestamp = e._timestamp;
  }

  /**
   * Return a clone marked as queued
   * @return a clone marked as queued
   */
  protected Event cloneQueued() {
    // A new instance is returned instead of flipping the flag in place; EventsCache.setEventQueued
    // stores it under the same ID to replace the cached entry.
    Event cloned = new Event(this);
    cloned.queued = true;
    return cloned;
  }

  public boolean isQueued() {
    return this.queued;
  }

  public String getID() {
    return this._id;
  }

  public Long getObjectID() {
    return this._objectID;
  }

  public String getPublicObjectID() {
    return this._publicObjectID;
  }

  public boolean isPing() {
    return this._action == EventAction.ping;
  }

  /**
   * @return the event type
   */
  public String getEventType() {
    // For example, object "uri" with action created gives "uri.created", which is the string
    // matched against EventsCache filters.
    return this._objectName + DOT + this._action.name();
  }

  public Collection<EventGroup> getEventGroups() {
    return this._groups;
  }

  /**
   * Optionally pass the webhook for filtering groups
   * @param out the printer
   * @param webhook the webhook, if available
   */
  public void print(OutputPrinter out, @Nullable Webhook webhook) {
    out.startObject("webevent");
    out.field("id", this._id);
    out.field("datetime", ISO8601.DATETIME.format(this._timestamp));
    out.field("type", getEventType());
    // The queued state is only written when no webhook is given, i.e. for internal listings such
    // as EventsCache.print, not for delivered payloads.
    if (webhook == null) {
      out.field("queued", this.queued);
    }
    Collection<EventGroup> mygroups = new ArrayList<>();
    if (this._groups != null) {
      // check if we need to filter
      for (EventGroup group : this._groups) {
        // With a webhook, groups it does not include are dropped; without one, every group is
        // kept.
        if (webhook != null && !webhook.includeGroup(group._name)) continue;
        mygroups.add(group);
      }
    }
    // The "event" collection is omitted entirely when no group survives the filter.
    if (!mygroups.isEmpty()) {
      out.startCollection("event");
      for (EventGroup group : mygroups) {
        group.print(out);
      }
      out.endCollection();
    }
    // add object
    if (webhook != null && webhook.getObject() != Webhook.ObjectType.basic || this._output == null) {
      // Group-properties events write an empty "properties" object, and server events write no
      // object at all.
      if ("groupproperties".equals(this._objectName)) {
        out.startObject("properties");
        // ignore for now
        out.endObject();
      } else if (!"server".equals(this._objectName)) {
        out.startObject(this._objectName);
        // publication has no id field
        if (!"publication".equals(this._objectName)) {
          // Safe to unbox because build() refuses a null object ID.
          out.field("id", this._objectID.longValue());
        }
        if (this._publicObjectID != null) {
          // Object names without a mapped public-ID field name log an error and the value is left
          // out rather than written under a null name.
          if (getPublicIDName() == null) {
            LoggerFactory.getLogger(Event.class).error("No publid ID name for object {}", this._objectName);
          } else {
          out.field(getPublicIDName(), this._publicObjectID);
          }
        }
        if (this._publicObjectID2 != null) {
          if (getPublicID2Name() == null) {
            LoggerFactory.getLogger(Event.class).error("No publid ID 2 name for object {}", this._objectName);
          } else {
          out.field(getPublicID2Name(), this._publicObjectID2);
          }
        }
        out.endObject();
      }
    } else {
      // full output
      this._output.print(out);
    }
    out.endObject();
  }

  /**
   * Measures the payload size for a webhook's format by printing through the no-webhook path, so
   * the counted text includes the queued field, all groups and the object chosen when no webhook
   * is given; the result is the UTF-8 byte count of that text.
   */
  public int getBytes(Webhook webhook) {
    OutputPrinter printer = webhook.getFormat() ==
        Webhook.Format.xml ? new XMLOutputPrinter() : new JSONOutputPrinter();
    print(printer);
    return printer.toString().getBytes(StandardCharsets.UTF_8).length;
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }

  private String getPublicIDName() {
    // Field name for the primary public ID: uri uses docid, publication id, member username,
    // groupfolder path, and group, project and webhook use name; any other object gives null.
    return "uri".equals(this._objectName) ? "docid" :
        "publication".equals(this._objectName) ? "id" :
        "member".equals(this._objectName) ? "username" :
        "groupfolder".equals(this._objectName) ? "path" :
        "group".equals(this._objectName) || "project".equals(this._objectName) || "webhook".equals(this._objectName) ?
            "name" : null;
  }

  private String getPublicID2Name() {
    // Only uri (path) and member (email) carry a second public ID.
    return "uri".equals(this._objectName) ? "path" :
        "member".equals(this._objectName) ? "email" : null;
  }

  /**
   * A simple class with an ID and a name
   */
  public final static class EventGroup implements Serializable, UniversallyPrintable {

    /** As required */
    private static final long serialVersionUID = 1L;

    private final String _name;
    private final Long _id;

    /**
     * Either value may be null; print simply omits the corresponding field.
     */
    public EventGroup(Long id, String name) {
      this._id = id;
      this._name = name;
    }

    /**
     * @return group name
     */
    public String name() {
      return this._name;
    }

    @Override
    public void print(OutputPrinter out) {
      out.startObject("group");
      if (this._id != null)
        out.field("id", this._id.longValue());
      if (this._name != null)
        out.field("name", this._name);
      out.endObject();
    }
  }
}
