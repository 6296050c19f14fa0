/*
 * Group is a JDO-persistable entity that holds a group's descriptive strings, settings and default
 * Locator. It also holds a set of GroupForGroup member-group links and a set of GroupURIForGroup
 * links, while individual members are found by querying MemberForGroup. Every public accessor goes
 * through a private static dnGet/dnSet pair. That pair reads or writes the field directly when no
 * StateManager is attached, and otherwise lets the StateManager load the field or record the
 * change. The StateManager is attached by dnReplaceStateManager or dnNewInstance and talks to the
 * instance through field numbers 0 to 14, which the switch methods and the dnFieldNames table
 * number the same way. Identity is a single Long key wrapped in LongId.
 */
package com.obvavik.db.model;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

// group(s) - user collection(s) and settings
public final class Group extends DBObject
implements Persistable {

    /**
     * Create a new group
     *
     * @param db the database
     * @return a new group which has not been inserted
     * @throws CreateFailedException
     */
    public static Group create(Database db) throws CreateFailedException {
      // The Database argument is not used; the group is only constructed and stays transient until
      // insert is called on it.
      return new Group();
    }

    @Override
    public Group insert(Database db) throws InsertFailedException {
      // Delegates storage to DBObject.insert and narrows the returned DBObject to Group so callers
      // can keep using Group methods.
      return (Group) super.insert(db);
    }

    /**
     * Field number 7. It is filled from the object id by dnCopyKeyFieldsFromObjectId or by the
     * StateManager through dnReplaceField, and stays null on a group that has never been stored.
     */
    private Long id;

    /**
     * Get the group identifier
     * @return the group identifier
     */
    @Override
    public Long getId() {
      // Reads the field directly, as dnGetid does, without asking the StateManager to load it.
      return id;
    }

    /**
     * Starts at Settings.CURRENT_INDEX_VERSION for a newly constructed group; a stored row can
     * still carry null, which getIndexVersion covers.
     */
    private @Nullable Integer indexVersion = Settings.CURRENT_INDEX_VERSION;
    
    public Integer getIndexVersion() {
      // A null version reads as 3300, so callers always get a non-null value: a row loaded with
      // null returns 3300, and one holding 4000 returns 4000. The accessor runs twice, which may
      // consult the StateManager twice while the field is unloaded.
      return dnGetindexVersion(this) == null ? 3300 : dnGetindexVersion(this);
    }

    /**
     * Set the version of the index schema used for indexing uris associated with this group
     * <br/>See {@link Settings}
     * 
     * @param version The version of the index schema
     */
    public void setIndexVersion(final Integer version) {
      // There is no normalising helper here, unlike the string setters, so null can be stored and
      // then reads back as 3300.
      dnSetindexVersion(this, version);
    }
    
  // general group details --------------------------------

    private @Nullable String title;
    
    public @Nullable String getTitle() {
      return dnGettitle(this);
    }

    /**
     * Set the title of this group
     * 
     * @param newTitle The group title
     */
    public void setTitle(final @Nullable String newTitle) {
      // The stored value is whatever Helper.ensureNotEmpty returns for the input, so getTitle may
      // not give back exactly the string passed in.
      dnSettitle(this, Helper.ensureNotEmpty(newTitle));
    }

    private String name;
    
    public String getName() {
      return dnGetname(this);
    }
    
    /**
     * Set the group name
     * @param newName the group name
     */
    public void setName(final String newName) {
      // A null name fails here with NullPointerException, and an empty one with
      // IllegalArgumentException; in both cases the field is unchanged.
      if (newName.isEmpty())
        throw new IllegalArgumentException("Group name cannot be empty");
      dnSetname(this, newName);
    }
    
    private String description;
    
    public String getDescription() {
      return dnGetdescription(this);
    }
    
    /**
     * Set the group description
     * @param newDescription the group description
     */
    public void setDescription(final String newDescription) {
      // Same rule as setName: null throws NullPointerException, empty throws
      // IllegalArgumentException, and nothing is stored.
      if (newDescription.isEmpty())
        throw new IllegalArgumentException("Group description cannot be empty");
      dnSetdescription(this, newDescription);
    }

    /**
     * Get the associated control group name (nullable)
     * 
     * @return the control group name, or null if it has not been set
     */
    private @Nullable String controlGroupName;
    
    public @Nullable String getControlGroupName() {
      return dnGetcontrolGroupName(this);
    }
    
    /**
     * Set the associated control group name (nullable)
     *  
     * @param newControlGroupName The control group name
     */
    public void setControlGroupName(final @Nullable String newControlGroupName) {
      // Goes through Helper.ensureNotEmpty like setTitle, as do the details form, owner, message,
      // flags, owner directory and home URL setters.
      dnSetcontrolGroupName(this, Helper.ensureNotEmpty(newControlGroupName));
    }

    /**
     * Get the associated details form (nullable)
     * 
     * @return the detail form name, or null if it has not been set
     */
    private @Nullable String detailsForm;
    
    public @Nullable String getDetailsForm() {
      return dnGetdetailsForm(this);
    }

    /**
     * Set the associated details form name (nullable)
     * 
     * @param newDetailsForm The details form name
     */
    public void setDetailsForm(final @Nullable String newDetailsForm) {
      dnSetdetailsForm(this, Helper.ensureNotEmpty(newDetailsForm));
    }

    /**
     * Get the associated owner (nullable)
     * 
     * <p>The owner of the group.
     * 
     * @return the owner, or null if it has not been set
     */
    private @Nullable String owner;
    
    public @Nullable String getOwner() {
      return dnGetowner(this);
    }
    
    /**
     * Set the associated owner name (nullable)
     * 
     * @param newOwner The owner
     */
    public void setOwner(final @Nullable String newOwner) {
      dnSetowner(this, Helper.ensureNotEmpty(newOwner));
    }
    
    /**
     * Get the associated message property (nullable)
     * 
     * @return the message, or null if it has not been set
     */
    private @Nullable String message;
    
    public @Nullable String getMessage() {
      return dnGetmessage(this);
    }
    
    /**
     * Set the message property
     * 
     * @param newMessage the message
     */
    public void setMessage(final @Nullable String newMessage) {
      dnSetmessage(this, Helper.ensureNotEmpty(newMessage));
    }
    
    /** 
     * Associated flags (nullable)
     */
    private @Nullable String flags;
    
    public @Nullable String getFlags() {
      return dnGetflags(this);
    }
    
    /**
     * Set the flag string (nullable)
     * @param newFlags the group's flags
     */
    public void setFlags(final @Nullable String newFlags) {
      // Because hasFlag looks for single characters, the order and repeats of characters in this
      // string do not matter to it.
      dnSetflags(this, Helper.ensureNotEmpty(newFlags));
    }
    
    public boolean hasFlag(final char flag) {
      // Each character of the flags string is one flag, and null flags mean none. With flags "ab",
      // hasFlag('b') is true and hasFlag('c') is false.
      return dnGetflags(this) != null && dnGetflags(this).indexOf(flag) != -1;
    }
    
  // specific settings ------------------------------------
      
    private @Nullable String ownerDirectory;
    
    public @Nullable String getOwnerDirectory() {
      return dnGetownerDirectory(this);
    }
    
    /**
     * Set the owner directory
     * 
     * @param newOwnerDirectory the owner directory
     */
    public void setOwnerDirectory(final @Nullable String newOwnerDirectory) {
      dnSetownerDirectory(this, Helper.ensureNotEmpty(newOwnerDirectory));
    }
    
    // nullable
    private @Nullable Locator defaultLocator;
    
    public @Nullable Locator getDefaultLocator() {
      return dnGetdefaultLocator(this);
    }
    
    /**
     * Set the default locator
     * @param newDefaultLocator The default locator
     */
    public void setDefaultLocator(final @Nullable Locator newDefaultLocator) {
      // Stored as given, null included, with no Helper step. When a StateManager is attached, the
      // value always goes through setObjectField, whatever dnFlags holds.
      dnSetdefaultLocator(this, newDefaultLocator);
    }

    /**
     * Get the default home URL
     * @return The home URL, or null if not set
     */
    private @Nullable String homeURL;

    public @Nullable String getHomeURL() {
      return dnGethomeURL(this);
    }

    /**
     * Set the default homeURL
     * @param newHomeURL The home URL
     */
    public void setHomeURL(@Nullable String newHomeURL) {
      dnSethomeURL(this, Helper.ensureNotEmpty(newHomeURL));
    }

  // member groups
    private Collection<GroupForGroup> memberGroups = new HashSet<>();
    
    /**
     * Get a copy of the member groups
     * @return the member groups
     */
    public Collection<GroupForGroup> getMemberGroups() {
      // Returns a fresh ArrayList, so adding to or removing from the result does not change the
      // group; use addGroupForGroup and removeGroupForGroup for that.
      return new ArrayList<>(dnGetmemberGroups(this));
    }
    
    /**
     * Add a member group
     * @param subgroup Group to add
     */
    public void addGroupForGroup(final GroupForGroup subgroup) {
      // Skips an element already present by equals, so adding the same link twice leaves one
      // entry; the collection changed is the one the StateManager supplies when it manages this
      // group.
      if (!dnGetmemberGroups(this).contains(subgroup)) dnGetmemberGroups(this).add(subgroup);
    }
    
    /**
     * Remove a member group
     * @param subgroup Group to remove
     */
    public void removeGroupForGroup(final GroupForGroup subgroup) {
      // Removing a link that is not in the collection does nothing.
      dnGetmemberGroups(this).remove(subgroup);
    }
    
  // members 

    /**
     * Iterator over the MemberForGroup of this group, read through the persistence manager that
     * manages this group; a group that is not persistent has none.
     */
    @SuppressWarnings("unchecked")
    public Iterator<MemberForGroup> getMembersForGroup() {
      // The execution context exists only while a StateManager is attached, so a transient or
      // newly created group returns an empty iterator instead of querying.
      final ExecutionContextReference ec = dnGetExecutionContext();
      if (ec == null) return Collections.emptyIterator();
      // Filters MemberForGroup by the id of its group reference. It therefore finds rows linked by
      // addMembersForGroup, which sets that reference on the member.
      final Query q = ((PersistenceManager) ec.getOwner()).newQuery(MemberForGroup.class, "this.group.id == gid");
      try {
        q.declareParameters("long gid");
        // Results are copied into an ArrayList before closeAll in the finally block closes the
        // query's results; iterating the raw result after that point would not work.
        return new ArrayList<>((Collection<MemberForGroup>) q.execute(this.getId())).iterator();
      } finally {
        q.closeAll();
      }
    }

    /**
     * Collection of MemberForGroup associated with this group.
     * @param locator an optional predicate restricting the set of members retrieved
     */
    public Collection<MemberForGroup> getMembersForGroupCol(final Object locator) {
        try {
            // locator is handed to PSQuery unchanged as an extra restriction on the same group-id
            // filter; what values it accepts is decided by PSQuery.
            final PSQuery<MemberForGroup> pq = new PSQuery<>(MemberForGroup.class, "this.group.id == gid", locator);
            pq.addParameter("long gid", this.getId());
            return pq.execute();
        } catch (final QueryFailedException e) {
            // A failed query is logged and turns into the empty list below, so callers get the
            // same result for a failure as for a group without members.
            DatabaseQuery.logDatabaseException(e);
        }
        
        return Collections.emptyList();
    }
    
    /**
     * Add a member to this group
     * @param newMembersForGroup the member to add
     */
    public void addMembersForGroup(final MemberForGroup newMembersForGroup) {
      // Membership is held on the MemberForGroup side. Nothing is added to this group; the member
      // only points at it, and getMembersForGroup finds it through that reference once it is
      // stored.
      newMembersForGroup.setGroup(this);
    }
    
  // group URIs -------------------------------------------
      
    /**
     * Collection of GroupURIForGroup associated with this group. Use
     * {@link #getGroupURIsCol()} instead.
     */
    private Collection<GroupURIForGroup> groupURIs = new HashSet<>();

    /**
     * Associated group URIs
     * @return an iterator over the group URIs
     */
    public Iterator<GroupURI> getGroupURIs() {
      // Built from getGroupURIsCol, so it iterates a snapshot list of the unwrapped GroupURI
      // objects rather than the link rows.
      return this.getGroupURIsCol().iterator();
    }
    
    public Iterator<GroupURIForGroup> getGroupURIForGroups() {
      return this.getGroupURIForGroupsCol().iterator();
    }

    public Collection<GroupURIForGroup> getGroupURIForGroupsCol() {
        // A copy, as with getMemberGroups; changes go through addGroupURIs and removeGroupURIs.
        return new ArrayList<>(dnGetgroupURIs(this));
    }
    public Collection<GroupURI> getGroupURIsCol() {
        final Collection<GroupURI> guris = new ArrayList<>();
        // Unwraps each GroupURIForGroup link to its GroupURI and keeps duplicates when two links
        // point to equal GroupURIs.
        for (final GroupURIForGroup gufg : (Collection<GroupURIForGroup>) dnGetgroupURIs(this)) {
            guris.add(gufg.getGroupURI());
        }
        return guris;
    }
    
    public void addGroupURIs(final GroupURIForGroup newGroupURI) {
        // No duplicate check here, unlike addGroupForGroup. The initial HashSet drops equal links,
        // but a collection supplied by the StateManager applies its own rules.
        dnGetgroupURIs(this).add(newGroupURI);
    }
    
    public void removeGroupURIs(final GroupURIForGroup oldGroupURI) {
        dnGetgroupURIs(this).remove(oldGroupURI);
    }
    
    public void removeGroupURIs(final @Nullable GroupURI oldGroupURI) {
        // A null argument is ignored instead of matching anything.
        if (oldGroupURI == null) return;
        
        GroupURIForGroup theone = null;
        // Only the first link whose GroupURI equals the argument is removed; if two links wrap
        // equal GroupURIs, the second one stays.
        for (final GroupURIForGroup gfg : (Collection<GroupURIForGroup>) dnGetgroupURIs(this)) {
            if (gfg.getGroupURI().equals(oldGroupURI)) {
                theone = gfg;
                break;
            }
        }
        if (theone != null)
            dnGetgroupURIs(this).remove(theone);
    }
    
    @Override
    public String toString() {
        // Reads id straight from the field, so a group not yet stored prints as "group:null
        // (name)"; the name goes through dnGetname and may be loaded.
        return "group:"+id+" ("+dnGetname(this)+")";
    }

  /* JDO extension methods */

  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid) {
    if (fm == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    LongId o = (LongId)oid;
    // Field number 7 is id in the numbering used by dnReplaceField, so the consumer writes the
    // LongId key into the id field.
    fm.storeObjectField(7, o.getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    LongId o = (LongId)oid;
    // Any oid other than a LongId, null included, throws ClassCastException before id is touched.
    this.id = o.getKey();
  }

  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // With a single Long key, the id object is built from the key by dnNewObjectIdInstance.
    // Copying fields into an existing id object is therefore refused in both overloads.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public final Object dnGetObjectId() {
    // No StateManager means a transient instance, so this method and the status queries below give
    // null or false instead of failing.
    return (dnStateManager != null) ? dnStateManager.getObjectId(this) : null;
  }

  public final Object dnGetVersion() {
    return (dnStateManager != null) ? dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    if (dnStateManager != null)
      dnStateManager.preSerialize(this);
  }

  public final ExecutionContextReference dnGetExecutionContext() {
    return (dnStateManager != null) ? dnStateManager.getExecutionContextReference() : null;
  }


  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return (dnStateManager != null) ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted() {
    return (dnStateManager != null) ? dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty() {
    return (dnStateManager != null) ? dnStateManager.isDirty(this) : false;
  }

  public final boolean dnIsNew() {
    return (dnStateManager != null) ? dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent() {
    return (dnStateManager != null) ? dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional() {
    return (dnStateManager != null) ? dnStateManager.isTransactional(this) : false;
  }

  public void dnMakeDirty(String str) {
    // Without a StateManager there is nothing tracking changes, so marking a field dirty does
    // nothing.
    if (dnStateManager != null)
      dnStateManager.makeDirty(this, str);
  }

  public Object dnNewObjectIdInstance() {
    // Wraps the current id, which is null on a group never stored.
    return new LongId(getClass(), id);
  }

  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    // A String key is handed to LongId to parse. Any other type is cast to Long and throws
    // ClassCastException if it is not a Long.
    if (key instanceof String)
      return new LongId(getClass(), (String)key);
    return new LongId(getClass(), (Long)key);
  }

  public final void dnProvideFields(int[] arrayOfInt) {
    if (arrayOfInt == null) {
      throw new IllegalArgumentException("argment is null");
    }
    // Fields are handed to the StateManager from the last index to the first, while
    // dnReplaceFields below goes from first to last. Both stop with IllegalArgumentException at
    // the first number outside 0 to 14.
    for (int i = arrayOfInt.length - 1; i >= 0; i--) {
      dnProvideField(arrayOfInt[i]);
    }
  }

  public final void dnReplaceFields(int[] arrayOfInt) {
    if (arrayOfInt == null) {
      throw new IllegalArgumentException("argument is null");
    }
    for (int i = 0, c = arrayOfInt.length; i < c; i++) {
      dnReplaceField(arrayOfInt[i]);
    }
  }

  public final void dnReplaceFlags() {
    // Takes whatever flag byte the StateManager hands back; with none attached, the flags stay as
    // they are.
    if (dnStateManager != null)
      dnFlags = dnStateManager.replacingFlags(this);
  }

  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // An attached StateManager is asked to approve the swap, and its answer becomes the new one. A
    // first attachment is stored directly and sets dnFlags to 1, which makes the flag-guarded
    // getters and setters route through the StateManager. Synchronized so that two threads cannot
    // both see null and both attach.
    if (dnStateManager != null)
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    else {
      dnStateManager = sm;
      dnFlags = 1;
    }
  }

  /**
   * Transient so Java serialization does not carry the persistence link; null means the instance
   * is not managed.
   */
  protected transient StateManager dnStateManager;
  /**
   * At zero, the getters and setters guarded by dnFlags read and write fields directly even when a
   * StateManager is set. dnReplaceStateManager and dnNewInstance set it to 1, and dnReplaceFlags
   * takes it from the StateManager.
   */
  protected transient byte dnFlags;
  /**
   * Indexed by field number, so the names must stay in the order of the dnReplaceField cases.
   */
  private static final String[] dnFieldNames;
  private static final int dnInheritedFieldCount;

  public boolean dnIsDetached() {
    // Instances of this class never report themselves as detached.
    return false;
  }

  public Persistable dnNewInstance(StateManager sm) {
    // The new instance carries the given StateManager and dnFlags 1 at once, without going through
    // dnReplaceStateManager.
    Group result = new Group();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object oid) {
    Group result = new Group();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    // A non-LongId oid throws ClassCastException here, so no instance is returned.
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public void dnReplaceField(int index) {
    // Replacing fields needs a StateManager to supply the values; without one, the call fails
    // before the index is read.
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    // Each case pulls the value for one field number from the StateManager. Strings use
    // replacingStringField, and everything else uses replacingObjectField cast to the field's
    // type. Numbers run alphabetically, from 0 for controlGroupName to 14 for title.
    switch (index) {
      case 0: 
        this.controlGroupName = this.dnStateManager.replacingStringField(this, index);
        break;
      case 1: 
        this.defaultLocator = (Locator)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 2: 
        this.description = this.dnStateManager.replacingStringField(this, index);
        break;
      case 3: 
        this.detailsForm = this.dnStateManager.replacingStringField(this, index);
        break;
      case 4: 
        this.flags = this.dnStateManager.replacingStringField(this, index);
        break;
      case 5: 
        this.groupURIs = ((Collection)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 6: 
        this.homeURL = this.dnStateManager.replacingStringField(this, index);
        break;
      case 7: 
        this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 8: 
        this.indexVersion = ((Integer)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 9: 
        this.memberGroups = ((Collection<GroupForGroup>)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 10: 
        this.message = this.dnStateManager.replacingStringField(this, index);
        break;
      case 11: 
        this.name = this.dnStateManager.replacingStringField(this, index);
        break;
      case 12: 
        this.owner = this.dnStateManager.replacingStringField(this, index);
        break;
      case 13: 
        this.ownerDirectory = this.dnStateManager.replacingStringField(this, index);
        break;
      case 14: 
        this.title = this.dnStateManager.replacingStringField(this, index);
        break;
      default: 
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
    }
  }

  public void dnProvideField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    // Mirror of dnReplaceField: each case hands the current raw field value to the StateManager
    // under the same number, bypassing the dnGet accessors, so nothing is loaded.
    switch (index) {
      case 0: 
        this.dnStateManager.providedStringField(this, index, this.controlGroupName);
        break;
      case 1: 
        this.dnStateManager.providedObjectField(this, index, this.defaultLocator);
        break;
      case 2: 
        this.dnStateManager.providedStringField(this, index, this.description);
        break;
      case 3: 
        this.dnStateManager.providedStringField(this, index, this.detailsForm);
        break;
      case 4: 
        this.dnStateManager.providedStringField(this, index, this.flags);
        break;
      case 5: 
        this.dnStateManager.providedObjectField(this, index, this.groupURIs);
        break;
      case 6: 
        this.dnStateManager.providedStringField(this, index, this.homeURL);
        break;
      case 7: 
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 8: 
        this.dnStateManager.providedObjectField(this, index, this.indexVersion);
        break;
      case 9: 
        this.dnStateManager.providedObjectField(this, index, this.memberGroups);
        break;
      case 10: 
        this.dnStateManager.providedStringField(this, index, this.message);
        break;
      case 11: 
        this.dnStateManager.providedStringField(this, index, this.name);
        break;
      case 12: 
        this.dnStateManager.providedStringField(this, index, this.owner);
        break;
      case 13: 
        this.dnStateManager.providedStringField(this, index, this.ownerDirectory);
        break;
      case 14: 
        this.dnStateManager.providedStringField(this, index, this.title);
        break;
      default: 
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
    }
  }

  protected final void dnCopyField(Group obj, int index) {
    // Copies the raw value from obj, so afterwards the collection fields are shared by reference
    // rather than duplicated.
    switch (index) {
      case 0: 
        this.controlGroupName = obj.controlGroupName;
        break;
      case 1: 
        this.defaultLocator = obj.defaultLocator;
        break;
      case 2: 
        this.description = obj.description;
        break;
      case 3: 
        this.detailsForm = obj.detailsForm;
        break;
      case 4: 
        this.flags = obj.flags;
        break;
      case 5: 
        this.groupURIs = obj.groupURIs;
        break;
      case 6: 
        this.homeURL = obj.homeURL;
        break;
      case 7: 
        this.id = obj.id;
        break;
      case 8: 
        this.indexVersion = obj.indexVersion;
        break;
      case 9: 
        this.memberGroups = obj.memberGroups;
        break;
      case 10: 
        this.message = obj.message;
        break;
      case 11: 
        this.name = obj.name;
        break;
      case 12: 
        this.owner = obj.owner;
        break;
      case 13: 
        this.ownerDirectory = obj.ownerDirectory;
        break;
      case 14: 
        this.title = obj.title;
        break;
      default: 
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
    }
  }

  public void dnCopyFields(Object obj, int[] arrayOfInt) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (arrayOfInt == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    // Checks run in order: a missing StateManager, then a null array (reported as
    // IllegalStateException), then the type. A null obj therefore fails here with
    // IllegalArgumentException.
    if (!(obj instanceof Group)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Group");
    }
    Group objectToCopy = (Group)obj;
    // Copying is allowed only between instances managed by the same StateManager.
    if (dnStateManager != objectToCopy.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = arrayOfInt.length - 1; i >= 0; i--) {
      dnCopyField(objectToCopy, arrayOfInt[i]);
    }
  }

  private static final String[] __dnFieldNamesInit() {
      // Position in this array is the field number. Adding a persistent field means inserting its
      // name in place and renumbering every switch case and dnGet/dnSet call to match.
      return new String[] {
          "controlGroupName",
          "defaultLocator",
          "description",
          "detailsForm",
          "flags",
          "groupURIs",
          "homeURL",
          "id",
          "indexVersion",
          "memberGroups",
          "message",
          "name",
          "owner",
          "ownerDirectory",
          "title" };
  }

  protected static int __dnGetInheritedFieldCount() {
    // No persistent fields are inherited, so field numbers start at 0 in this class.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Must equal the length of the names array, which is one more than the highest switch case.
    return 15;
  }

  static {
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    // Registration hands over an instance created by new Group(), so the no-argument constructor
    // and Settings.CURRENT_INDEX_VERSION run during class initialisation. The field names and
    // inherited count are already assigned by then.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Group"), new Group());
  }

  public static Class ___dn$loadClass(String paramString)
  {
    try {
      return Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      // A missing class surfaces as NoClassDefFoundError carrying the exception's message.
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }

  private static String dnGetcontrolGroupName(Group paramGroup)
  {
    // The StateManager is asked only when flags are set, one is attached and field 0 is not yet
    // loaded; otherwise the field is returned as held. The other string getters and
    // dnGetindexVersion follow the same rule with their own numbers.
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 0)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 0, paramGroup.controlGroupName);
    }
    return paramGroup.controlGroupName;
  }

  private static void dnSetcontrolGroupName(Group paramGroup, String paramString)
  {
    // With dnFlags 0 or no StateManager, the value goes straight into the field. Otherwise the
    // StateManager receives the old and new values so it can record the change. The other string
    // setters and dnSetindexVersion do the same.
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.controlGroupName = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 0, paramGroup.controlGroupName, paramString);
  }

  private static Locator dnGetdefaultLocator(Group paramGroup)
  {
    // The object fields defaultLocator, groupURIs and memberGroups test only for a StateManager
    // and an unloaded field, not dnFlags, so they can load even while dnFlags is 0.
    if ((paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 1)))
    {
      return (Locator)paramGroup.dnStateManager.getObjectField(paramGroup, 1, paramGroup.defaultLocator);
    }
    return paramGroup.defaultLocator;
  }

  private static void dnSetdefaultLocator(Group paramGroup, Locator paramLocator)
  {
    // Likewise there is no dnFlags test here: any attached StateManager receives the change.
    if (paramGroup.dnStateManager == null)
    {
      paramGroup.defaultLocator = paramLocator; return;
    }

    paramGroup.dnStateManager.setObjectField(paramGroup, 1, paramGroup.defaultLocator, paramLocator);
  }

  private static String dnGetdescription(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 2)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 2, paramGroup.description);
    }
    return paramGroup.description;
  }

  private static void dnSetdescription(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.description = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 2, paramGroup.description, paramString);
  }

  private static String dnGetdetailsForm(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 3)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 3, paramGroup.detailsForm);
    }
    return paramGroup.detailsForm;
  }

  private static void dnSetdetailsForm(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.detailsForm = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 3, paramGroup.detailsForm, paramString);
  }

  private static String dnGetflags(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 4)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 4, paramGroup.flags);
    }
    return paramGroup.flags;
  }

  private static void dnSetflags(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.flags = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 4, paramGroup.flags, paramString);
  }

  private static Collection dnGetgroupURIs(Group paramGroup)
  {
    if ((paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 5)))
    {
      // The public add and remove methods change the collection returned here in place, so their
      // edits reach whatever the StateManager supplied.
      return (Collection)paramGroup.dnStateManager.getObjectField(paramGroup, 5, paramGroup.groupURIs);
    }
    return paramGroup.groupURIs;
  }

  private static void dnSetgroupURIs(Group paramGroup, Collection paramCollection)
  {
    if (paramGroup.dnStateManager == null)
    {
      paramGroup.groupURIs = paramCollection; return;
    }

    paramGroup.dnStateManager.setObjectField(paramGroup, 5, paramGroup.groupURIs, paramCollection);
  }

  private static String dnGethomeURL(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 6)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 6, paramGroup.homeURL);
    }
    return paramGroup.homeURL;
  }

  private static void dnSethomeURL(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.homeURL = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 6, paramGroup.homeURL, paramString);
  }

  private static Long dnGetid(Group paramGroup)
  {
    // Returns the raw field with no load check, matching getId.
    return paramGroup.id;
  }

  private static void dnSetid(Group paramGroup, Long paramLong)
  {
    if (paramGroup.dnStateManager == null)
    {
      paramGroup.id = paramLong; return;
    }

    // The identity field is changed through setObjectField under number 7 whenever a StateManager
    // is attached.
    paramGroup.dnStateManager.setObjectField(paramGroup, 7, paramGroup.id, paramLong);
  }

  private static Integer dnGetindexVersion(Group paramGroup)
  {
    // Uses the same test as the string getters, so a stored null reaches getIndexVersion and
    // becomes 3300 there.
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 8)))
    {
      return (Integer)paramGroup.dnStateManager.getObjectField(paramGroup, 8, paramGroup.indexVersion);
    }
    return paramGroup.indexVersion;
  }

  private static void dnSetindexVersion(Group paramGroup, Integer paramInteger)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.indexVersion = paramInteger; return;
    }

    paramGroup.dnStateManager.setObjectField(paramGroup, 8, paramGroup.indexVersion, paramInteger);
  }

  private static Collection dnGetmemberGroups(Group paramGroup)
  {
    if ((paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 9)))
    {
      // Field number 9, the same collection that addGroupForGroup and removeGroupForGroup change.
      return (Collection)paramGroup.dnStateManager.getObjectField(paramGroup, 9, paramGroup.memberGroups);
    }
    return paramGroup.memberGroups;
  }

  private static void dnSetmemberGroups(Group paramGroup, Collection paramCollection)
  {
    if (paramGroup.dnStateManager == null)
    {
      paramGroup.memberGroups = paramCollection; return;
    }

    paramGroup.dnStateManager.setObjectField(paramGroup, 9, paramGroup.memberGroups, paramCollection);
  }

  private static String dnGetmessage(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 10)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 10, paramGroup.message);
    }
    return paramGroup.message;
  }

  private static void dnSetmessage(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.message = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 10, paramGroup.message, paramString);
  }

  private static String dnGetname(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 11)))
    {
      // Field number 11; used by getName and toString, so printing a group can trigger this load.
      return paramGroup.dnStateManager.getStringField(paramGroup, 11, paramGroup.name);
    }
    return paramGroup.name;
  }

  private static void dnSetname(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.name = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 11, paramGroup.name, paramString);
  }

  private static String dnGetowner(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 12)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 12, paramGroup.owner);
    }
    return paramGroup.owner;
  }

  private static void dnSetowner(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.owner = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 12, paramGroup.owner, paramString);
  }

  private static String dnGetownerDirectory(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 13)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 13, paramGroup.ownerDirectory);
    }
    return paramGroup.ownerDirectory;
  }

  private static void dnSetownerDirectory(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.ownerDirectory = paramString; return;
    }

    paramGroup.dnStateManager.setStringField(paramGroup, 13, paramGroup.ownerDirectory, paramString);
  }

  private static String dnGettitle(Group paramGroup)
  {
    if ((paramGroup.dnFlags > 0) && (paramGroup.dnStateManager != null) && (!paramGroup.dnStateManager.isLoaded(paramGroup, 14)))
    {
      return paramGroup.dnStateManager.getStringField(paramGroup, 14, paramGroup.title);
    }
    return paramGroup.title;
  }

  private static void dnSettitle(Group paramGroup, String paramString)
  {
    if ((paramGroup.dnFlags == 0) || (paramGroup.dnStateManager == null))
    {
      paramGroup.title = paramString; return;
    }

    // Field number 14; after setTitle has applied Helper.ensureNotEmpty, the StateManager records
    // the change here.
    paramGroup.dnStateManager.setStringField(paramGroup, 14, paramGroup.title, paramString);
  }
}
