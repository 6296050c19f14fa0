/*
 * Models one entry in a URI's history, built from an XLink, a fragment and an event type, and
 * writes it to an OutputPrinter as an "event" object. Callers in the package create events, record
 * which ChangeTypes an event carries with addChange, and may take over another event's changes
 * with copyChanges. When they do, the title, docid, description and labels in the change block
 * come from that other event's XLink. compareTo sorts events newest first by XLink date, with
 * undated events last. print picks fields by event type, then writes the author, an optional URI
 * and a "change" block if any changes were recorded.
 */
package com.obvavik.uri;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records an event in the history of a URI.
 *
 */
public class HistoryEvent implements UniversallyPrintable, Comparable<HistoryEvent> {

  /**
   * Kinds of field change an event can carry; print turns each recorded one into a field of the
   * "change" object.
   */
  public enum ChangeType {
    PATH, TITLE, DOCID, DESCRIPTION, LABELS, STATUS, DUEDATE, PRIORITY, VERSION, ASSIGNEDTO
  }

  public enum EventType {
    /**
     * An event related to an upload (start of history)
     */
    UPLOAD,

	/**
	 * The content of the uri was created (start of history, new)
	 */
	CREATION,

    /**
     * An event related to a modification
     */
    MODIFICATION,

    /**
     * The URI changed location
     */
    STRUCTURE,

    /**
     * The content or folder was attached to another content in the group.
     */
    ATTACHEDTO,

    /**
     * An event related to item being edited
     */
	EDIT,

    /**
     * An event related to item being edited
     */
		DRAFT,

    /**
     * A note was added
     */
    NOTE,

    /**
     * A cross reference was created or modified
     */
    XREF,

    /**
     * A image was created or modified
     */
    IMAGE,

    /**
     * A comment was added
     */
    COMMENT,

    /**
     * A task was added
     */
    TASK,

    /**
     * A workflow event
     */
    WORKFLOW,

    /**
     * The history of previous versions
     */
    VERSION;

    /**
     * Lower-case name, e.g. ATTACHEDTO gives "attachedto"; print writes this as the "type" value
     * and fromString matches against it.
     */
    @Override
    public String toString() {
      return name().toLowerCase();
    }

    /**
     * Case-insensitive lookup that returns null for a null or unknown string instead of throwing
     * as Enum.valueOf does.
     */
    public static EventType fromString(String s) {
      if (s == null) return null;
      for (EventType type : values()) {
        if (s.equalsIgnoreCase(type.toString())) return type;
      }
      return null;
    }
    
    /**
     * ATTACHEDTO, UPLOAD and CREATION count as start events.
     */
    public boolean isStartEvent() {
    	return this == ATTACHEDTO || this == UPLOAD || this==CREATION;
    }

    /**
     * Start events plus MODIFICATION, WORKFLOW, TASK and VERSION may carry changes; addChange
     * itself does not consult this.
     */
    public boolean canHaveChanges() {
      return this.isStartEvent() || this == MODIFICATION || this == WORKFLOW || this == TASK || this == VERSION ;
    }
  }

  private final XLink xlink;
  private final String fragment;
  private final EventType type;
  /**
   * Ordered and may hold duplicates; print only tests membership, so a duplicated change is still
   * printed once.
   */
  private final List<ChangeType> changes = new ArrayList<ChangeType>();
  private boolean canBeMerged = false;
  /**
   * Stays null until copyChanges; once set, the title and property-based change values are read
   * from it instead of from xlink.
   */
  private XLink changesXlink = null;

  HistoryEvent(XLink xl, String f, EventType t) {
    this.xlink = xl;
    this.fragment = f;
    this.type = t;
  }

  public boolean canBeMerged() {
    return canBeMerged;
  }

  public void setCanBeMerged(boolean mergeable) {
    this.canBeMerged = mergeable;
  }

  public final EventType getType() {
    return this.type;
  }

  public final XLink getXlink() {
    return this.xlink;
  }

  public final void addChange(ChangeType ctype) {
    this.changes.add(ctype);
  }

  public final String getFragment() {
    return this.fragment;
  }

  public final boolean hasChanges() {
    return !this.changes.isEmpty();
  }

  /**
   * Replaces rather than appends the change list. Status, priority, due date, version and assignee
   * values still come from this event's own XLink when printed.
   */
  public final void copyChanges(HistoryEvent event) {
    this.changes.clear();
    this.changes.addAll(event.changes);
    this.changesXlink = event.getXlink();
  }

  /**
   * Reverses the date order so newer events come first: with this at 10:00 and other at 09:00,
   * other's date compared to this one is negative, so this sorts first. A dated event sorts before
   * an undated one.
   */
  @Override
  public final int compareTo(HistoryEvent other) {
    if (other.xlink.getDate() == null && this.xlink.getDate() == null) return 0;
    if (other.xlink.getDate() == null) return -1;
    else if (this.xlink.getDate() == null) return 1;
    return other.xlink.getDate().compareTo(this.xlink.getDate());
  }

  @Override
  public final void print(OutputPrinter out) {
    print(out, null);
  }

  /**
   * withURI is written only when out is a UniversalPrinter; otherwise it is ignored.
   */
  public final void print(OutputPrinter out, URI withURI) {
    out.startObject("event");
    out.field("id", this.xlink.getId().longValue());
    if (this.xlink.getDate() != null)
      out.field("datetime", ISO8601.DATETIME.format(this.xlink.getDate().getTime()));
    out.field("type", this.type.toString());
    // Only these types carry a fragment field.
    if (this.type == EventType.ATTACHEDTO
    		|| this.type == EventType.COMMENT
    		|| this.type == EventType.TASK
    		|| this.type == EventType.EDIT
    		|| this.type == EventType.DRAFT
        || this.type == EventType.XREF
        || this.type == EventType.NOTE
        || this.type == EventType.IMAGE)
      out.field("fragment", this.fragment);
    // XREF and IMAGE get their title from the cross-reference target below instead.
    if (this.type == EventType.COMMENT || this.type == EventType.TASK || this.type == EventType.ATTACHEDTO || this.type == EventType.STRUCTURE
        || this.type == EventType.VERSION|| this.type == EventType.NOTE)
      out.field("title", this.xlink.getContentTitle());
    // Title and uriid come from the target URI and are written only when the target resolves;
    // targetfragment is written for XREF only.
    if (this.type == EventType.XREF || this.type == EventType.IMAGE) {
      XRef xr = new XRef(this.xlink);
      if (xr.getTargetURI() != null) {
        out.field("title", xr.getTargetURI().getDisplayTitle());
        out.field("uriid", xr.getTargetURI().getId().toString());
      }
      if (this.type == EventType.XREF)
        out.field("targetfragment", xr.getTargetFragment());
    }
    // UPLOAD and CREATION take event labels from the XLink properties, MODIFICATION gets none, and
    // every other type takes the XLink's labels; an empty result writes no field.
    String[] eventlabels = new String[] {};
    if (this.type == EventType.UPLOAD || this.type == EventType.CREATION) eventlabels = Labels.getEventLabelsFromProperties(this.xlink.getProperties()).toArray(new String[] {});
    else if (this.type != EventType.MODIFICATION) eventlabels = Labels.getLabels(this.xlink);
    if (eventlabels.length > 0)
      out.field("labels", eventlabels);

    // A linked member is written as the author; otherwise a bare name and optional email are used,
    // and with neither no author is written.
    if (this.xlink.getMember() != null) {
      UniversalPrinter printer = new UniversalPrinter(out);
      printer.writeMember(this.xlink.getMember(), false, "author", null);
    } else if (this.xlink.getAuthorName() != null) {
      out.startObject("author");
      if (this.xlink.getAuthorEmail() != null) out.field("email", this.xlink.getAuthorEmail());
      out.field("fullname", this.xlink.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
      out.endObject();
    }
    if (withURI != null && out instanceof UniversalPrinter)
      ((UniversalPrinter) out).writeURI(withURI);
    // The change block appears only when changes were recorded.
    if (!this.changes.isEmpty()) {
      out.startObject("change");
      if (this.changes.contains(ChangeType.STATUS))
        out.field("status", this.xlink.getStatus() == null ? "" : this.xlink.getStatus());
      if (this.changes.contains(ChangeType.PRIORITY))
        out.field("priority", this.xlink.getPriority() == null ? "" : this.xlink.getPriority());
      if (this.changes.contains(ChangeType.DUEDATE))
        out.field("due", this.xlink.getDueDate() == null ? "" : ISO8601.DATETIME.format(this.xlink.getDueDate().getTime()));
      // The content title serves as the version value.
      if (this.changes.contains(ChangeType.VERSION))
        out.field("version", this.xlink.getContentTitle());

      Map<String,List<String>> props = ObjectProperties.toMap(this.changesXlink != null ? this.changesXlink.getProperties() : this.xlink.getProperties());

      if (this.changes.contains(ChangeType.TITLE)) {
        String title = this.changesXlink != null ? this.changesXlink.getContentTitle() : this.xlink.getContentTitle();
        out.field("title", title == null ? "" : title);
      }
      if (this.changes.contains(ChangeType.DOCID)) {
        List<String> docid = props.get("docid");
        // Only the first docid value is printed; a missing or empty list gives "".
        out.field("docid", docid == null || docid.isEmpty() ? "" : docid.get(0));
      }
      if (this.changes.contains(ChangeType.DESCRIPTION)) {
        List<String> desc = props.get("description");
        out.field("description", desc == null || desc.isEmpty() ? "" : desc.get(0));
      }
      if (this.changes.contains(ChangeType.LABELS)) {
        List<String> labels = props.get("label");
        // All label values are printed; absent labels give an empty array.
        out.field("labels", labels == null ? new String[0] : labels.toArray(new String[]{}));
      }

      if (this.changes.contains(ChangeType.ASSIGNEDTO)) {
        if (this.xlink.getAssignedTo() != null) {
          UniversalPrinter printer = new UniversalPrinter(out);
          printer.writeMember(this.xlink.getAssignedTo(), false, "assignedto", null);
        } else { // empty
          out.startObject("assignedto");
          out.endObject();
        }
      }

      out.endObject();

    }
    out.endObject();
  }
}
