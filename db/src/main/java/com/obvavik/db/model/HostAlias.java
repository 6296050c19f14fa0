/*
 * HostAlias is a persistable alias name tied to one Host, following the same JDO Persistable
 * contract as Host. Public accessors go through private static dn accessors that read or write
 * fields directly, or through the StateManager once one is attached. The field numbers are 0 host,
 * 1 id and 2 name, in dnFieldNames order, and every switch and accessor must agree on them.
 * Identity is a single Long key held in a LongId, and the class registers itself with
 * EnhancementHelper when it loads.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;

/**
 * Host alias, see {@link com.obvavik.db.model.Host}
 */
public final class HostAlias extends DBObject implements Persistable {

  /**
   * Single-field primary key, field number 1 here, filled from a LongId or by the StateManager.
   */
  private Long id;

  /** The name of the host alias. */
  private String name;

  /** The host this alias belongs to. */
  private Host host;

  /**
   * Null until attached; while null, accessors use the fields directly and state queries report
   * false or null.
   */
  protected transient StateManager dnStateManager;

  /**
   * Zero keeps the name accessors on the plain field; becomes 1 on attach and is later set by
   * dnReplaceFlags. The host accessors do not consult it.
   */
  protected transient byte dnFlags;

  public static HostAlias create(Database db) throws CreateFailedException {
    // The new alias has no StateManager, no host and no name until the setters are called.
    return new HostAlias();
  }

  @Override
  public Long getId() {
    // Returns the field without any load check.
    return dnGetid(this);
  }

  /**
   * Return the name of the host alias.
   * 
   * @return the name
   */
  public String getName() {
    return dnGetname(this);
  }

  /**
   * Set the name of the host alias.
   * 
   * @param newName
   */
  public void setName(String newName) {
    // Null throws NullPointerException from isEmpty; only the empty string is rejected.
    if (newName.isEmpty())
      throw new IllegalArgumentException("Host alias name must not be empty");
    dnSetname(this, newName);
  }

  /**
   * Return the host which have this host alias
   * 
   * @return the host
   */
  public Host getHost() {
    // With a StateManager attached and field 0 unloaded, the Host is fetched through the
    // StateManager.
    return dnGethost(this);
  }

  public void setHost(Host newHost) {
    // Sets only this side of the link; the Host's alias collection is changed separately with
    // addHostAliases.
    dnSethost(this, newHost);
  }

  // ---------------- Persistentcapable ----------------
  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    // Stores the LongId key into the consumer as field 1, which is id in this class.
    if (fc == null)
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof LongId))
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    LongId o = (LongId) oid;
    fc.storeObjectField(1, o.getKey());
  }

  /**
   * Seeds id during dnNewInstance(sm, id); anything but a LongId, null included, throws
   * ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(java.lang.Object objectId) {
    if (objectId instanceof LongId) {
      LongId o = (LongId) objectId;
      this.id = ((java.lang.Long) o.getKey());
    } else
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
  }
  @Override
  public void dnCopyKeyFieldsToObjectId(java.lang.Object objectId) {
    // Key copying into an existing id is refused because the id is built from the key by
    // dnNewObjectIdInstance.
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, java.lang.Object objectId) {
    throw new JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  @Override
  public final java.lang.Object dnGetObjectId() {
    // These state and identity queries delegate to the StateManager and answer null or false when
    // none is attached.
    return (dnStateManager != null ? dnStateManager.getObjectId(this) : null);

  }

  @Override
  public final java.lang.Object dnGetVersion() {
    return (dnStateManager != null ? dnStateManager.getVersion(this) : null);

  }

  protected final void dnPreSerialize() {
    if (dnStateManager != null)
      dnStateManager.preSerialize(this);
  }

  @Override
  public final ExecutionContextReference dnGetExecutionContext() {
    return (dnStateManager != null ? dnStateManager.getExecutionContextReference() : null);
  }

  @Override
  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  @Override
  public final java.lang.Object dnGetTransactionalObjectId() {
    return (dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null);
  }

  @Override
  public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  @Override
  public final boolean dnIsDirty() {
    return (dnStateManager != null ? dnStateManager.isDirty(this) : false);
  }

  @Override
  public final boolean dnIsNew() {
    return (dnStateManager != null ? dnStateManager.isNew(this) : false);
  }

  @Override
  public final boolean dnIsPersistent() {
    return (dnStateManager != null ? dnStateManager.isPersistent(this) : false);
  }

  @Override
  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;

  }

  @Override
  public void dnMakeDirty(java.lang.String fieldName) {
    // Does nothing while no StateManager is attached.
    if (dnStateManager != null)
      dnStateManager.makeDirty(this, fieldName);

  }

  @Override
  public java.lang.Object dnNewObjectIdInstance() {
    return new LongId(getClass(), this.id);
  }

  @Override
  public java.lang.Object dnNewObjectIdInstance(java.lang.Object key) {
    if (key == null)
      throw new IllegalArgumentException("key is null");
    // A String key uses LongId's String constructor; any other key is cast to Long, so an Integer
    // key throws ClassCastException.
    return (key instanceof java.lang.String ? new LongId(getClass(), (java.lang.String) key)
        : new LongId(getClass(), (java.lang.Long) key));
  }

  @Override
  public final void dnProvideFields(int[] fieldNumbers) {
    if (fieldNumbers == null)
      throw new IllegalArgumentException("argment is null");
    // Provides fields in reverse array order, so {0, 2} provides name before host.
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnProvideField(fieldNumbers[i]);
  }

  @Override
  public final void dnReplaceFields(int[] fieldNumbers) {
    if (fieldNumbers == null)
      throw new IllegalArgumentException("argument is null");

    int i = 0;
    int c = fieldNumbers.length;
    // Replacement runs in array order.
    for (; i < c; ++i)
      dnReplaceField(fieldNumbers[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (dnStateManager != null)
      dnFlags = dnStateManager.replacingFlags(this);
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // First attach stores sm and sets dnFlags to 1; afterwards the current StateManager chooses
    // its replacement.
    if (dnStateManager != null)
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    else {
      dnStateManager = sm;
      dnFlags = (byte) 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    // HostAlias objects are never reported as detached.
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    // Bound to sm with flags 1 from the start, unlike create.
    HostAlias result = new HostAlias();
    result.dnFlags = (byte) 1;
    result.dnStateManager = sm;

    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, java.lang.Object id) {
    HostAlias result = new HostAlias();
    result.dnFlags = (byte) 1;
    result.dnStateManager = sm;
    // Seeds id from the given LongId after binding the StateManager.
    result.dnCopyKeyFieldsFromObjectId(id);

    return result;
  }

  @Override
  public void dnReplaceField(int fieldNumber) {
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    // Each case asks the StateManager for one numbered field; case 1 is id here, where Host uses
    // 2.
    switch (fieldNumber) {
    case 0:
      this.host = ((Host) dnStateManager.replacingObjectField(this, fieldNumber));
      return;

    case 1:
      this.id = ((java.lang.Long) dnStateManager.replacingObjectField(this, fieldNumber));
      return;
    case 2:
      this.name = (dnStateManager.replacingStringField(this, fieldNumber));
      return;
    default:
      // Any number outside 0 to 2 is rejected.
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }

  }

  @Override
  public void dnProvideField(int fieldNumber) {
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    // Pushes current values to the StateManager under the same numbering.
    switch (fieldNumber) {
    case 0:
      dnStateManager.providedObjectField(this, fieldNumber, this.host);
      return;
    case 1:
      dnStateManager.providedObjectField(this, fieldNumber, this.id);
      return;

    case 2:
      dnStateManager.providedStringField(this, fieldNumber, this.name);
      return;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }
  }
  protected final void dnCopyField(HostAlias obj, int fieldNumber) {
    // Copies references, so both aliases point at the same Host after field 0 is copied.
    switch (fieldNumber) {
    case 0:
      this.host = obj.host;
      return;
    case 1:
      this.id = obj.id;
      return;
    case 2:
      this.name = obj.name;
      return;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }
  }

  public void dnCopyFields(java.lang.Object obj, int[] fieldNumbers) {
    // Copying needs a non-null field array and another HostAlias under the same StateManager.
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof HostAlias))
      throw new IllegalArgumentException(
          "object is not an object of type com.obvavik.db.model.HostAlias");
    HostAlias other = (HostAlias) obj;
    if (dnStateManager != other.dnStateManager)
      throw new IllegalArgumentException("state managers do not match");
    // Copies in reverse array order.
    for (int i = fieldNumbers.length - 1; i >= 0; --i) {
      dnCopyField(other, fieldNumbers[i]);
    }
  }

  private static final String[] __dnFieldNamesInit() {
    // Index in this array is the field number; adding a name shifts later numbers.
    return new String[] { "host", "id", "name" };
  }

  private static final String[] dnFieldNames;

  protected static int __dnGetInheritedFieldCount() {
    // No inherited persistent fields, so numbering starts at 0.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Three managed fields, matching dnFieldNames.
    return 3;
  }

  private static final int dnInheritedFieldCount;

  static {
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    // Registers a template instance once, when the class loads.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.HostAlias"), new HostAlias());

  }

  public static Class<?> ___dn$loadClass(String string) {
    try {
      // A missing class becomes NoClassDefFoundError with the original message.
      return Class.forName(string);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private static com.obvavik.db.model.Host dnGethost(HostAlias objPC) {
    // Delegates whenever a StateManager is attached and field 0 is unloaded, without checking
    // dnFlags.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0))
      return ((com.obvavik.db.model.Host) objPC.dnStateManager.getObjectField(objPC, 0, objPC.host));
    return objPC.host;
  }

  private static void dnSethost(HostAlias objPC, com.obvavik.db.model.Host val) {
    // Writes directly only while no StateManager is attached; otherwise the StateManager receives
    // old and new Host.
    if (objPC.dnStateManager == null)
      objPC.host = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.host, val);
  }

  private static java.lang.Long dnGetid(HostAlias objPC) {
    // Returned without a load check.
    return objPC.id;
  }

  private static void dnSetid(HostAlias objPC, java.lang.Long val) {
    // Routes through the StateManager as field 1 when one is attached.
    if (objPC.dnStateManager == null)
      objPC.id = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.id, val);
  }

  private static java.lang.String dnGetname(HostAlias objPC) {
    // Delegates only with positive dnFlags, an attached StateManager and field 2 unloaded.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2))
      return (objPC.dnStateManager.getStringField(objPC, 2, objPC.name));
    return objPC.name;
  }

  private static void dnSetname(HostAlias objPC, java.lang.String val) {
    // Routes through the StateManager when dnFlags is nonzero and one is attached; otherwise
    // writes the field.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null)
      objPC.dnStateManager.setStringField(objPC, 2, objPC.name, val);
    else
      objPC.name = val;
  }

}
