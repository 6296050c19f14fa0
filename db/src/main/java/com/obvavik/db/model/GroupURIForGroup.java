/*
 * Persistent link entity that ties one Group to one GroupURI, with an optional editURIs flag and a
 * Long id used as DataNucleus LongId single-field identity. Public getters and setters go through
 * private static dn accessors. These hand reads and writes to the attached StateManager when there
 * is one, and otherwise touch the fields directly. The StateManager loads, saves and copies state
 * by field number (0 editURIs, 1 group, 2 groupURI, 3 id) through dnReplaceField, dnProvideField
 * and dnCopyField, so those indices must stay in step with dnFieldNames. The static initializer
 * registers a prototype instance with EnhancementHelper when the class loads.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.eclipse.jdt.annotation.Nullable;

public final class GroupURIForGroup extends DBObject implements Persistable {
  
  /**
   * Creates a new instance.
   */
  public static GroupURIForGroup create(Database db) throws CreateFailedException {
    // The new instance has no StateManager, so its setters write the fields directly until
    // DataNucleus attaches one.
    return new GroupURIForGroup();
  }

  /**
   * Field number 3. dnNewObjectIdInstance wraps it in a LongId, and dnCopyKeyFieldsFromObjectId
   * fills it from one.
   */
  private Long id;
  
  private Group group;
  
  private GroupURI groupURI;

  @Override
  public Long getId() {
    // Reads the field as it stands, without asking the StateManager to load it.
    return dnGetid(this);
  }

  /**
   * Field number 0. Null means unset, which getEditURIs reports to callers as FALSE.
   */
  private @Nullable Boolean editURIs;
  
  public GroupURI getGroupURI() {
    return dnGetgroupURI(this);
  }
  
  public Group getGroup() {
    return dnGetgroup(this);
  }
  
  public void setGroup(Group group) {
    dnSetgroup(this, group);
  }
  
  public void setGroupURI(GroupURI groupURI) {
    dnSetgroupURI(this, groupURI);
  }

  public void setEditURIs(Boolean edit) {
    dnSeteditURIs(this, edit);
  }
  
  public Boolean getEditURIs() {
    return dnGeteditURIs(this) != null? dnGeteditURIs(this) : Boolean.FALSE;
  }

  // ============================================================= DataNucleus ======================================================
  
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fieldConsumer, Object oid) {
    // Passes the LongId key to the consumer as field 3, the id. Any other identity type, null
    // included, falls through to the ClassCastException.
    if (fieldConsumer == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (oid instanceof org.datanucleus.identity.LongId) {
      org.datanucleus.identity.LongId k = (org.datanucleus.identity.LongId)oid;
      fieldConsumer.storeObjectField(3, k.getKey());
      return;
    }
    throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
  }

  /**
   * Writes the key straight into id without going through the StateManager. A null argument fails
   * the instanceof test and throws.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object paramObject) {
    if (!(paramObject instanceof org.datanucleus.identity.LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    org.datanucleus.identity.LongId paramObjectId = (org.datanucleus.identity.LongId)paramObject;
    this.id = paramObjectId.getKey();
  }

  public void dnCopyKeyFieldsToObjectId(Object paramObject) {
    // With single-field identity, dnNewObjectIdInstance builds the LongId from id alone, so
    // copying key fields into an existing id object is refused outright.
    throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier paramObjectIdFieldSupplier, Object paramObject) {
    throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public final Object dnGetObjectId() {
    // This and each state query below returns null or false while no StateManager is attached.
    return this.dnStateManager != null?this.dnStateManager.getObjectId(this):null;
  }
  
  public final Object dnGetVersion() {
    return this.dnStateManager != null?this.dnStateManager.getVersion(this):null;
  }
  
  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }
  
  public final ExecutionContextReference dnGetExecutionContext() {
    return this.dnStateManager != null?this.dnStateManager.getExecutionContextReference() : null;
  }
  
  public final StateManager dnGetStateManager() {
    return this.dnStateManager;
  }
  
  public final Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null?this.dnStateManager.getTransactionalObjectId(this) : null;
  }
  
  public final boolean dnIsDeleted() {
    return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
  }
  
  public final boolean dnIsDirty() {
    if (this.dnStateManager != null) {
      return this.dnStateManager.isDirty(this);
    }
    return false;
  }
  
  public final boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
  }
  
  public final boolean dnIsPersistent() {
    return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
  }
  
  public final boolean dnIsTransactional() {
    return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
  }
  
  public void dnMakeDirty(String paramString) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, paramString);
    }
  }

  public Object dnNewObjectIdInstance() {
    // Wraps the current id, which can still be null before the object has been given a key.
    return new org.datanucleus.identity.LongId(getClass(), this.id);
  }
  
  public Object dnNewObjectIdInstance(Object paramObject) {
    if (paramObject == null) {
      throw new IllegalArgumentException("key is null");
    }
    // A String key such as "42" goes to the String constructor. Any other non-null key is cast to
    // Long, so a key of another type fails with ClassCastException.
    if (!(paramObject instanceof String)) {
      return new org.datanucleus.identity.LongId(getClass(), (Long)paramObject);
    }
    return new org.datanucleus.identity.LongId(getClass(), (String)paramObject);
  }

  public final void dnProvideFields(int[] paramArrayOfInt) {
    if (paramArrayOfInt == null) {
      throw new IllegalArgumentException("argment is null");
    }
    // Walks the indices from last to first. Each index is provided on its own, so the result does
    // not depend on neighbouring entries.
    for (int i = paramArrayOfInt.length - 1; i >= 0; i--) {
      dnProvideField(paramArrayOfInt[i]);
    }
  }

  public final void dnReplaceFields(int[] paramArrayOfInt) {
    if (paramArrayOfInt == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // An empty array replaces nothing. The do-while runs only when at least one index exists.
    int i = paramArrayOfInt.length;
    if (i > 0) {
      int j = 0;
      do {
        dnReplaceField(paramArrayOfInt[j]);
        j++;
      } while (j < i);
    }
  }

  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  /**
   * With no current manager, the given one is taken and dnFlags is set to 1. Otherwise the current
   * manager decides what replaces it. Synchronization keeps the manager and flags from being set
   * by two threads at once.
   */
  public final synchronized void dnReplaceStateManager(StateManager paramStateManager) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, paramStateManager);
    } else {
      this.dnStateManager = paramStateManager;
      this.dnFlags = 1;
    }
  }

  public boolean dnIsDetached() {
    return false;
  }
  
  /**
   * Builds a fresh instance already bound to the manager with flags 1, without going through
   * dnReplaceStateManager.
   */
  public Persistable dnNewInstance(StateManager paramStateManager) {
    GroupURIForGroup pc = new GroupURIForGroup();
    pc.dnFlags = 1;
    pc.dnStateManager = paramStateManager;
    return pc;
  }
  
  public Persistable dnNewInstance(StateManager paramStateManager, Object paramObject) {
    GroupURIForGroup pc = new GroupURIForGroup();
    pc.dnFlags = 1;
    pc.dnStateManager = paramStateManager;
    // Fills id from the object id, so the instance knows its key before any other field is loaded.
    pc.dnCopyKeyFieldsFromObjectId(paramObject);
    return pc;
  }
  
  public void dnReplaceField(int paramInt) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    } 
    // Takes each new value from the manager by field number. An index outside 0 to 3 throws
    // IllegalArgumentException.
    switch (paramInt) {
      case 0: 
        this.editURIs = (Boolean)this.dnStateManager.replacingObjectField(this, paramInt);
        return;
      case 1: 
        this.group = (Group)this.dnStateManager.replacingObjectField(this, paramInt);
        return;
      case 2: 
        this.groupURI = (GroupURI)this.dnStateManager.replacingObjectField(this, paramInt);
        return;
      case 3: 
        this.id = (Long)this.dnStateManager.replacingObjectField(this, paramInt);
        return;
    } 
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(paramInt).toString());
  }
      
  public void dnProvideField(int paramInt) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    } 
    // Pushes the raw field value to the manager, for example when the manager writes the object to
    // the datastore.
    switch (paramInt) {
      case 0: 
        this.dnStateManager.providedObjectField(this, paramInt, this.editURIs);
        return;
      case 1: 
        this.dnStateManager.providedObjectField(this, paramInt, this.group);
        return;
      case 2: 
        this.dnStateManager.providedObjectField(this, paramInt, this.groupURI);
        return;
      case 3: 
        this.dnStateManager.providedObjectField(this, paramInt, this.id);
        return;
    } 
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(paramInt).toString());
  }
  
  /**
   * Copies raw field values with no StateManager involvement. dnCopyFields checks beforehand that
   * both objects share one manager.
   */
  protected final void dnCopyField(GroupURIForGroup obj, int paramInt) {
    switch (paramInt) {
      case 0: 
        this.editURIs = obj.editURIs;
        return;
      case 1: 
        this.group = obj.group;
        return;
      case 2: 
        this.groupURI = obj.groupURI;
        return;
      case 3: 
        this.id = obj.id;
        return;
    } 
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(paramInt).toString());
  }
  
  public void dnCopyFields(Object paramObject, int[] paramArrayOfInt) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (paramArrayOfInt == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(paramObject instanceof GroupURIForGroup)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.GroupURIForGroup");
    }
    GroupURIForGroup sourcePC = (GroupURIForGroup)paramObject;
    // Copying is allowed only between instances bound to the same StateManager, so neither manager
    // misses a change it should track.
    if (this.dnStateManager != sourcePC.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    
    for (int i = paramArrayOfInt.length - 1; i >= 0; i--) {
      dnCopyField(sourcePC, paramArrayOfInt[i]);
    }
  }

  // --------------------------------------------------------------------------------

  private static final String[] dnFieldNames;
  private static final int dnInheritedFieldCount;
  /**
   * Null while the object is not managed. Transient, so it is not serialized with the object.
   */
  protected transient StateManager dnStateManager;
  /**
   * Set to 1 when a manager is attached; the manager can change it through dnReplaceFlags. The
   * editURIs accessors check it along with the manager.
   */
  protected transient byte dnFlags;
  
  /**
   * The array position of each name is its field number. Reordering the names breaks every switch
   * below.
   */
  private static final String[] __dnFieldNamesInit() {
      return new String[] {
        "editURIs",
        "group",
        "groupURI",
        "id"
      };
    }

  /**
   * No persistent fields are inherited, so field numbers start at 0.
   */
  protected static int __dnGetInheritedFieldCount() {
      return 0;
    }
  
  protected static int dnGetManagedFieldCount() {
      // Must equal the number of names in dnFieldNames and the number of cases in the switch
      // methods.
      return 4;
    }
  
  public static Class ___dn$loadClass(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // A missing class at registration surfaces as NoClassDefFoundError, so class
        // initialization fails instead of going on unregistered.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

  // Empty constructor.
  public GroupURIForGroup() {
    // This is empty.
  }
  
  static {
    // dnFieldNames and dnInheritedFieldCount are assigned before registration, so both are set by
    // the time the prototype instance reaches EnhancementHelper.
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    // Register the class in the DataNucleus enhancement helper.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.GroupURIForGroup"), new GroupURIForGroup());
  }
  
  private static Boolean dnGeteditURIs(GroupURIForGroup objPC) {
    // Defers to the manager only when flags are positive, a manager exists and field 0 is not yet
    // loaded. The manager can then load and return the value. In every other case the plain field
    // is read.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (Boolean)objPC.dnStateManager.getObjectField(objPC, 0, objPC.editURIs);
    }
    return objPC.editURIs;
  }
  
  private static void dnSeteditURIs(GroupURIForGroup objPC, Boolean val) {
      // With flags 0 or no manager, the value is stored directly. Otherwise the manager receives
      // both the old and new values so it can track the change.
      if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
        objPC.editURIs = val;
        return;
      }
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.editURIs, val);
    }
  
  private static Group dnGetgroup(GroupURIForGroup objPC) {
    // Unlike the editURIs getter, this checks only for a manager and the field's load state, not
    // the flags.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return (Group)objPC.dnStateManager.getObjectField(objPC, 1, objPC.group);
    }
    return objPC.group;
  }
  
  /**
   * Without a manager the field is set directly. With one, the change goes through the manager
   * together with the previous Group.
   */
  private static void dnSetgroup(GroupURIForGroup objPC, Group val) {
      if (objPC.dnStateManager == null) {
        objPC.group = val;
        return;
      }
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.group, val);
    }
  
  private static GroupURI dnGetgroupURI(GroupURIForGroup objPC) {
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return (GroupURI)objPC.dnStateManager.getObjectField(objPC, 2, objPC.groupURI);
    }
    return objPC.groupURI;
  }
  
  private static void dnSetgroupURI(GroupURIForGroup objPC, GroupURI val) {
      if (objPC.dnStateManager == null) {
        objPC.groupURI = val;
        return;
      }
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.groupURI, val);
    }
  
  private static Long dnGetid(GroupURIForGroup objPC) {
    return objPC.id;
  }
  
  private static void dnSetid(GroupURIForGroup objPC, Long val) {
      if (objPC.dnStateManager == null) {
        objPC.id = val;
        return;
      }
      objPC.dnStateManager.setObjectField(objPC, 3, objPC.id, val);
    }

}
