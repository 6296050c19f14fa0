/*
 * Lets DataNucleus persist one group membership of an XLink under a single Long identity, with
 * managed fields numbered by their alphabetical position in dnFieldNames: group 0, id 1 and xlink
 * 2. Callers set the group and the XLink and read back the group and the id. The static accessors
 * behind these calls use the field directly when no state manager is attached and otherwise go
 * through it, without ever looking at dnFlags. DataNucleus moves values by number through
 * dnReplaceField, dnProvideField and dnCopyField, so adding a field means a new name, a higher
 * count and a case in each switch.
 */
package com.obvavik.db.model;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;

/**
 * Links an XLink to a group it belongs to; persisted through DataNucleus with a single Long id as
 * its object identity.
 */
public final class GroupForXLink extends DBObject implements Persistable {

  /**
   * Field number 0.
   */
  private Group group;

  /**
   * Field number 1; it is filled only by DataNucleus through the key-copy methods or
   * dnReplaceField, since no setter exists.
   */
  private Long id;

  /**
   * Field number 2; it can be set but is read only through the state manager's field exchange.
   */
  private XLink xlink;

  @Override
  public Long getId() {
    // Returns the field without asking the state manager, so an unmanaged object reports null
    // until a key is copied in.
    return dnGetid(this);
  }

  public Group getGroup() {
    // Once a manager is attached, an unloaded group is fetched through it whatever dnFlags holds.
    return dnGetgroup(this);
  }

  public void setXLink(XLink value) {
    // With a manager attached, the change goes through setObjectField, which receives the old and
    // the new value.
    dnSetxlink(this, value);
  }

  public void setGroup(Group value) {
    dnSetgroup(this, value);
  }

  /* The code below is the JDO enhancement code required by DataNucleus to persist this object;
   * field numbers are the positions in dnFieldNames (alphabetical order). */

  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    // Stores the LongId key as field number 1; null or any other identity class throws
    // ClassCastException.
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    fc.storeObjectField(1, ((LongId)oid).getKey());
  }

  /**
   * Copies the key straight into id; dnNewInstance(sm, oid) uses this overload.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    this.id = ((LongId)oid).getKey();
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // A LongId carries its key directly, so copying fields into an identity is refused in both
    // overloads.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public final Object dnGetObjectId() {
    // Each of these identity and state queries gives null or false while no manager is attached.
    return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
  }

  @Override
  public final Object dnGetVersion() {
    return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    // No-op for an unmanaged object.
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }

  @Override
  public final ExecutionContextReference dnGetExecutionContext() {
    return this.dnStateManager != null ? this.dnStateManager.getExecutionContextReference() : null;
  }

  @Override
  public final StateManager dnGetStateManager() {
    return this.dnStateManager;
  }

  @Override
  public final Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
  }

  @Override
  public final boolean dnIsDeleted() {
    return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
  }

  @Override
  public final boolean dnIsDirty() {
    return this.dnStateManager != null ? this.dnStateManager.isDirty(this) : false;
  }

  @Override
  public final boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
  }

  @Override
  public final boolean dnIsPersistent() {
    return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
  }

  @Override
  public final boolean dnIsTransactional() {
    return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
  }

  @Override
  public void dnMakeDirty(String fieldName) {
    // Marking dirty only has an effect once a manager is attached.
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  @Override
  public Object dnNewObjectIdInstance() {
    // The identity is built from the id field as it stands, together with the runtime class.
    return new LongId(this.getClass(), this.id);
  }

  @Override
  public Object dnNewObjectIdInstance(Object key) {
    // A null key is refused, a String key goes to LongId's String constructor, and anything else
    // must be a Long or the cast throws ClassCastException.
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    return key instanceof String ? new LongId(this.getClass(), (String)key) : new LongId(this.getClass(), (Long)key);
  }

  @Override
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Walks the indices from last to first; for {0, 2} it provides xlink and then group.
    for (int i = indices.length - 1; i >= 0; i--) dnProvideField(indices[i]);
  }

  @Override
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Walks the indices from first to last.
    for (int i = 0; i < indices.length; i++) dnReplaceField(indices[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      // Only changes dnFlags when a manager is attached; none of this class's accessors reads the
      // value.
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // Synchronized on the object. An attached manager chooses its successor through
    // replacingStateManager, while a first attachment takes sm and sets dnFlags to 1.
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    // This class never reports itself as detached.
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    // Attaches sm directly with dnFlags 1, without going through dnReplaceStateManager.
    GroupForXLink result = new GroupForXLink();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object oid) {
    GroupForXLink result = new GroupForXLink();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    // Sets the id from the identity; a non-LongId oid throws ClassCastException.
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    // Pulls one field from the attached manager. Index 1 becomes the id and indices outside 0 to 2
    // throw IllegalArgumentException.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.group = (Group)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.id = (Long)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 2:
        this.xlink = (XLink)this.dnStateManager.replacingObjectField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnProvideField(int index) {
    // Gives the manager the raw field values, so no lazy fetch happens here.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.group);
        break;
      case 1:
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 2:
        this.dnStateManager.providedObjectField(this, index, this.xlink);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Copies plain references, so both objects point at the same Group and XLink afterwards.
   */
  protected final void dnCopyField(GroupForXLink obj, int index) {
    switch (index) {
      case 0:
        this.group = obj.group;
        break;
      case 1:
        this.id = obj.id;
        break;
      case 2:
        this.xlink = obj.xlink;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnCopyFields(Object obj, int[] indices) {
    // Both objects must be GroupForXLink under the same manager before any field is copied, and
    // copying runs from the last index down.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof GroupForXLink)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.GroupForXLink");
    }
    GroupForXLink other = (GroupForXLink)obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = indices.length - 1; i >= 0; i--) dnCopyField(other, indices[i]);
  }

  static {
    // Runs at class initialization, before the static fields declared below it are assigned.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.GroupForXLink"), new GroupForXLink());
  }

  /**
   * Transient, so Java serialization omits it.
   */
  protected transient StateManager dnStateManager;

  /**
   * Defaults to 0 in a constructed object and becomes 1 when a manager first attaches.
   */
  protected transient byte dnFlags;

  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static final String[] __dnFieldNamesInit() {
    // These positions are the field numbers used in every switch above.
    return new String[]{"group", "id", "xlink"};
  }

  protected static int __dnGetInheritedFieldCount() {
    // No managed fields come from DBObject, so numbering starts at 0.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Must match the three names in dnFieldNames.
    return 3;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class becomes an unchecked NoClassDefFoundError carrying the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Group dnGetgroup(GroupForXLink objPC) {
    // Defers whenever a manager is attached and field 0 is not loaded; otherwise the field is
    // returned.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (Group)objPC.dnStateManager.getObjectField(objPC, 0, objPC.group);
    }
    return objPC.group;
  }

  private static Long dnGetid(GroupForXLink objPC) {
    // The key is read without any manager check.
    return objPC.id;
  }

  private static void dnSetxlink(GroupForXLink objPC, XLink val) {
    // An unmanaged object takes the value directly, while a managed one hands the old and new
    // XLink to setObjectField for field 2.
    if (objPC.dnStateManager == null) {
      objPC.xlink = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.xlink, val);
    }
  }

  private static void dnSetgroup(GroupForXLink objPC, Group val) {
    // The same write rule as setXLink, for field 0.
    if (objPC.dnStateManager == null) {
      objPC.group = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.group, val);
    }
  }
}
