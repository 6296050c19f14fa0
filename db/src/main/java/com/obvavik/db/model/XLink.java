/*
 * Holds one XLink record for DataNucleus persistence: who wrote it, its status, assignment and
 * dates, plus its links to Content, LocatorForXLink, GroupForXLink, attached entries, reply
 * XLinks, a thread-end XLink and a URI. Every public getter and setter goes through a private
 * static dn accessor, which uses the plain field while no StateManager is attached and otherwise
 * passes the read or write to the StateManager under a fixed field index. The no-argument
 * collection getters return copies, and the range overloads run a PSQuery filtered by this
 * object's id. The Persistable methods at the bottom use the same 30 alphabetical field indices,
 * so the switch cases, the accessor constants and dnFieldNames must stay in step.
 */
package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The state lives in plain fields, but reads and writes go through the dn accessors. That way a
 * StateManager, once attached, can load fields lazily and track changes on each access. Inserting
 * is inherited from DBObject.
 */
public class XLink extends DBObject implements Persistable {

  private @Nullable String type;
  /**
   * Not set by the constructor, so a new XLink has null here, unlike authorOnly and moderatorOnly.
   */
  private @Nullable Boolean accepted;
  /**
   * The constructor sets this to false, so a freshly built XLink never holds null in this flag.
   */
  private Boolean moderatorOnly;
  private String contentRole; // content role, optional
  private String contentTitle; // content title, optional
  private @Nullable String authorName; // name of author (could differ from Member)
  private @Nullable String authorEmail; // email of author (could differ from Member)
  private @Nullable Member member; // member who created XLink
  private Date date; // date and time when XLink was created
  /**
   * A List, so insertion order and duplicates are kept. addContents also points each Content back
   * at this XLink.
   */
  private List<Content> contents; // the actual content
  private Collection<LocatorForXLink> locatorsForXLink; // links to documents
  /**
   * XLinks sit on both ends of replies and replyTos. getRepliesCol and getReplyTosCol leave this
   * object itself out of what they return.
   */
  private Collection<XLink> replies;
  private Collection<XLink> replyTos;
  private Collection<XLinkForAttachedXLink> attached;
  /**
   * Initialized here instead of in the constructor. Both run before any StateManager exists, so a
   * new instance starts with an empty set either way.
   */
  private Collection<GroupForXLink> groupsForXLink = new HashSet<>();
  private @Nullable Member modifiedBy;
  private Boolean authorOnly;
  private @Nullable String externalUserId;
  private @Nullable String properties;
  private @Nullable Date statusChangedDate;
  private @Nullable Date modifiedDate;
  private @Nullable Member statusChangedBy;
  private @Nullable String status;
  private @Nullable Member assignedTo;
  private @Nullable Date assignedDate;
  private @Nullable Date dueDate;
  private @Nullable String priority;
  /**
   * URI is not imported from java.net, so this type resolves to a class named URI in this same
   * package.
   */
  private @Nullable URI uri;
  /**
   * This is the only identity field, at managed index 14, and it is wrapped in a LongId. It is
   * null on a new instance and changes only through dnReplaceField, dnCopyField, dnSetid or
   * dnCopyKeyFieldsFromObjectId.
   */
  private Long id;

  /**
   * A single XLink reference at managed index 27. Its accessors ask the StateManager whenever one
   * is attached, without checking dnFlags.
   */
  private @Nullable XLink threadEnd;

  /**
   * Reads the id field directly, not through an accessor. The range queries bind this value as
   * their xlid parameter.
   */
  @Override
  public final Long getId() { return id; }

  /**
   * Collections are created here so that add and remove calls work before the object is persisted.
   * contents, replies and replyTos are ArrayLists, which keep order and duplicates; locators and
   * attached are HashSets, which drop equal entries.
   */
  public XLink() {
    contents = new ArrayList<Content>();
    replies = new ArrayList<XLink>();
    replyTos = new ArrayList<XLink>();
    locatorsForXLink = new HashSet<LocatorForXLink>();
    attached = new HashSet<XLinkForAttachedXLink>();
    authorOnly = false;
    moderatorOnly = false;
  }

  /**
   * The Database argument is not used; this returns a new XLink with no state manager. It stays so
   * until insert is called.
   */
  public static XLink create(Database db) {
    return new XLink();
  }

  /**
   * Calls DBObject.insert and narrows the DBObject it returns to XLink, so callers get the
   * concrete type back.
   */
  @Override
  public final XLink insert(Database db) throws InsertFailedException {
    return (XLink) super.insert(db);
  }

  /**
   * Each getter goes through its dn accessor, so a field not loaded yet is fetched by the
   * StateManager before the value is returned.
   */
  public final String getType() { return dnGettype(this); }
  public final Boolean getAccepted() { return dnGetaccepted(this); }
  public final Boolean getModeratorOnly() { return dnGetmoderatorOnly(this); }
  public final String getContentRole() { return dnGetcontentRole(this); }
  public final String getContentTitle() { return dnGetcontentTitle(this); }
  public final String getAuthorName() { return dnGetauthorName(this); }
  public final String getAuthorEmail() { return dnGetauthorEmail(this); }
  public final Date getDate() { return dnGetdate(this); }
  public final Boolean getAuthorOnly() {

    return dnGetauthorOnly(this);
  }
  public final String getExternalUserId() { return dnGetexternalUserId(this); }
  public final String getProperties() { return dnGetproperties(this); }
  public final @Nullable Date getModifiedDate() { return dnGetmodifiedDate(this); }
  public final Date getStatusChangedDate() { return dnGetstatusChangedDate(this); }
  public final @Nullable String getStatus() { return dnGetstatus(this); }
  public final @Nullable Date getAssignedDate() { return dnGetassignedDate(this); }
  public final @Nullable Date getDueDate() { return dnGetdueDate(this); }
  public final @Nullable String getPriority() { return dnGetpriority(this); }
  /**
   * Unlike the blank-to-null setters below, setType stores its argument unchanged, so "" is kept
   * as "".
   */
  public final void setType(String newtype) { dnSettype(this, newtype); }
  public final void setAccepted(Boolean newAccepted) { dnSetaccepted(this, newAccepted); }
  public final void setModeratorOnly(Boolean disclose) { dnSetmoderatorOnly(this, disclose); }
  /**
   * The date is stored as given, with no default. A new XLink has a null date until this is
   * called.
   */
  public final void setDate(Date newDate) { dnSetdate(this, newDate); }
  public final void setAuthorOnly(Boolean newAuthorOnly) { dnSetauthorOnly(this, newAuthorOnly); }
  public final void setModifiedDate(Date newModifiedDate) { dnSetmodifiedDate(this, newModifiedDate); }
  public final void setStatusChangedDate(Date statusChangedDate) { dnSetstatusChangedDate(this, statusChangedDate); }
  public final void setAssignedDate(Date assignedDate) { dnSetassignedDate(this, assignedDate); }
  /**
   * Passing null clears the due date, and it goes through the same accessor path as any other
   * value.
   */
  public final void setDueDate(@Nullable Date newDueDate) { dnSetdueDate(this, newDueDate); }
  /**
   * These string setters turn the empty string into null, so an empty field is always stored as
   * null. For example, setContentRole("") stores null, setContentRole(null) also stores null, and
   * setContentRole(" ") keeps the single space.
   */
  public final void setContentRole(String contentRole) { if ("".equals(contentRole)) dnSetcontentRole(this, null); else dnSetcontentRole(this, contentRole); }
  public final void setContentTitle(String contentTitle) { if ("".equals(contentTitle)) dnSetcontentTitle(this, null); else dnSetcontentTitle(this, contentTitle); }
  public final void setAuthorName(String authorName) { if ("".equals(authorName)) dnSetauthorName(this, null); else dnSetauthorName(this, authorName); }
  public final void setAuthorEmail(String authorEmail) { if ("".equals(authorEmail)) dnSetauthorEmail(this, null); else dnSetauthorEmail(this, authorEmail); }
  public final void setExternalUserId(String externalUserId) { if ("".equals(externalUserId)) dnSetexternalUserId(this, null); else dnSetexternalUserId(this, externalUserId); }
  public final void setProperties(String properties) { if ("".equals(properties)) dnSetproperties(this, null); else dnSetproperties(this, properties); }
  public final void setStatus(String status) { if ("".equals(status)) dnSetstatus(this, null); else dnSetstatus(this, status); }
  /**
   * Declared to accept null. A null argument fails the "".equals test and is stored as null, the
   * same result as passing "".
   */
  public final void setPriority(@Nullable String priority) { if ("".equals(priority)) dnSetpriority(this, null); else dnSetpriority(this, priority); }
  /**
   * Member references use the relation-style accessors, which ask the StateManager whenever one is
   * attached, whatever dnFlags holds.
   */
  public final @Nullable Member getMember() { return dnGetmember(this); }
  public final @Nullable Member getModifiedBy() { return dnGetmodifiedBy(this); }
  public final @Nullable Member getStatusChangedBy() { return dnGetstatusChangedBy(this); }
  public final @Nullable Member getAssignedTo() { return dnGetassignedTo(this); }
  /**
   * The Member is stored on this side only; nothing is changed on the Member object itself.
   */
  public final void setMember(Member member) { dnSetmember(this, member); }
  public final void setModifiedBy(Member member) { dnSetmodifiedBy(this, member); }
  public final void setStatusChangedBy(Member member) { dnSetstatusChangedBy(this, member); }
  public final void setAssignedTo(@Nullable Member person) { dnSetassignedTo(this, person); }

  // one-to-many
  public final Iterator<Content> getContents() { return getContentsCol().iterator(); }
  /**
   * The no-argument iterator overloads walk a copied list. Removing through the iterator therefore
   * leaves the stored relation unchanged.
   */
  public final Iterator<GroupForXLink> getGroupsForXLink() { return getGroupsForXLinkCol().iterator(); }
  /**
   * When the query fails, getContentsCol(range) returns null, so this call then throws
   * NullPointerException on iterator().
   */
  public final Iterator<Content> getContents(Object range) { return getContentsCol(range).iterator(); }
  public final Iterator<GroupForXLink> getGroupsForXLink(Object range) { return getGroupsForXLinkCol(range).iterator(); }
  /**
   * The collection is copied into a new ArrayList, so changing the returned collection does not
   * touch the persisted list. Reading it through dnGetcontents may first trigger a load.
   */
  public final Collection<Content> getContentsCol() { return new ArrayList(dnGetcontents(this)); }
  public final Collection<GroupForXLink> getGroupsForXLinkCol() { return new ArrayList(dnGetgroupsForXLink(this)); }
  public final Collection<Content> getContentsCol(Object range) {
    try {
    	// The filter follows each Content's xlink reference to its id and compares it with the
    	// xlid parameter. The range object goes to PSQuery unchanged.
    	PSQuery<Content> pq = new PSQuery<Content>(Content.class, "this.xlink.id == xlid", range);
      pq.addParameter("long xlid", this.getId());
      return pq.execute();
    } catch (QueryFailedException e) {
      // A QueryFailedException is logged and turned into a null result instead of being rethrown,
      // so callers must check for null.
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }
  /**
   * Same database query as getContentsCol(range), but over GroupForXLink rows whose xlink id
   * equals this id. It also returns null on failure.
   */
  public final Collection<GroupForXLink> getGroupsForXLinkCol(Object range) {
    try {
    	PSQuery<GroupForXLink> pq = new PSQuery<GroupForXLink>(GroupForXLink.class, "this.xlink.id == xlid", range);
      pq.addParameter("long xlid", this.getId());
      return pq.execute();
    } catch (QueryFailedException e) {
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }
  /**
   * Keeps both sides of the relation in step: the Content goes into this list and its xlink
   * reference is set to this object.
   */
  public final void addContents(Content newContents)
  { dnGetcontents(this).add(newContents);
    newContents.setXLink(this);
  }
  /**
   * On a new instance the backing collection is a HashSet, so adding an equal entry twice keeps
   * only one. The entry's xlink reference is set in either case.
   */
  public final void addGroupsForXLink(GroupForXLink newGroupsForXLink) { dnGetgroupsForXLink(this).add(newGroupsForXLink);
    newGroupsForXLink.setXLink(this);
  }
  /**
   * Changes only this side of the relation: the Content's own xlink reference is left as it was.
   */
  public final void removeContents(Content oldContents) { dnGetcontents(this).remove(oldContents); }
  public final void removeGroupsForXLink(GroupForXLink oldGroupsForXLink) { dnGetgroupsForXLink(this).remove(oldGroupsForXLink); }

  /**
   * Removes the entry from this XLink's attached collection only; the entry object itself is not
   * modified.
   */
  public final void removeAttached(XLinkForAttachedXLink oldXLinkForAttachedXLink) { dnGetattached(this).remove(oldXLinkForAttachedXLink); }

  public final Iterator<LocatorForXLink> getLocatorsForXLink() { return getLocatorsForXLinkCol().iterator(); }

  /**
   * Iterates over the filtered copy from getReplyTosCol, so this XLink itself never appears.
   */
  public final Iterator<XLink> getReplyTos() {
    return getReplyTosCol().iterator();
  }

  public final Iterator<XLink> getReplies() {
    return getRepliesCol().iterator();
  }

  public final Iterator<LocatorForXLink> getLocatorsForXLink(Object range) { return getLocatorsForXLinkCol(range).iterator(); }

  public final Collection<LocatorForXLink> getLocatorsForXLinkCol() { return new ArrayList(dnGetlocatorsForXLink(this)); }

  /**
   * Returns a copy with this object removed. For example, if replyTos holds [a, this], the result
   * is [a].
   */
  public final Collection<XLink> getReplyTosCol() {
    return removeThis(dnGetreplyTos(this));
  }

  /**
   * A plain copy of attached; unlike the reply getters, nothing is filtered out.
   */
  public final Collection<XLinkForAttachedXLink> getAttached() {
    return new ArrayList(dnGetattached(this));
  }

  /**
   * Copy of replies without this XLink, built the same way as getReplyTosCol.
   */
  public final Collection<XLink> getRepliesCol() {
    return removeThis(dnGetreplies(this));
  }

  /**
   * Database query over LocatorForXLink rows whose xlink id equals this id. It logs the failure
   * and returns null if the query fails.
   */
  public final Collection<LocatorForXLink> getLocatorsForXLinkCol(Object range) {
    try {
      PSQuery<LocatorForXLink> pq = new PSQuery<LocatorForXLink>(LocatorForXLink.class, "this.xlink.id == xlid", range);
      pq.addParameter("long xlid", this.getId());
      return pq.execute();
    } catch (QueryFailedException e) {
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }

  /**
   * Queries XLinkForAttachedXLink rows by their xlink id instead of reading the in-memory attached
   * collection that getAttached copies.
   */
  @Deprecated
  public final Collection<XLinkForAttachedXLink> getAttachedCol(Object range) {
    try {
      PSQuery<XLinkForAttachedXLink> pq = new PSQuery<XLinkForAttachedXLink>(XLinkForAttachedXLink.class, "this.xlink.id == xlid", range);
      pq.addParameter("long xlid", this.getId());
      return pq.execute();
    } catch (QueryFailedException e) {
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }

  /**
   * Finds XLink objects whose attached collection contains this object, which is bound as the
   * parameter xl. The result comes from the database, not from any field here.
   */
  @Deprecated
  public final Collection<XLink> getAttachedTosCol(Object range) {
    try {
      PSQuery<XLink> pq = new PSQuery<XLink>(XLink.class, "this.attached.contains(xl)", range);
      pq.addParameter("com.obvavik.db.model.XLink xl", this);
      return pq.execute();
    } catch (QueryFailedException e) {
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }

  /**
   * Like addContents, this sets the locator's back reference to this XLink after adding it.
   */
  public final void addLocatorsForXLink(LocatorForXLink newLocatorsForXLink) { dnGetlocatorsForXLink(this).add(newLocatorsForXLink);
    newLocatorsForXLink.setXLink(this);
  }

  /**
   * One-sided: the entry is added to attached, but no back reference on the entry is set here.
   */
  public final void addAttached(XLinkForAttachedXLink newAttached) {
    dnGetattached(this).add(newAttached);
  }

  /**
   * One-sided: the other XLink's replies collection is not updated. Adding this XLink to itself is
   * stored, but getReplyTosCol hides it.
   */
  public final void addReplyTos(XLink newReplyTos) {
    dnGetreplyTos(this).add(newReplyTos);
  }

  /**
   * Adds to replies only; the reply's own replyTos is left unchanged.
   */
  public final void addReplies(XLink newReplies) {
    dnGetreplies(this).add(newReplies);
  }

  public final void removeLocatorsForXLink(LocatorForXLink oldLocatorsForXLink) { dnGetlocatorsForXLink(this).remove(oldLocatorsForXLink); }

  /**
   * Removes only from this object's replyTos, using the collection's own remove, which drops one
   * equal element.
   */
  @Deprecated
  public final void removeReplyTos(XLink oldReplyTos) { dnGetreplyTos(this).remove(oldReplyTos); }

  /**
   * Removes the given XLink from this object's replies only, leaving the other XLink's replyTos
   * unchanged.
   */
  public final void removeReplies(XLink oldReplies) { dnGetreplies(this).remove(oldReplies); }

  /**
   * Read through the relation-style accessor at index 29, so an unloaded URI is fetched from the
   * StateManager.
   */
  public final @Nullable URI getUri() { return dnGeturi(this); }

  public final void setUri(URI newuri) { dnSeturi(this, newuri); }

  /**
   * May be null. Like other references, it is resolved through the StateManager when one is
   * attached and the field is not loaded yet.
   */
  public final @Nullable XLink getThreadEnd() { return dnGetthreadEnd(this); }

  public final void setThreadEnd(@Nullable XLink xlink) { dnSetthreadEnd(this, xlink); }

  // copy of the given collection without this XLink
  private List<XLink> removeThis(Collection<XLink> list) {
    // The copy keeps the persisted collection untouched, so the removal below affects only the
    // returned list.
    List<XLink> res = new ArrayList(list);
    // List.remove(Object) drops only the first element equal to this. For example, [this, a, this]
    // becomes [a, this].
    res.remove(this);
    return res;
  }

  /**
   * Reads id without going through the state manager, so a new object prints "xlink:null" and an
   * object with id 42 prints "xlink:42".
   */
  @Override
  public String toString() {
    return "xlink:" + dnGetid(this);
  }


/* START of DataNucleus part */

public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {
// A null consumer is rejected before the identity is read.
if (fc == null) {
throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
}
// Identity must be a LongId; any other object id type fails with ClassCastException.
if (!(oid instanceof LongId)) {
throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
}
LongId o = (LongId)oid;
// Index 14 is id in the alphabetical field order, so the LongId key is handed to the consumer as
// the id field.
fc.storeObjectField(14, o.getKey());
}
/**
 * Writes the key straight into the id field with no state manager involved. dnNewInstance(sm, obj)
 * uses this to build an instance for a known identity.
 */
protected void dnCopyKeyFieldsFromObjectId(Object oid) {
if (!(oid instanceof LongId)) {
throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
}
LongId o = (LongId)oid;
id = o.getKey();
}
/**
 * Both overloads always throw. With a single Long field as identity, the key comes from
 * dnNewObjectIdInstance instead.
 */
public void dnCopyKeyFieldsToObjectId(Object oid) {
throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
}
public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object paramObject) {
throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
}
/**
 * Returns null while no StateManager is attached; otherwise the StateManager supplies the
 * identity.
 */
public final Object dnGetObjectId() {
if (dnStateManager != null) {
return dnStateManager.getObjectId(this);
}
return null;
}
/**
 * Returns null while no StateManager is attached; otherwise the StateManager reports the version.
 */
public final Object dnGetVersion() {
if (dnStateManager != null) {
return dnStateManager.getVersion(this);
}
return null;
}
/**
 * Lets an attached StateManager prepare the object before Java serialization; nothing happens
 * without one.
 */
protected final void dnPreSerialize() {
if (dnStateManager != null) {
dnStateManager.preSerialize(this);
}
}
/**
 * Returns null while no StateManager is attached, the same pattern as dnGetObjectId.
 */
public final ExecutionContextReference dnGetExecutionContext() {
return dnStateManager != null ? dnStateManager.getExecutionContextReference() : null;
}
public final StateManager dnGetStateManager() {
return dnStateManager;
}
public final Object dnGetTransactionalObjectId() {
return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
}
/**
 * These lifecycle checks all answer false without a StateManager, so a new XLink reads as not
 * deleted, not dirty, not new, not persistent and not transactional.
 */
public final boolean dnIsDeleted() {
return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
}
public final boolean dnIsDirty() {
if (dnStateManager != null) {
return dnStateManager.isDirty(this);
}
return false;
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
/**
 * Marking a field dirty does nothing until a StateManager is attached.
 */
public void dnMakeDirty(String fieldName) {
if (dnStateManager != null) {
dnStateManager.makeDirty(this, fieldName);
}
}
/**
 * Builds the identity from the current id field, so it reflects whatever id holds at the moment of
 * the call.
 */
public Object dnNewObjectIdInstance() {
return new LongId(this.getClass(), id);
}
/**
 * A null key is rejected. A String key goes to LongId's String constructor, and any other key is
 * cast to Long, so a key of another type throws ClassCastException.
 */
public Object dnNewObjectIdInstance(Object key) {
if (key == null) {
throw new IllegalArgumentException("key is null");
}
if (!(key instanceof String)) {
return new LongId(this.getClass(), (java.lang.Long)key);
}
return new LongId(this.getClass(), (String)key);
}
/**
 * Hands fields to the StateManager from the last index in the array to the first.
 */
public final void dnProvideFields(int[] indices) {
if (indices == null) {
throw new IllegalArgumentException("argment is null");
}
for (int i = indices.length - 1; i >= 0; --i) {
dnProvideField(indices[i]);
}
}
/**
 * Unlike dnProvideFields, this walks the indices from first to last.
 */
public final void dnReplaceFields(int[] indices) {
if (indices == null) {
throw new IllegalArgumentException("argument is null");
}
int i = 0;
for (int n = indices.length; i < n; ++i) {
dnReplaceField(indices[i]);
}
}
/**
 * The flags byte is refreshed from the StateManager; without one it keeps its value.
 */
public final void dnReplaceFlags() {
if (dnStateManager != null) {
this.dnFlags = dnStateManager.replacingFlags(this);
}
}
/**
 * Synchronized so two threads cannot attach managers at once. An existing manager decides what
 * replaces it. A first attachment sets dnFlags to 1, which makes the flag-gated accessors defer to
 * the manager.
 */
public final synchronized void dnReplaceStateManager(StateManager sm) {
if (dnStateManager != null) {
dnStateManager = dnStateManager.replacingStateManager(this, sm);
}
else {
dnStateManager = sm;
dnFlags = 1;
}
}
/**
 * Always false: this class keeps no detached state.
 */
public boolean dnIsDetached() {
return false;
}
/**
 * Uses the normal constructor, so the collections start empty. It then sets dnFlags to 1 and
 * attaches the given manager directly, without going through dnReplaceStateManager.
 */
public Persistable dnNewInstance(StateManager sm) {
XLink result = new XLink();
result.dnFlags = 1;
result.dnStateManager = sm;
return result;
}
/**
 * Same as the one-argument form, and also copies the LongId key into id. For example, a LongId
 * with key 7 yields an instance whose id is 7.
 */
public Persistable dnNewInstance(StateManager sm, Object obj) {
XLink result = new XLink();
result.dnFlags = 1;
result.dnStateManager = sm;
result.dnCopyKeyFieldsFromObjectId(obj);
return result;
}
/**
 * The StateManager supplies a new value for one field. For example, index 14 sets id and index 28
 * sets type, and string fields use replacingStringField.
 */
public void dnReplaceField(int index) {
if (dnStateManager == null) {
throw new IllegalStateException("state manager is null");
}
switch (index) {
case 0:
accepted = (java.lang.Boolean)dnStateManager.replacingObjectField(this, index);
return;
case 1:
assignedDate = (java.util.Date)dnStateManager.replacingObjectField(this, index);
return;
case 2:
assignedTo = (com.obvavik.db.model.Member)dnStateManager.replacingObjectField(this, index);
return;
case 3:
attached = (java.util.Collection)dnStateManager.replacingObjectField(this, index);
return;
case 4:
authorEmail = dnStateManager.replacingStringField(this, index);
return;
case 5:
authorName = dnStateManager.replacingStringField(this, index);
return;
case 6:
authorOnly = (java.lang.Boolean)dnStateManager.replacingObjectField(this, index);
return;
case 7:
contentRole = dnStateManager.replacingStringField(this, index);
return;
case 8:
contentTitle = dnStateManager.replacingStringField(this, index);
return;
case 9:
contents = (java.util.List)dnStateManager.replacingObjectField(this, index);
return;
case 10:
date = (java.util.Date)dnStateManager.replacingObjectField(this, index);
return;
case 11:
dueDate = (java.util.Date)dnStateManager.replacingObjectField(this, index);
return;
case 12:
externalUserId = dnStateManager.replacingStringField(this, index);
return;
case 13:
groupsForXLink = (java.util.Collection)dnStateManager.replacingObjectField(this, index);
return;
case 14:
id = (java.lang.Long)dnStateManager.replacingObjectField(this, index);
return;
case 15:
locatorsForXLink = (java.util.Collection)dnStateManager.replacingObjectField(this, index);
return;
case 16:
member = (com.obvavik.db.model.Member)dnStateManager.replacingObjectField(this, index);
return;
case 17:
moderatorOnly = (java.lang.Boolean)dnStateManager.replacingObjectField(this, index);
return;
case 18:
modifiedBy = (com.obvavik.db.model.Member)dnStateManager.replacingObjectField(this, index);
return;
case 19:
modifiedDate = (java.util.Date)dnStateManager.replacingObjectField(this, index);
return;
case 20:
priority = dnStateManager.replacingStringField(this, index);
return;
case 21:
properties = dnStateManager.replacingStringField(this, index);
return;
case 22:
replies = (java.util.Collection)dnStateManager.replacingObjectField(this, index);
return;
case 23:
replyTos = (java.util.Collection)dnStateManager.replacingObjectField(this, index);
return;
case 24:
status = dnStateManager.replacingStringField(this, index);
return;
case 25:
statusChangedBy = (com.obvavik.db.model.Member)dnStateManager.replacingObjectField(this, index);
return;
case 26:
statusChangedDate = (java.util.Date)dnStateManager.replacingObjectField(this, index);
return;
case 27:
threadEnd = (com.obvavik.db.model.XLink)dnStateManager.replacingObjectField(this, index);
return;
case 28:
type = dnStateManager.replacingStringField(this, index);
return;
case 29:
uri = (URI)dnStateManager.replacingObjectField(this, index);
return;
}
// Any index outside 0 to 29, such as 30 or -1, ends here.
throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
}
/**
 * Mirrors dnReplaceField: the current value of the field at that index is handed to the
 * StateManager. It uses providedStringField for strings and providedObjectField for everything
 * else.
 */
public void dnProvideField(int index) {
if (dnStateManager == null) {
throw new IllegalStateException("state manager is null");
}
switch (index) {
case 0:
dnStateManager.providedObjectField(this, index, accepted);
return;
case 1:
dnStateManager.providedObjectField(this, index, assignedDate);
return;
case 2:
dnStateManager.providedObjectField(this, index, assignedTo);
return;
case 3:
dnStateManager.providedObjectField(this, index, attached);
return;
case 4:
dnStateManager.providedStringField(this, index, authorEmail);
return;
case 5:
dnStateManager.providedStringField(this, index, authorName);
return;
case 6:
dnStateManager.providedObjectField(this, index, authorOnly);
return;
case 7:
dnStateManager.providedStringField(this, index, contentRole);
return;
case 8:
dnStateManager.providedStringField(this, index, contentTitle);
return;
case 9:
dnStateManager.providedObjectField(this, index, contents);
return;
case 10:
dnStateManager.providedObjectField(this, index, date);
return;
case 11:
dnStateManager.providedObjectField(this, index, dueDate);
return;
case 12:
dnStateManager.providedStringField(this, index, externalUserId);
return;
case 13:
dnStateManager.providedObjectField(this, index, groupsForXLink);
return;
case 14:
dnStateManager.providedObjectField(this, index, id);
return;
case 15:
dnStateManager.providedObjectField(this, index, locatorsForXLink);
return;
case 16:
dnStateManager.providedObjectField(this, index, member);
return;
case 17:
dnStateManager.providedObjectField(this, index, moderatorOnly);
return;
case 18:
dnStateManager.providedObjectField(this, index, modifiedBy);
return;
case 19:
dnStateManager.providedObjectField(this, index, modifiedDate);
return;
case 20:
dnStateManager.providedStringField(this, index, priority);
return;
case 21:
dnStateManager.providedStringField(this, index, properties);
return;
case 22:
dnStateManager.providedObjectField(this, index, replies);
return;
case 23:
dnStateManager.providedObjectField(this, index, replyTos);
return;
case 24:
dnStateManager.providedStringField(this, index, status);
return;
case 25:
dnStateManager.providedObjectField(this, index, statusChangedBy);
return;
case 26:
dnStateManager.providedObjectField(this, index, statusChangedDate);
return;
case 27:
dnStateManager.providedObjectField(this, index, threadEnd);
return;
case 28:
dnStateManager.providedStringField(this, index, type);
return;
case 29:
dnStateManager.providedObjectField(this, index, uri);
return;
}
throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
}
/**
 * Copies by reference: for the collection indices 3, 9, 13, 15, 22 and 23, both objects end up
 * sharing the same collection instance.
 */
protected final void dnCopyField(XLink obj, int index) {
switch (index) {
case 0:
this.accepted = obj.accepted;
return;
case 1:
this.assignedDate = obj.assignedDate;
return;
case 2:
this.assignedTo = obj.assignedTo;
return;
case 3:
this.attached = obj.attached;
return;
case 4:
this.authorEmail = obj.authorEmail;
return;
case 5:
this.authorName = obj.authorName;
return;
case 6:
this.authorOnly = obj.authorOnly;
return;
case 7:
this.contentRole = obj.contentRole;
return;
case 8:
this.contentTitle = obj.contentTitle;
return;
case 9:
this.contents = obj.contents;
return;
case 10:
this.date = obj.date;
return;
case 11:
this.dueDate = obj.dueDate;
return;
case 12:
this.externalUserId = obj.externalUserId;
return;
case 13:
this.groupsForXLink = obj.groupsForXLink;
return;
case 14:
this.id = obj.id;
return;
case 15:
this.locatorsForXLink = obj.locatorsForXLink;
return;
case 16:
this.member = obj.member;
return;
case 17:
this.moderatorOnly = obj.moderatorOnly;
return;
case 18:
this.modifiedBy = obj.modifiedBy;
return;
case 19:
this.modifiedDate = obj.modifiedDate;
return;
case 20:
this.priority = obj.priority;
return;
case 21:
this.properties = obj.properties;
return;
case 22:
this.replies = obj.replies;
return;
case 23:
this.replyTos = obj.replyTos;
return;
case 24:
this.status = obj.status;
return;
case 25:
this.statusChangedBy = obj.statusChangedBy;
return;
case 26:
this.statusChangedDate = obj.statusChangedDate;
return;
case 27:
this.threadEnd = obj.threadEnd;
return;
case 28:
this.type = obj.type;
return;
case 29:
this.uri = obj.uri;
return;
}
throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
}
/**
 * Requires a StateManager, a non-null index array and another XLink. Fields are copied from the
 * last index to the first.
 */
public void dnCopyFields(Object obj, int[] indices) {
if (dnStateManager == null) {
throw new IllegalStateException("state manager is null");
}
if (indices == null) {
throw new IllegalStateException("fieldNumbers is null");
}
if (!(obj instanceof XLink)) {
throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.XLink");
}
XLink other = (XLink)obj;
// Both objects must share the same StateManager; objects managed separately are refused.
if (dnStateManager != other.dnStateManager) {
throw new IllegalArgumentException("state managers do not match");
}
for (int i = indices.length - 1; i >= 0; --i) {
dnCopyField(other, indices[i]);
}
}
/**
 * The order of this array defines the field indices. For example, entry 0 is accepted, entry 14 is
 * id and entry 29 is uri, matching the switch cases and accessor constants.
 */
private static final String[] __dnFieldNamesInit() {
return new String[] {"accepted", "assignedDate", "assignedTo", "attached", "authorEmail", "authorName", "authorOnly", "contentRole", "contentTitle", "contents", "date", "dueDate", "externalUserId", "groupsForXLink", "id", "locatorsForXLink", "member", "moderatorOnly", "modifiedBy", "modifiedDate", "priority", "properties", "replies", "replyTos", "status", "statusChangedBy", "statusChangedDate", "threadEnd", "type", "uri"};
}
/**
 * No managed fields are inherited, so each index here counts from 0 within XLink alone.
 */
protected static int __dnGetInheritedFieldCount() {
return 0;
}
static { EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.XLink"), new XLink()); }
/**
 * Must equal the length of dnFieldNames, which has 30 entries, and the number of switch cases.
 */
protected static int dnGetManagedFieldCount() {
return 30;
}
/**
 * Fixed at class load from __dnGetInheritedFieldCount, so it is always 0.
 */
private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
/**
 * Transient, so the manager is not serialized; it is null on a new instance, and every accessor
 * then falls back to the plain field.
 */
protected transient StateManager dnStateManager;
/**
 * Transient flags byte. dnReplaceStateManager and dnNewInstance set it to 1; a positive value
 * makes the flag-gated getters consult the StateManager.
 */
protected transient byte dnFlags;
private static final String[] dnFieldNames = __dnFieldNamesInit();
/**
 * Turns a missing class into NoClassDefFoundError, so the failure surfaces as an Error at class
 * load.
 */
public static Class ___dn$loadClass(String className) {
try {
return Class.forName(className);
}
catch (ClassNotFoundException e) {
throw new NoClassDefFoundError(e.getMessage());
}
}
/**
 * Getter pattern for scalar fields: the StateManager is asked only when dnFlags is positive, a
 * manager exists and index 0 is not loaded yet. Otherwise the field is returned as it is.
 */
private static Boolean dnGetaccepted(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 0)) {
return (java.lang.Boolean)instance.dnStateManager.getObjectField(instance, 0, instance.accepted);
}
return instance.accepted;
}
/**
 * Setter pattern for scalar fields: with a nonzero dnFlags and a manager, the write goes to the
 * manager with the old and new values. Otherwise the field is assigned directly.
 */
private static void dnSetaccepted(XLink instance, Boolean val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 0, instance.accepted, val);
}
else {
instance.accepted = val;
}
}
private static Date dnGetassignedDate(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 1)) {
return (java.util.Date)instance.dnStateManager.getObjectField(instance, 1, instance.assignedDate);
}
return instance.assignedDate;
}
private static void dnSetassignedDate(XLink instance, Date val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 1, instance.assignedDate, val);
}
else {
instance.assignedDate = val;
}
}
/**
 * Getter pattern for references and collections: dnFlags is not checked, so any attached manager
 * is asked whenever index 2 is not loaded.
 */
private static Member dnGetassignedTo(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 2)) {
return (com.obvavik.db.model.Member)instance.dnStateManager.getObjectField(instance, 2, instance.assignedTo);
}
return instance.assignedTo;
}
/**
 * Reference setters pass every write to the manager once one is attached, whatever dnFlags holds.
 */
private static void dnSetassignedTo(XLink instance, Member val) {
if (instance.dnStateManager == null) {
instance.assignedTo = val;
}
else {
instance.dnStateManager.setObjectField(instance, 2, instance.assignedTo, val);
}
}
/**
 * Returns the live attached collection, not a copy, so the add and remove helpers above change the
 * stored relation through it.
 */
private static Collection dnGetattached(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 3)) {
return (java.util.Collection)instance.dnStateManager.getObjectField(instance, 3, instance.attached);
}
return instance.attached;
}
private static void dnSetattached(XLink instance, Collection val) {
if (instance.dnStateManager == null) {
instance.attached = val;
}
else {
instance.dnStateManager.setObjectField(instance, 3, instance.attached, val);
}
}
/**
 * String fields use getStringField, not getObjectField, so no cast is needed on the returned
 * value.
 */
private static String dnGetauthorEmail(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 4)) {
return instance.dnStateManager.getStringField(instance, 4, instance.authorEmail);
}
return instance.authorEmail;
}
private static void dnSetauthorEmail(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 4, instance.authorEmail, val);
}
else {
instance.authorEmail = val;
}
}
private static String dnGetauthorName(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 5)) {
return instance.dnStateManager.getStringField(instance, 5, instance.authorName);
}
return instance.authorName;
}
private static void dnSetauthorName(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 5, instance.authorName, val);
}
else {
instance.authorName = val;
}
}
private static Boolean dnGetauthorOnly(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 6)) {
return (java.lang.Boolean)instance.dnStateManager.getObjectField(instance, 6, instance.authorOnly);
}
return instance.authorOnly;
}
private static void dnSetauthorOnly(XLink instance, Boolean val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 6, instance.authorOnly, val);
}
else {
instance.authorOnly = val;
}
}
private static String dnGetcontentRole(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 7)) {
return instance.dnStateManager.getStringField(instance, 7, instance.contentRole);
}
return instance.contentRole;
}
private static void dnSetcontentRole(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 7, instance.contentRole, val);
}
else {
instance.contentRole = val;
}
}
private static String dnGetcontentTitle(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 8)) {
return instance.dnStateManager.getStringField(instance, 8, instance.contentTitle);
}
return instance.contentTitle;
}
private static void dnSetcontentTitle(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 8, instance.contentTitle, val);
}
else {
instance.contentTitle = val;
}
}
/**
 * Returns the live contents list. addContents and removeContents modify it in place, and
 * getContentsCol copies it.
 */
private static List dnGetcontents(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 9)) {
return (java.util.List)instance.dnStateManager.getObjectField(instance, 9, instance.contents);
}
return instance.contents;
}
private static void dnSetcontents(XLink instance, List val) {
if (instance.dnStateManager == null) {
instance.contents = val;
}
else {
instance.dnStateManager.setObjectField(instance, 9, instance.contents, val);
}
}
private static Date dnGetdate(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 10)) {
return (java.util.Date)instance.dnStateManager.getObjectField(instance, 10, instance.date);
}
return instance.date;
}
private static void dnSetdate(XLink instance, Date val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 10, instance.date, val);
}
else {
instance.date = val;
}
}
private static Date dnGetdueDate(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 11)) {
return (java.util.Date)instance.dnStateManager.getObjectField(instance, 11, instance.dueDate);
}
return instance.dueDate;
}
private static void dnSetdueDate(XLink instance, Date val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 11, instance.dueDate, val);
}
else {
instance.dueDate = val;
}
}
private static String dnGetexternalUserId(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 12)) {
return instance.dnStateManager.getStringField(instance, 12, instance.externalUserId);
}
return instance.externalUserId;
}
private static void dnSetexternalUserId(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 12, instance.externalUserId, val);
}
else {
instance.externalUserId = val;
}
}
/**
 * Returns the live collection at index 13. On a new instance this is the HashSet created at the
 * field declaration.
 */
private static Collection dnGetgroupsForXLink(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 13)) {
return (java.util.Collection)instance.dnStateManager.getObjectField(instance, 13, instance.groupsForXLink);
}
return instance.groupsForXLink;
}
private static void dnSetgroupsForXLink(XLink instance, Collection val) {
if (instance.dnStateManager == null) {
instance.groupsForXLink = val;
}
else {
instance.dnStateManager.setObjectField(instance, 13, instance.groupsForXLink, val);
}
}
/**
 * Returns the id field with no StateManager check, so toString and similar reads never trigger a
 * load.
 */
private static Long dnGetid(XLink instance) {
return instance.id;
}
/**
 * Without a manager the id is assigned directly; with one, the change goes to the manager under
 * index 14.
 */
private static void dnSetid(XLink instance, Long val) {
if (instance.dnStateManager == null) {
instance.id = val;
}
else {
instance.dnStateManager.setObjectField(instance, 14, instance.id, val);
}
}
private static Collection dnGetlocatorsForXLink(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 15)) {
return (java.util.Collection)instance.dnStateManager.getObjectField(instance, 15, instance.locatorsForXLink);
}
return instance.locatorsForXLink;
}
private static void dnSetlocatorsForXLink(XLink instance, Collection val) {
if (instance.dnStateManager == null) {
instance.locatorsForXLink = val;
}
else {
instance.dnStateManager.setObjectField(instance, 15, instance.locatorsForXLink, val);
}
}
private static Member dnGetmember(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 16)) {
return (com.obvavik.db.model.Member)instance.dnStateManager.getObjectField(instance, 16, instance.member);
}
return instance.member;
}
private static void dnSetmember(XLink instance, Member val) {
if (instance.dnStateManager == null) {
instance.member = val;
}
else {
instance.dnStateManager.setObjectField(instance, 16, instance.member, val);
}
}
private static Boolean dnGetmoderatorOnly(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 17)) {
return (java.lang.Boolean)instance.dnStateManager.getObjectField(instance, 17, instance.moderatorOnly);
}
return instance.moderatorOnly;
}
private static void dnSetmoderatorOnly(XLink instance, Boolean val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 17, instance.moderatorOnly, val);
}
else {
instance.moderatorOnly = val;
}
}
private static Member dnGetmodifiedBy(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 18)) {
return (com.obvavik.db.model.Member)instance.dnStateManager.getObjectField(instance, 18, instance.modifiedBy);
}
return instance.modifiedBy;
}
private static void dnSetmodifiedBy(XLink instance, Member val) {
if (instance.dnStateManager == null) {
instance.modifiedBy = val;
}
else {
instance.dnStateManager.setObjectField(instance, 18, instance.modifiedBy, val);
}
}
private static Date dnGetmodifiedDate(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 19)) {
return (java.util.Date)instance.dnStateManager.getObjectField(instance, 19, instance.modifiedDate);
}
return instance.modifiedDate;
}
private static void dnSetmodifiedDate(XLink instance, Date val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 19, instance.modifiedDate, val);
}
else {
instance.modifiedDate = val;
}
}
private static String dnGetpriority(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 20)) {
return instance.dnStateManager.getStringField(instance, 20, instance.priority);
}
return instance.priority;
}
private static void dnSetpriority(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 20, instance.priority, val);
}
else {
instance.priority = val;
}
}
private static String dnGetproperties(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 21)) {
return instance.dnStateManager.getStringField(instance, 21, instance.properties);
}
return instance.properties;
}
private static void dnSetproperties(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 21, instance.properties, val);
}
else {
instance.properties = val;
}
}
/**
 * Returns the live replies collection; getRepliesCol copies it and drops this object from the
 * copy.
 */
private static Collection dnGetreplies(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 22)) {
return (java.util.Collection)instance.dnStateManager.getObjectField(instance, 22, instance.replies);
}
return instance.replies;
}
private static void dnSetreplies(XLink instance, Collection val) {
if (instance.dnStateManager == null) {
instance.replies = val;
}
else {
instance.dnStateManager.setObjectField(instance, 22, instance.replies, val);
}
}
private static Collection dnGetreplyTos(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 23)) {
return (java.util.Collection)instance.dnStateManager.getObjectField(instance, 23, instance.replyTos);
}
return instance.replyTos;
}
private static void dnSetreplyTos(XLink instance, Collection val) {
if (instance.dnStateManager == null) {
instance.replyTos = val;
}
else {
instance.dnStateManager.setObjectField(instance, 23, instance.replyTos, val);
}
}
private static String dnGetstatus(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 24)) {
return instance.dnStateManager.getStringField(instance, 24, instance.status);
}
return instance.status;
}
private static void dnSetstatus(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 24, instance.status, val);
}
else {
instance.status = val;
}
}
private static Member dnGetstatusChangedBy(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 25)) {
return (com.obvavik.db.model.Member)instance.dnStateManager.getObjectField(instance, 25, instance.statusChangedBy);
}
return instance.statusChangedBy;
}
private static void dnSetstatusChangedBy(XLink instance, Member val) {
if (instance.dnStateManager == null) {
instance.statusChangedBy = val;
}
else {
instance.dnStateManager.setObjectField(instance, 25, instance.statusChangedBy, val);
}
}
private static Date dnGetstatusChangedDate(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 26)) {
return (java.util.Date)instance.dnStateManager.getObjectField(instance, 26, instance.statusChangedDate);
}
return instance.statusChangedDate;
}
private static void dnSetstatusChangedDate(XLink instance, Date val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setObjectField(instance, 26, instance.statusChangedDate, val);
}
else {
instance.statusChangedDate = val;
}
}
/**
 * When the manager reports index 27 as unloaded, it supplies the referenced XLink, using the
 * current field value as the fallback argument.
 */
private static XLink dnGetthreadEnd(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 27)) {
return (com.obvavik.db.model.XLink)instance.dnStateManager.getObjectField(instance, 27, instance.threadEnd);
}
return instance.threadEnd;
}
private static void dnSetthreadEnd(XLink instance, XLink val) {
if (instance.dnStateManager == null) {
instance.threadEnd = val;
}
else {
instance.dnStateManager.setObjectField(instance, 27, instance.threadEnd, val);
}
}
/**
 * Like the other scalar getters, this consults the manager only while dnFlags is positive and
 * index 28 is unloaded.
 */
private static String dnGettype(XLink instance) {
if (instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 28)) {
return instance.dnStateManager.getStringField(instance, 28, instance.type);
}
return instance.type;
}
private static void dnSettype(XLink instance, String val) {
if (instance.dnFlags != 0 && instance.dnStateManager != null) {
instance.dnStateManager.setStringField(instance, 28, instance.type, val);
}
else {
instance.type = val;
}
}
/**
 * URI is handled as an object field at index 29, using the same relation-style check as the Member
 * references.
 */
private static URI dnGeturi(XLink instance) {
if (instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 29)) {
return (URI)instance.dnStateManager.getObjectField(instance, 29, instance.uri);
}
return instance.uri;
}
/**
 * Last accessor: with no manager the field is set directly; otherwise the old and new URI go to
 * the manager under index 29.
 */
private static void dnSeturi(XLink instance, URI val) {
if (instance.dnStateManager == null) {
instance.uri = val;
}
else {
instance.dnStateManager.setObjectField(instance, 29, instance.uri, val);
}
}
/* END of DataNucleus part */

}
