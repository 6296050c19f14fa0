/*
 * Persists a client's webhook subscription as a DataNucleus Persistable entity: its target URL,
 * delivery format and object type, SSL and scope flags, status, and optional comma-separated
 * filters on projects, groups and events. Each public getter and setter goes through a static dn
 * accessor. When no StateManager is attached, that accessor touches the raw field; once one is
 * attached, it can load unloaded fields on read and record changes on write. The state manager
 * addresses fields by number, the position in dnFieldNames, through dnReplaceField, dnProvideField
 * and dnCopyField. includeEvent and includeGroup split the stored filter strings on demand to
 * decide whether an event or group reaches this webhook, and toXMLAttributes writes the settings
 * as XML attributes.
 */
package com.obvavik.db.model;

import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.oauth.Client;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A webhook created by a client to be notified when events occur.
 */
public final class Webhook extends DBObject implements Persistable {

  /**
   * Enum for the status of the webhook.
   */
  public enum Status {
    /**
     * Constant names double as the stored and serialized strings: fromString matches them exactly
     * and toXMLAttributes writes them through toString.
     */
    pending, active, disabled, warning, error, unreachable;

    /**
     * Scans the constants and compares names case-sensitively, returning null for an unknown value
     * or for null input. For example "active" yields active, while "Active" or "ACTIVE" yield
     * null.
     */
    public static @Nullable Status fromString(String v) {
      for (Status s : values()) {
        if (s.name().equals(v)) return s;
      }
      return null;
    }
  }

  /**
   * Enum for the format used for the type of object to be delivered.
   */
  public enum Format {
    xml, json;

    /**
     * Same exact-name lookup as Status.fromString: "json" yields json, "JSON" yields null.
     */
    public static @Nullable Format fromString(String v) {
      for (Format f : values()) {
        if (f.name().equals(v)) return f;
      }
      return null;
    }
  }

  /**
   * Enum for the type of object to be delivered.
   */
  public enum ObjectType {
    minimal, basic;

    /**
     * Same exact-name lookup: any input other than "minimal" or "basic", null included, yields
     * null.
     */
    public static @Nullable ObjectType fromString(String v) {
      for (ObjectType o : values()) {
        if (o.name().equals(v)) return o;
      }
      return null;
    }
  }

  /**
   * Primary key, managed field number 6. It stays null until the object is persisted or its key is
   * copied from an object id, and toXMLAttributes omits the id attribute while it is null.
   */
  private Long id;

  /**
   * The client.
   */
  private Client client;

  /**
   * The date this webhook was created.
   */
  private Date dateCreated;

  /**
   * The date the webhook was last modified.
   */
  private Date dateModified;

  /**
   * A very short description
   */
  private @Nullable String name;

  /**
   * The URL to which the webhook will send messages.
   */
  private String url;

  /**
   * Whether the webhook applies to all groups on the server.
   */
  private Boolean server;

  /**
   * A comma separated list of projects to include.
   */
  private @Nullable String projects;

  /**
   * A comma-separated list of groups to include.
   */
  private @Nullable String groups;

  /**
   * A comma-separated list of events.
   */
  private @Nullable String events;

  /**
   * The type of object to be delivered
   */
  private ObjectType object;

  /**
   * The format used for the type of object to be delivered.
   */
  private Format format;

  /**
   * Whether insecure SSL connections are allowed.
   */
  private Boolean insecureSSL;

  /**
   * The status of the webhook.
   */
  private Status status;

  @Override
  public Long getId() {
    // dnGetid always reads the raw field and never asks the state manager.
    return dnGetid(this);
  }

  public Client getClient() {
    return dnGetclient(this);
  }

  public Date getDateCreated() {
    return dnGetdateCreated(this);
  }

  public Date getDateModified() {
    return dnGetdateModified(this);
  }

  public @Nullable String getEvents() {
    return dnGetevents(this);
  }

  public Collection<String> getEventsCol() {
    // Splits on bare commas without trimming, so "a, b" yields "a" and " b". A null list gives an
    // empty collection, but an empty string gives one empty element.
    return dnGetevents(this) == null ? Collections.emptyList() : Arrays.asList(dnGetevents(this).split(","));
  }

  public void setEvents(@Nullable String events) {
    dnSetevents(this, events);
  }

  public @Nullable String getProjects() {
    return dnGetprojects(this);
  }

  public Collection<String> getProjectsCol() {
    // Same splitting rules as getEventsCol; includeGroup splits the stored string itself rather
    // than calling this.
    return dnGetprojects(this) == null ? Collections.emptyList() : Arrays.asList(dnGetprojects(this).split(","));
  }

  public void setProjects(@Nullable String projects) {
    dnSetprojects(this, projects);
  }

  public @Nullable String getGroups() {
    return dnGetgroups(this);
  }

  /**
   * @return whether to filter on groups.
   */
  public boolean filterGroups() {
    // An empty string counts as no group filter here, whereas getGroupsCol would return one empty
    // element for it.
    return dnGetgroups(this) != null && !dnGetgroups(this).isEmpty();
  }

  /**
   * @return An immutable collection of groups or an empty collection if no group was specified.
   */
  public Collection<String> getGroupsCol() {
    // Null gives an empty list; otherwise the result is an Arrays.asList view over the split,
    // untrimmed entries.
    return dnGetgroups(this) == null ? Collections.emptyList() : Arrays.asList(dnGetgroups(this).split(","));
  }

  public void setGroups(@Nullable String groups) {
    dnSetgroups(this, groups);
  }

  public Boolean getServer() {
    return dnGetserver(this);
  }

  public void setServer(Boolean server) {
    // Objects.requireNonNull throws NullPointerException before any change reaches the state
    // manager. The same guard is used by the client, URL, date, format, SSL, object and status
    // setters; only name, projects, groups and events accept null.
    dnSetserver(this, Objects.requireNonNull(server));
  }

  public String getURL() {
    return dnGeturl(this);
  }

  public void setURL(String url) {
    dnSeturl(this, Objects.requireNonNull(url));
  }

  public void setClient(Client client) {
    dnSetclient(this, Objects.requireNonNull(client));
  }

  public void setDateCreated(Date dateCreated) {
    dnSetdateCreated(this, Objects.requireNonNull(dateCreated));
  }

  public void setDateModified(Date dateModified) {
    dnSetdateModified(this, Objects.requireNonNull(dateModified));
  }

  public void setFormat(Format format) {
    dnSetformat(this, Objects.requireNonNull(format));
  }

  public void setInsecureSSL(Boolean insecureSSL) {
    dnSetinsecureSSL(this, Objects.requireNonNull(insecureSSL));
  }

  public void setName(@Nullable String name) {
    dnSetname(this, Helper.ensureNotEmpty(name));
  }

  public void setObject(ObjectType object) {
    dnSetobject(this, Objects.requireNonNull(object));
  }

  public void setStatus(Status status) {
    dnSetstatus(this, Objects.requireNonNull(status));
  }

  public Format getFormat() {
    return dnGetformat(this);
  }

  public Boolean getInsecureSSL() {
    return dnGetinsecureSSL(this);
  }

  public @Nullable String getName() {
    return dnGetname(this);
  }

  public ObjectType getObject() {
    return dnGetobject(this);
  }

  public Status getStatus() {
    return dnGetstatus(this);
  }

  /**
   * Whether the specified event is included in this webhook.
   *
   * @param event The event
   *
   * @return <code>true</code> if it is included; <code>false</code> otherwise.
   */
  public boolean includeEvent(@Nullable String event) {
    // A null event is never included, even when no event filter is set.
    if (event == null) return false;
    // No event list means no event filtering, so every non-null event passes.
    if (dnGetevents(this) == null) return true;
    // Is the event in the list of events?
    for (String s : getEventsCol()) {
      if (s.equals(event)) {
        return true;
      }
      // wildcard
      if (s.endsWith(".*") && event.startsWith(s.replaceFirst("\\*$",""))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the specified group is included in this webhook.
   *
   * @param groupname The group to test
   *
   * @return <code>true</code> if it is included; <code>false</code> otherwise.
   */
  public boolean includeGroup(@Nullable String groupname) {
    // A null group name is never included, whatever filters are set.
    if (groupname == null) return false;
    // With neither projects nor groups set, the webhook covers every group.
    if (dnGetgroups(this) == null && dnGetprojects(this) == null) return true;
    // is the group a part of the project?
    if (dnGetprojects(this) != null) {
      String[] projects = dnGetprojects(this).split(",");
      for (String project : projects) {
        // A project matches a group of the same name or one prefixed by the project and a hyphen.
        // With projects "acme,beta", both "acme" and "acme-dev" match, but "acmex" does not.
        if (groupname.equals(project) || groupname.startsWith(project + "-")) {
          return true;
        }
      }
    }
    // is the group in the list of included groups?
    if (dnGetgroups(this) != null) {
      // Reached only when no project matched. Group entries need exact equality, with no prefix
      // rule. If projects are set but groups are null, the result is false.
      return Arrays.asList(dnGetgroups(this).split(",")).contains(groupname);
    }
    return false;
  }

  /**
   * Writes the attributes of this webhook as XML.
   *
   * @param xml the XML writer to use.
   * @throws IOException should any I/O exception occur.
   */
  public void toXMLAttributes(XMLWriter xml) throws IOException {
    // The id attribute appears only once the id is set, which is not the case for a webhook that
    // has not yet been inserted.
    if (dnGetid(this) != null) {
      xml.attribute("id", Long.toString(dnGetid(this)));
    }
    // The dates, server flag, enums and SSL flag are written unconditionally and are dereferenced
    // or unboxed, so they must be non-null; the public constructor's defaults and the
    // requireNonNull setters keep them so.
    xml.attribute("created",ISO8601.DATETIME.format(dnGetdateCreated(this).getTime()));
    xml.attribute("modified",ISO8601.DATETIME.format(dnGetdateModified(this).getTime()));
    xml.attribute("url", dnGeturl(this));
    xml.attribute("server", Boolean.toString(dnGetserver(this)));
    xml.attribute("object", dnGetobject(this).toString());
    xml.attribute("format", dnGetformat(this).toString());
    xml.attribute("insecuressl", Boolean.toString(dnGetinsecureSSL(this)));
    xml.attribute("status", dnGetstatus(this).toString());
    // Optional attributes are left out entirely when null rather than written empty.
    if (dnGetname(this) != null) {
      xml.attribute("name", dnGetname(this));
    }
    if (dnGetprojects(this) != null) {
      xml.attribute("projects", dnGetprojects(this));
    }
    if (dnGetgroups(this) != null) {
      xml.attribute("groups", dnGetgroups(this));
    }
    if (dnGetevents(this) != null) {
      xml.attribute("events", dnGetevents(this));
    }
  }

  /**
   * Defaults are server-wide scope, minimal objects, XML format, no insecure SSL and pending status.
   */
  public Webhook(Client client, String url) {
    // Fields are assigned directly because no state manager is attached during construction.
    // Defaults are set first, then the required client and URL, so either argument being null
    // throws NullPointerException.
    this.dateCreated = null;
    this.dateModified = null;
    this.name = null;
    this.url = null;
    this.server = Boolean.TRUE;
    this.projects = null;
    this.groups = null;
    this.events = null;
    this.object = ObjectType.minimal;
    this.format = Format.xml;
    this.insecureSSL = Boolean.FALSE;
    this.status = Status.pending;
    this.client = Objects.requireNonNull(client);
    this.url = Objects.requireNonNull(url);
    this.dateCreated = new Date();
    // dateModified shares the same Date instance as dateCreated, so both start equal.
    this.dateModified = this.dateCreated;
  }

  /**
   * Create a new webhook.
   *
   * @param db the database connection.
   * @param client the client.
   * @param url the URL to the callback.
   * @return a new webhook.
   */
  public static Webhook create(Database db, Client client, String url) {
    // Returns a new, unsaved instance; it becomes persistent only through insert.
    return new Webhook(client, url);
  }

  @Override
  public Webhook insert(Database db) throws InsertFailedException {
    // Narrows the superclass insert result to Webhook so callers can chain without a cast.
    return (Webhook) super.insert(db);
  }

  /** For JDO and DataNucleus only. */
  protected Webhook() {}

  /**
   * Null while the object is transient. Every dn accessor then reads and writes the raw field, and
   * the lifecycle queries below return null or false.
   */
  protected transient StateManager dnStateManager;

  /**
   * Set to LOAD_REQUIRED when a state manager attaches and refreshed by dnReplaceFlags. The
   * accessors treat a positive value as needing a loaded-field check on read, and zero as allowing
   * a direct write.
   */
  protected transient byte dnFlags;

  /**
   * Names are in alphabetical order, and a name's position is its field number in every switch and
   * accessor: client is 0, id is 6, url is 13. Adding or renaming a field means renumbering all of
   * them consistently.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  /**
   * Zero inherited managed fields, so field numbers start at 0 with no offset.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  static {
    // Registers the class with a prototype instance built by the protected constructor, so the
    // persistence runtime can look the class up and create instances through dnNewInstance.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Webhook"), new Webhook());
  }

  private static final String[] __dnFieldNamesInit() {
    return new String[]{"client","dateCreated","dateModified","events","format","groups","id","insecureSSL","name","object","projects","server","status","url"};
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Feeds the LongId key into field 6 through the consumer. Any other identity type throws
   * ClassCastException.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof LongId)) throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    LongId k = (LongId) oid;
    fc.storeObjectField(6, k.getKey());
  }

  /**
   * Sets id directly from a LongId key; dnNewInstance(sm, obj) uses this to give a fresh instance
   * its identity.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object obj) {
    if (!(obj instanceof LongId)) throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    LongId k = (LongId) obj;
    this.id = k.getKey();
  }

  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // With single-field identity, the id object is built from id by dnNewObjectIdInstance, so
    // copying into an existing id object is refused.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public final Object dnGetObjectId() {
    // Transient objects, which have no state manager, report a null object id.
    return dnStateManager != null ? dnStateManager.getObjectId(this) : null;
  }

  public final Object dnGetVersion() {
    return dnStateManager != null ? dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    // Lets the state manager prepare the object before Java serialization; it does nothing when
    // transient.
    if (dnStateManager != null) {
      dnStateManager.preSerialize(this);
    }
  }

  public final ExecutionContextReference dnGetExecutionContext() {
    return dnStateManager != null ? dnStateManager.getExecutionContextReference() : null;
  }

  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted() {
    // The boolean lifecycle queries below all answer false when no state manager is attached.
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty() {
    return dnStateManager != null ? dnStateManager.isDirty(this) : false;
  }

  public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  public void dnMakeDirty(String fieldName) {
    // Without a state manager, marking a field dirty has no effect.
    if (dnStateManager != null) {
      dnStateManager.makeDirty(this, fieldName);
    }
  }

  public Object dnNewObjectIdInstance() {
    // Builds identity from the current id, which may still be null before persistence.
    return new LongId(this.getClass(), this.id);
  }

  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) throw new IllegalArgumentException("key is null");
    // String keys go to LongId's string constructor. Any other key is cast to Long, so other types
    // throw ClassCastException.
    if (!(key instanceof String)) return new LongId(this.getClass(), (Long) key);
    return new LongId(this.getClass(), (String) key);
  }

  public final void dnProvideFields(int[] fieldNums) {
    if (fieldNums == null) throw new IllegalArgumentException("argment is null");
    // Visits field numbers from the last array entry to the first, handing each current value to
    // the state manager.
    int i = fieldNums.length - 1;
    if (i >= 0) do {
      this.dnProvideField(fieldNums[i]);
    } while (--i >= 0);
  }

  public final void dnReplaceFields(int[] fieldNums) {
    if (fieldNums == null) throw new IllegalArgumentException("argument is null");
    // Visits field numbers in array order, pulling each new value from the state manager; an empty
    // array does nothing.
    int i = 0;
    int c = fieldNums.length;
    if (c > 0) do {
      this.dnReplaceField(fieldNums[i]);
    } while (++i < c);
  }

  public final void dnReplaceFlags() {
    if (dnStateManager != null) {
      // Flags change only through the state manager; a transient object keeps its current flags.
      dnFlags = dnStateManager.replacingFlags(this);
    }
  }

  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (dnStateManager != null) {
      // When one is already attached, the current manager decides what replaces it. Otherwise the
      // new one is attached and LOAD_REQUIRED is set, so reads start checking whether fields are
      // loaded. Synchronization keeps two concurrent swaps from interleaving.
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
      dnStateManager = sm;
      dnFlags = LOAD_REQUIRED;
    }
  }

  public boolean dnIsDetached() {
    // Instances of this class never report themselves as detached.
    return false;
  }

  public Persistable dnNewInstance(StateManager sm) {
    // Creates a blank instance with the manager attached and LOAD_REQUIRED set; the field values
    // arrive later through dnReplaceFields.
    Webhook result = new Webhook();
    result.dnFlags = LOAD_REQUIRED;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object obj) {
    Webhook result = new Webhook();
    result.dnFlags = LOAD_REQUIRED;
    result.dnStateManager = sm;
    // Same as dnNewInstance(sm), but also copies the key from the given LongId, which must be a
    // LongId or ClassCastException follows.
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  public void dnReplaceField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    // String fields use replacingStringField; the others use replacingObjectField with a cast.
    // Numbers outside 0 to 13 throw IllegalArgumentException.
    switch (index) {
      case 0: {
        this.client = (Client) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 1: {
        this.dateCreated = (Date) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 2: {
        this.dateModified = (Date) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 3: {
        this.events = dnStateManager.replacingStringField(this, index);
        break;
      }
      case 4: {
        this.format = (Format) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 5: {
        this.groups = dnStateManager.replacingStringField(this, index);
        break;
      }
      case 6: {
        this.id = (Long) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 7: {
        this.insecureSSL = (Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 8: {
        this.name = dnStateManager.replacingStringField(this, index);
        break;
      }
      case 9: {
        this.object = (ObjectType) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 10: {
        this.projects = dnStateManager.replacingStringField(this, index);
        break;
      }
      case 11: {
        this.server = (Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 12: {
        this.status = (Status) dnStateManager.replacingObjectField(this, index);
        break;
      }
      case 13: {
        this.url = dnStateManager.replacingStringField(this, index);
        break;
      }
      default: {
        throw new IllegalArgumentException("out of field index :" + index);
      }
    }
  }

  public void dnProvideField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    // Mirror of dnReplaceField: hands the current raw value of the numbered field to the state
    // manager instead of replacing it.
    switch (index) {
      case 0: {
        dnStateManager.providedObjectField(this, index, this.client);
        break;
      }
      case 1: {
        dnStateManager.providedObjectField(this, index, this.dateCreated);
        break;
      }
      case 2: {
        dnStateManager.providedObjectField(this, index, this.dateModified);
        break;
      }
      case 3: {
        dnStateManager.providedStringField(this, index, this.events);
        break;
      }
      case 4: {
        dnStateManager.providedObjectField(this, index, this.format);
        break;
      }
      case 5: {
        dnStateManager.providedStringField(this, index, this.groups);
        break;
      }
      case 6: {
        dnStateManager.providedObjectField(this, index, this.id);
        break;
      }
      case 7: {
        dnStateManager.providedObjectField(this, index, this.insecureSSL);
        break;
      }
      case 8: {
        dnStateManager.providedStringField(this, index, this.name);
        break;
      }
      case 9: {
        dnStateManager.providedObjectField(this, index, this.object);
        break;
      }
      case 10: {
        dnStateManager.providedStringField(this, index, this.projects);
        break;
      }
      case 11: {
        dnStateManager.providedObjectField(this, index, this.server);
        break;
      }
      case 12: {
        dnStateManager.providedObjectField(this, index, this.status);
        break;
      }
      case 13: {
        dnStateManager.providedStringField(this, index, this.url);
        break;
      }
      default: {
        throw new IllegalArgumentException("out of field index :" + index);
      }
    }
  }

  protected final void dnCopyField(Webhook obj, int index) {
    // Copies the raw field from the other instance with no state-manager involvement; callers go
    // through dnCopyFields, which checks the preconditions.
    switch (index) {
      case 0: {
        this.client = obj.client;
        break;
      }
      case 1: {
        this.dateCreated = obj.dateCreated;
        break;
      }
      case 2: {
        this.dateModified = obj.dateModified;
        break;
      }
      case 3: {
        this.events = obj.events;
        break;
      }
      case 4: {
        this.format = obj.format;
        break;
      }
      case 5: {
        this.groups = obj.groups;
        break;
      }
      case 6: {
        this.id = obj.id;
        break;
      }
      case 7: {
        this.insecureSSL = obj.insecureSSL;
        break;
      }
      case 8: {
        this.name = obj.name;
        break;
      }
      case 9: {
        this.object = obj.object;
        break;
      }
      case 10: {
        this.projects = obj.projects;
        break;
      }
      case 11: {
        this.server = obj.server;
        break;
      }
      case 12: {
        this.status = obj.status;
        break;
      }
      case 13: {
        this.url = obj.url;
        break;
      }
      default: {
        throw new IllegalArgumentException("out of field index :" + index);
      }
    }
  }

  public void dnCopyFields(Object obj, int[] fieldNums) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (fieldNums == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Webhook)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Webhook");
    }
    Webhook other = (Webhook) obj;
    // Both objects must share the same state manager before any field is copied; fields are then
    // copied from the last array entry to the first.
    if (dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    int i = fieldNums.length - 1;
    if (i >= 0) {
      do {
        dnCopyField(other, fieldNums[i]);
      } while (--i >= 0);
    }
  }

  protected static int dnGetManagedFieldCount() {
    // Must equal the length of dnFieldNames and the number of switch cases.
    return 14;
  }

  public static Class ___dn$loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing class surfaces as NoClassDefFoundError during static initialization.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Client dnGetclient(Webhook instance) {
    // Asks the state manager whenever one is attached and field 0 is unloaded, regardless of
    // dnFlags; the manager receives the current value along with the request.
    if (instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 0)) {
      return (Client) instance.dnStateManager.getObjectField(instance, 0, instance.client);
    } else {
      return instance.client;
    }
  }

  private static void dnSetclient(Webhook instance, Client val) {
    // Routes through the state manager whenever one is attached, regardless of dnFlags, so the
    // manager sees both the old and the new client.
    if (instance.dnStateManager == null) {
      instance.client = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 0, instance.client, val);
    }
  }

  private static Date dnGetdateCreated(Webhook instance) {
    // Asks the manager only when flags are positive, a manager is attached and field 1 is
    // unloaded; otherwise it returns the raw field. The later getters follow this same rule with
    // their own field numbers.
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 1)) {
      return (Date) instance.dnStateManager.getObjectField(instance, 1, instance.dateCreated);
    } else {
      return instance.dateCreated;
    }
  }

  private static void dnSetdateCreated(Webhook instance, Date val) {
    // Writes the raw field when flags are zero or no manager is attached; otherwise the manager
    // receives the old and the new value so it can track the change. The later setters follow the
    // same rule.
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.dateCreated = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 1, instance.dateCreated, val);
    }
  }

  private static Date dnGetdateModified(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 2)) {
      return (Date) instance.dnStateManager.getObjectField(instance, 2, instance.dateModified);
    } else {
      return instance.dateModified;
    }
  }

  private static void dnSetdateModified(Webhook instance, Date val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.dateModified = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 2, instance.dateModified, val);
    }
  }

  private static String dnGetevents(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 3)) {
      // String fields use getStringField and setStringField rather than the object variants, as do
      // groups, name, projects and url below.
      return instance.dnStateManager.getStringField(instance, 3, instance.events);
    } else {
      return instance.events;
    }
  }

  private static void dnSetevents(Webhook instance, String val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.events = val;
    } else {
      instance.dnStateManager.setStringField(instance, 3, instance.events, val);
    }
  }

  private static Format dnGetformat(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 4)) {
      return (Format) instance.dnStateManager.getObjectField(instance, 4, instance.format);
    } else {
      return instance.format;
    }
  }

  private static void dnSetformat(Webhook instance, Format val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.format = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 4, instance.format, val);
    }
  }

  private static String dnGetgroups(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 5)) {
      return instance.dnStateManager.getStringField(instance, 5, instance.groups);
    } else {
      return instance.groups;
    }
  }

  private static void dnSetgroups(Webhook instance, String val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.groups = val;
    } else {
      instance.dnStateManager.setStringField(instance, 5, instance.groups, val);
    }
  }

  private static Long dnGetid(Webhook instance) {
    // The key field is always read raw, with no loaded-field check.
    return instance.id;
  }

  private static void dnSetid(Webhook instance, Long val) {
    // Like dnSetclient, consults only whether a state manager exists, not dnFlags; the manager
    // receives the old and new id under field 6.
    if (instance.dnStateManager == null) {
      instance.id = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 6, instance.id, val);
    }
  }

  private static Boolean dnGetinsecureSSL(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 7)) {
      return (Boolean) instance.dnStateManager.getObjectField(instance, 7, instance.insecureSSL);
    } else {
      return instance.insecureSSL;
    }
  }

  private static void dnSetinsecureSSL(Webhook instance, Boolean val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.insecureSSL = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 7, instance.insecureSSL, val);
    }
  }

  private static String dnGetname(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 8)) {
      return instance.dnStateManager.getStringField(instance, 8, instance.name);
    } else {
      return instance.name;
    }
  }

  private static void dnSetname(Webhook instance, String val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.name = val;
    } else {
      instance.dnStateManager.setStringField(instance, 8, instance.name, val);
    }
  }

  private static ObjectType dnGetobject(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 9)) {
      return (ObjectType) instance.dnStateManager.getObjectField(instance, 9, instance.object);
    } else {
      return instance.object;
    }
  }

  private static void dnSetobject(Webhook instance, ObjectType val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.object = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 9, instance.object, val);
    }
  }

  private static String dnGetprojects(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 10)) {
      return instance.dnStateManager.getStringField(instance, 10, instance.projects);
    } else {
      return instance.projects;
    }
  }

  private static void dnSetprojects(Webhook instance, String val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.projects = val;
    } else {
      instance.dnStateManager.setStringField(instance, 10, instance.projects, val);
    }
  }

  private static Boolean dnGetserver(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 11)) {
      return (Boolean) instance.dnStateManager.getObjectField(instance, 11, instance.server);
    } else {
      return instance.server;
    }
  }

  private static void dnSetserver(Webhook instance, Boolean val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.server = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 11, instance.server, val);
    }
  }

  private static Status dnGetstatus(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 12)) {
      return (Status) instance.dnStateManager.getObjectField(instance, 12, instance.status);
    } else {
      return instance.status;
    }
  }

  private static void dnSetstatus(Webhook instance, Status val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.status = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 12, instance.status, val);
    }
  }

  private static String dnGeturl(Webhook instance) {
    if (instance.dnFlags > 0
        && instance.dnStateManager != null
        && !instance.dnStateManager.isLoaded(instance, 13)) {
      // url is field 13, the last managed field, so its number equals dnGetManagedFieldCount minus
      // one.
      return instance.dnStateManager.getStringField(instance, 13, instance.url);
    } else {
      return instance.url;
    }
  }

  private static void dnSeturl(Webhook instance, String val) {
    if (instance.dnFlags == 0
        || instance.dnStateManager == null) {
      instance.url = val;
    } else {
      instance.dnStateManager.setStringField(instance, 13, instance.url, val);
    }
  }

}
