package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Group associations.
 */
public final class GroupForGroup extends DBObject implements Persistable {

  // ---------------------
  // Persisted fields
  // ---------------------

  /**
   * The group of the group relationship.
   */
  private Group group;

  /**
   * The member-group of the group relationship.
   */
  private Group memberGroup;

  /**
   * The primary key.
   */
  private Long id;

  /**
   * Whether the relationship is listed.
   */
  private @Nullable Boolean listed;

  /**
   * The notification setting for this relationship.
   */
  private @Nullable String notification;

  /**
   * Role flags that apply to this specific relationship.
   */
  private @Nullable String roleFlags;

  // ---------------------
  // Constructors
  // ---------------------

  /**
   * Creates a new instance of GroupForGroup.
   */
  public static GroupForGroup create(Database db) throws CreateFailedException {
    return new GroupForGroup();
  }

  // ---------------------
  // Getters / Setters
  // ---------------------

  /* (non-Javadoc)
   * @see DBObject#getId()
   */
  @Override
  public Long getId() {
    return dnGetid(this);
  }
  public Group getMemberGroup() {
    return dnGetmemberGroup(this);
  }

  public Group getGroup() {
    return dnGetgroup(this);
  }

  public void setGroup(Group newgroup) {
    dnSetgroup(this, newgroup);
  }

  public void setMemberGroup(Group newMemberGroup) {
    dnSetmemberGroup(this, newMemberGroup);
  }

  public void setListed(@Nullable Boolean newListed) {
    dnSetlisted(this, newListed);
  }

  public void setNotification(@Nullable String newNotification) {
    dnSetnotification(this, newNotification);
  }

  public void setRoleFlags(@Nullable String newRoleFlags) {
    dnSetroleFlags(this, newRoleFlags);
  }

  public Boolean getListed() {
    return dnGetlisted(this);
  }

  public @Nullable String getNotification() {
    return dnGetnotification(this);
  }

  public @Nullable String getRoleFlags() {
    return dnGetroleFlags(this);
  }

  // ---------------------
  // DataNucleus
  // ---------------------

  /**
  * @generated
  */
  protected transient StateManager dnStateManager;

  /**
  * persistence flags
  * @generated
  */
  protected transient byte dnFlags;

  /**
  * fields of String[] for the class
  * @generated
  */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  /**
  * number of fields inherited from persistent superclasses
  * @generated
  */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  /**
  * copy the key fields from the ObjectId to the ObjectIdFieldConsumer
  * @generated
  */
  public void dnCopyKeyFieldsFromObjectId(
    ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException(
          "oid is not instanceof org.datanucleus.identity.LongId");
    }
    LongId o = (LongId) oid;
    fc.storeObjectField(1, o.getKey());
  }

  /**
  * set Key fields with values from ObjectId
  * @generated
  */
  protected void dnCopyKeyFieldsFromObjectId(Object objectId) {
    if (!(objectId instanceof LongId)) {
      throw new ClassCastException(
          "key class is not org.datanucleus.identity.LongId or null");
    }
    LongId o = (LongId) objectId;
    id = o.getKey();
  }

  /**
  * not supported for single-field identity
  * @generated
  */
  public void dnCopyKeyFieldsToObjectId(Object paramObject) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
  * not supported for single-field identity
  * @generated
  */
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs,
      Object paramObject) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
  * @generated
  */
  public final Object dnGetObjectId() {
    if (dnStateManager != null) {
      return dnStateManager.getObjectId(this);
    }
    return null;
  }

  /**
  * @generated
  */
  public final Object dnGetVersion() {
    if (dnStateManager != null) {
      return dnStateManager.getVersion(this);
    }
    return null;
  }

  /**
  * @generated
  */
  protected final void dnPreSerialize() {
    if (dnStateManager != null) dnStateManager.preSerialize(this);
  }

  /**
  * @generated
  */
  public final ExecutionContextReference dnGetExecutionContext() {
    return dnStateManager != null ? dnStateManager.getExecutionContextReference() : null;
  }

  /**
  * @generated
  */
  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  /**
  * returns the transactional object id.
  * @generated
  */
  public final Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  /**
  * @generated
  */
  public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  /**
  * @generated
  */
  public final boolean dnIsDirty() {
    if (dnStateManager != null) {
      return dnStateManager.isDirty(this);
    }
    return false;
  }

  /**
  * @generated
  */
  public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  /**
  * @generated
  */
  public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  /**
  * @generated
  */
  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  /**
  * @generated
  */
  public void dnMakeDirty(String fieldName) {
    if (dnStateManager != null) {
      dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
  * @generated
  */
  public Object dnNewObjectIdInstance() {
    return new LongId(getClass(), id);
  }

  /**
  * @generated
  */
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof String)) {
      return new org.datanucleus.identity.LongId(getClass(), (java.lang.Long) key);
    } else {
      return new org.datanucleus.identity.LongId(getClass(), (String) key);
    }
  }

  /**
  * @generated
  */
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    for (int i = indices.length - 1; i >= 0; i--) {
      dnProvideField(indices[i]);
    }
  }

  /**
  * @generated
  */
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = indices.length;
    if (i > 0) {
      int j = 0;
      do { dnReplaceField(indices[j]); } while (++j < i);
    }
  }

  /**
  * @generated
  */
  public final void dnReplaceFlags() {
    if (dnStateManager != null) {
      dnFlags = dnStateManager.replacingFlags(this);
    }
  }

  /**
  * @generated
  */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (dnStateManager != null) {
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
      dnStateManager = sm;
      dnFlags = 1;
    }
  }

  /**
  * @generated
  */
  public boolean dnIsDetached() {
    return false;
  }

  /**
  * @generated
  */
  public Persistable dnNewInstance(StateManager sm) {
    GroupForGroup result = new GroupForGroup();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
  * @generated
  */
  public Persistable dnNewInstance(StateManager sm, Object obj) {
    GroupForGroup result = new GroupForGroup();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
  * @generated
  */
  public void dnReplaceField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.group = (Group) dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.id = (Long) dnStateManager.replacingObjectField(this, index);
        break;
      case 2:
        this.listed = (Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      case 3:
        this.memberGroup = (Group) dnStateManager.replacingObjectField(this, index);
        break;
      case 4:
        this.notification = dnStateManager.replacingStringField(this, index);
        break;
      case 5:
        this.roleFlags = dnStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
  * @generated
  */
  public void dnProvideField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        dnStateManager.providedObjectField(this, index, this.group);
        break;
      case 1:
        dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 2:
        dnStateManager.providedObjectField(this, index, this.listed);
        break;
      case 3:
        dnStateManager.providedObjectField(this, index, this.memberGroup);
        break;
      case 4:
        dnStateManager.providedStringField(this, index, this.notification);
        break;
      case 5:
        dnStateManager.providedStringField(this, index, this.roleFlags);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
  * @generated
  */
  protected final void dnCopyField(GroupForGroup obj, int index) {
    switch (index) {
      case 0:
        this.group = obj.group;
        break;
      case 1:
        this.id = obj.id;
        break;
      case 2:
        this.listed = obj.listed;
        break;
      case 3:
        this.memberGroup = obj.memberGroup;
        break;
      case 4:
        this.notification = obj.notification;
        break;
      case 5:
        this.roleFlags = obj.roleFlags;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
  * @generated
  */
  public void dnCopyFields(Object obj, int[] index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (index == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof GroupForGroup)) {
      throw new IllegalArgumentException(
          "object is not an object of type com.obvavik.db.model.GroupForGroup");
    }
    GroupForGroup other = (GroupForGroup) obj;
    if (dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = index.length - 1; i >= 0; --i) {
      dnCopyField(other, index[i]);
    }
  }

  /**
  * @generated
  */
  private static final String[] __dnFieldNamesInit() {
    return new String[] {
      "group",
      "id",
      "listed",
      "memberGroup",
      "notification",
      "roleFlags"
    };
  }

  /**
  * @generated
  */
  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
  * @generated
  */
  protected static int dnGetManagedFieldCount() {
    return 6;
  }

  /**
  * @generated
  */
  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
  * @generated
  */
  private static Group dnGetgroup(GroupForGroup objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (Group) objPC.dnStateManager
          .getObjectField(objPC, 0, objPC.group);
    }
    return objPC.group;
  }

  /**
  * @generated
  */
  private static void dnSetgroup(GroupForGroup objPC, Group val) {
    if (objPC.dnStateManager == null) {
      objPC.group = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.group, val);
    }
  }

  /**
  * @generated
  */
  private static Long dnGetid(GroupForGroup objPC) {
    return objPC.id;
  }

  /**
  * @generated
  */
  private static void dnSetid(GroupForGroup objPC, Long val) {
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.id, val);
    }
  }

  /**
  * @generated
  */
  private static Boolean dnGetlisted(GroupForGroup objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return (Boolean) objPC.dnStateManager.getObjectField(objPC, 2,
          objPC.listed);
    }
    return objPC.listed;
  }

  /**
  * @generated
  */
  private static void dnSetlisted(GroupForGroup objPC, Boolean val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.listed = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.listed, val);
    }
  }

  /**
  * @generated
  */
  private static Group dnGetmemberGroup(GroupForGroup objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return (Group) objPC.dnStateManager.getObjectField(objPC, 3,
          objPC.memberGroup);
    }
    return objPC.memberGroup;
  }

  /**
  * @generated
  */
  private static void dnSetmemberGroup(GroupForGroup objPC, Group val) {
    if (objPC.dnStateManager == null) {
      objPC.memberGroup = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 3, objPC.memberGroup, val);
    }
  }

  /**
  * @generated
  */
  private static String dnGetnotification(GroupForGroup objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return objPC.dnStateManager.getStringField(objPC, 4, objPC.notification);
    }
    return objPC.notification;
  }

  /**
  * @generated
  */
  private static void dnSetnotification(GroupForGroup objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.notification = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 4, objPC.notification, val);
    }
  }

  /**
  * @generated
  */
  private static String dnGetroleFlags(GroupForGroup objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 5)) {
      return objPC.dnStateManager.getStringField(objPC, 5, objPC.roleFlags);
    }
    return objPC.roleFlags;
  }

  /**
  * @generated
  */
  private static void dnSetroleFlags(GroupForGroup objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.roleFlags = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 5, objPC.roleFlags, val);
    }
  }

  /**
  * @generated
  */
  static {
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.GroupForGroup"),
      new GroupForGroup());
  }
}
