/*
 * Host is a persistable record holding a name, two optional flags and a set of HostAlias objects,
 * managed through DataNucleus's JDO Persistable contract. The public getters and setters go
 * through private static dn accessors. Each accessor either touches the field directly or hands
 * the work to the attached StateManager, which can load a field on demand or record a change. The
 * StateManager addresses fields by number (0 external, 1 hostAliases, 2 id, 3 name, 4 virtual, the
 * dnFieldNames order), so every switch and accessor must keep that numbering. Identity is a single
 * Long key wrapped in a LongId, and the class registers itself with EnhancementHelper when it
 * loads.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A host, as same "external" indicate the host is outside the system
 * and can be used for generating absolute links, the "virtual" indicates
 * if this host is a virtual host
 * 
 * 
 * PRIMARY KEY: java.lang.Long
 * 
 */
public final class Host extends DBObject implements Persistable {

  /**
   * Single-field primary key, field number 2; set from a LongId by dnCopyKeyFieldsFromObjectId or
   * by the StateManager through dnReplaceField.
   */
  private Long id;

  /** The name of the host. */
  private String name;
  
  /**
   * external: if the host should be used to generate absolute links
   */
  private @Nullable Boolean external;

  /**
   * virtual: if the host is a virtual host
   */
  private @Nullable Boolean virtual;

  /**
   * Null until dnReplaceStateManager or dnNewInstance attaches one; while null, accessors read and
   * write fields directly and the state queries report false or null.
   */
  protected transient StateManager dnStateManager;

  /**
   * Zero keeps the external, name and virtual accessors on the plain fields; it becomes 1 on
   * attach and is afterwards set by dnReplaceFlags.
   */
  protected transient byte dnFlags;

  @Override
  public Long getId() {
    // Reads id straight from the field without asking the StateManager to load it.
    return dnGetid(this);
  }

  /**
   * Create a host object, whose properties can then be set using the setXX methods.
   * 
   * @param db the database
   * @return the host object
   * @throws CreateFailedException
   */
  public static Host create(Database db) throws CreateFailedException {
    // The new instance has no StateManager and an empty alias set, so setters store values
    // straight into its fields until it is persisted.
    return new Host();
  }

  @Override
  public Host insert(Database db) throws InsertFailedException {
    // Casts the DBObject returned by super.insert back to Host so callers keep the Host type.
    return (Host) super.insert(db);
  }

  /**
   * @return the name
   */
  public String getName() {
    return dnGetname(this);
  }

  /**
   * Return this host's external, return false if the host is not external
   * @return the external
   */
  public boolean isExternal() {
    // The comparison is by reference against Boolean.TRUE, so a null value, as on a freshly
    // created host, reports false.
    return dnGetexternal(this) == Boolean.TRUE;
  }

  /**
   * Set this host's external
   * @param ext
   */
  public void setExternal(Boolean ext) {
    // Null is accepted here and makes isExternal report false.
    dnSetexternal(this, ext);
  }

  /**
   * Return this host's virtual, return false if this is not a virtual host
   * @return the virtual
   */
  public boolean isVirtual() {
    // Like isExternal, a null virtual value reports false.
    return dnGetvirtual(this) == Boolean.TRUE;
  }

  /**
   * Set this host's virtual.
   * @param virt
   */
  public void setVirtual(Boolean virt) {
    dnSetvirtual(this, virt);
  }

  /**
   * @param newName
   *          the name to set
   */
  public void setName(String newName) {
    // A null name throws NullPointerException from isEmpty before anything is stored; only the
    // empty string is rejected, so " " is accepted.
    if (newName.isEmpty())
      throw new IllegalArgumentException("Host name must not be empty");
    dnSetname(this, newName);
  }

  /* ---------------- HostAliases -------------- */
  /** A list of the host aliases of this host */
  private Collection<HostAlias> hostAliases = new HashSet<HostAlias>();

  /**
   * Returns an iterator over the host alias of this host.
   * 
   * @return an iterator over the host aliases.
   */
  public Iterator<HostAlias> getHostAliases() {
    // Iterates over the copy from getHostAliasesCol, so Iterator.remove does not touch the stored
    // aliases.
    return getHostAliasesCol().iterator();
  }

  /**
   * Returns a copy of the host alias as a collection.
   * 
   * @return a copy of the host aliases as a collection.
   */
  public Collection<HostAlias> getHostAliasesCol() {
    // The copy means changes to the returned list never reach the persisted collection; use
    // addHostAliases or removeHostAliases instead. Throws NullPointerException if the field has
    // been set to null.
    return new ArrayList<HostAlias>(dnGethostAliases(this));
  }

  /**
   * Adds a host alias to this host.
   * 
   * @param newHostAlias
   *          the host alias to add.
   */
  public void addHostAliases(HostAlias newHostAlias) {
    // Adds to the live collection, so the StateManager sees the change; with the initial HashSet,
    // adding an equal alias twice keeps one entry. The alias's own host field is not set here.
    dnGethostAliases(this).add(newHostAlias);
  }

  /**
   * Removes a host alias from this host.
   * 
   * @param oldHostAlias
   *          the host alias to remove.
   */
  public void removeHostAliases(HostAlias oldHostAlias) {
    // Removing an alias that is not in the collection leaves it unchanged.
    dnGethostAliases(this).remove(oldHostAlias);
  }

  // ---------------- Persistentcapable ----------------
  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    // Hands the LongId key to the consumer as field 2, which is id in this class's numbering; a
    // null consumer or a non-LongId id is rejected first.
    if (fc == null)
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof LongId))
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    LongId o = (LongId) oid;
    fc.storeObjectField(2, o.getKey());
  }

  /**
   * Called by dnNewInstance(sm, id) to seed id; anything other than a LongId, null included,
   * throws ClassCastException.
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
    // With single-field identity the id is built from the key by dnNewObjectIdInstance, so copying
    // key fields into an existing id object is refused.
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
    // Each of these identity and state queries delegates to the StateManager and answers null or
    // false when none is attached.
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
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }
  @Override
  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;

  }
  @Override
  public void dnMakeDirty(java.lang.String fieldName) {
    // Without a StateManager there is nothing to notify, so the call does nothing.
    if (dnStateManager != null)
      dnStateManager.makeDirty(this, fieldName);
  }
  @Override
  public java.lang.Object dnNewObjectIdInstance() {
    // Builds a LongId for this class from the current id field.
    return new LongId(getClass(), this.id);
  }
  @Override
  public java.lang.Object dnNewObjectIdInstance(java.lang.Object key) {
    if (key == null)
      throw new IllegalArgumentException("key is null");
    // A String key goes to LongId's String constructor; every other key is cast to Long, so for
    // example an Integer key throws ClassCastException.
    return (key instanceof java.lang.String ? new LongId(getClass(), (java.lang.String) key)
        : new LongId(getClass(), (java.lang.Long) key));
  }
  @Override
  public final void dnProvideFields(int[] fieldNumbers) {
    if (fieldNumbers == null)
      throw new IllegalArgumentException("argment is null");
    // Walks the array from the end, so {0, 3} provides name (3) before external (0).
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnProvideField(fieldNumbers[i]);
  }
  @Override
  public final void dnReplaceFields(int[] fieldNumbers) {
    if (fieldNumbers == null)
      throw new IllegalArgumentException("argument is null");

    int i = 0;
    int c = fieldNumbers.length;
    // Unlike dnProvideFields, replacement runs in array order.
    for (; i < c; ++i)
      dnReplaceField(fieldNumbers[i]);
  }
  @Override
  public final void dnReplaceFlags() {
    // The StateManager decides the new flags; with none attached dnFlags stays as it is.
    if (dnStateManager != null)
      dnFlags = dnStateManager.replacingFlags(this);
  }
  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // On first attach sm is stored directly and dnFlags set to 1 so the accessors start
    // delegating; later, the current StateManager decides the replacement. synchronized keeps two
    // attaches from interleaving.
    if (dnStateManager != null)
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    else {
      dnStateManager = sm;
      dnFlags = (byte) 1;
    }
  }
  @Override
  public boolean dnIsDetached() {
    // Host objects are never reported as detached.
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    // Unlike create, the new Host is bound to sm with flags 1 from the start, so its accessors
    // delegate straight away.
    Host result = new Host();
    result.dnFlags = (byte) 1;
    result.dnStateManager = sm;

    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, java.lang.Object id) {
    Host result = new Host();
    result.dnFlags = (byte) 1;
    result.dnStateManager = sm;
    // Seeds id from the given LongId; a non-LongId throws ClassCastException after the instance is
    // made.
    result.dnCopyKeyFieldsFromObjectId(id);

    return result;
  }

  @Override
  public void dnReplaceField(int fieldNumber) {
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    // Each case asks the StateManager for the value of one numbered field and stores it without
    // notifying anyone.
    switch (fieldNumber) {
    case 0:
      this.external = ((Boolean) dnStateManager.replacingObjectField(this, fieldNumber));
      return;
    case 1:
      // The collection is taken as handed over, replacing the initial HashSet.
      this.hostAliases = ((java.util.Collection) dnStateManager.replacingObjectField(this, fieldNumber));
      return;
    case 2:
      this.id = ((java.lang.Long) dnStateManager.replacingObjectField(this, fieldNumber));
      return;
    case 3:
      this.name = (dnStateManager.replacingStringField(this, fieldNumber));
      return;
    case 4:
      this.virtual = ((Boolean) dnStateManager.replacingObjectField(this, fieldNumber));
      return;
    default:
      // A number outside 0 to 4, such as 5, means the caller's numbering does not match this
      // class.
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }

  }

  @Override
  public void dnProvideField(int fieldNumber) {
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    // Pushes the current field value to the StateManager, using the same numbering as
    // dnReplaceField.
    switch (fieldNumber) {
    case 0:
      dnStateManager.providedObjectField(this, fieldNumber, this.external);
      return;
    case 1:
      dnStateManager.providedObjectField(this, fieldNumber, this.hostAliases);
      return;
    case 2:
      dnStateManager.providedObjectField(this, fieldNumber, this.id);
      return;
    case 3:
      dnStateManager.providedStringField(this, fieldNumber, this.name);
      return;
    case 4:
      dnStateManager.providedObjectField(this, fieldNumber, this.virtual);
      return;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }
  }
  protected final void dnCopyField(Host obj, int fieldNumber) {
    // Copies references only, so after copying field 1 both hosts share one alias collection.
    switch (fieldNumber) {
    case 0:
      this.external = obj.external;
      return;
    case 1:
      this.hostAliases = obj.hostAliases;
      return;
    case 2:
      this.id = obj.id;
      return;
    case 3:
      this.name = obj.name;
      return;
    case 4:
      this.virtual = obj.virtual;
      return;
    default:
      throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(fieldNumber)
          .toString());
    }
  }
  @Override
  public void dnCopyFields(java.lang.Object obj, int[] fieldNumbers) {
    // Copying is allowed only between two Host objects managed by the same StateManager; each
    // failed check throws before any field changes.
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof Host))
      throw new IllegalArgumentException(
          "object is not an object of type com.obvavik.db.model.Host");
    Host other = (Host) obj;
    if (dnStateManager != other.dnStateManager)
      throw new IllegalArgumentException("state managers do not match");
    // Copies in reverse array order, as dnProvideFields does.
    for (int i = fieldNumbers.length - 1; i >= 0; --i)
      dnCopyField(other, fieldNumbers[i]);
  }

  private static final String[] __dnFieldNamesInit() {
    // The array index is the field number used in every switch and accessor, so inserting a name
    // shifts every later number.
    return new String[] { "external", "hostAliases", "id", "name", "virtual" };
  }

  private static final String[] dnFieldNames;

  protected static int __dnGetInheritedFieldCount() {
    // No persistent fields come from a superclass, so numbering starts at 0.
    return 0;
  }
  protected static int dnGetManagedFieldCount() {
    // Five managed fields, matching the length of dnFieldNames.
    return 5;
  }

  private static final int dnInheritedFieldCount;

  static {
    dnFieldNames = __dnFieldNamesInit();
    dnInheritedFieldCount = __dnGetInheritedFieldCount();
    // Runs once at class load; registering constructs a Host during static initialization.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Host"), new Host());
  }
  public static Class<?> ___dn$loadClass(String string) {
    try {
      // A failed lookup is rethrown as NoClassDefFoundError, keeping the original message.
      return Class.forName(string);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private static java.lang.Boolean dnGetexternal(Host objPC) {
    // Delegates only when dnFlags is positive, a StateManager is attached and field 0 is not yet
    // loaded; the StateManager then returns the value to use.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0))
      return ((java.lang.Boolean) objPC.dnStateManager.getObjectField(objPC, 0, objPC.external));
    return objPC.external;
  }

  private static void dnSetexternal(Host objPC, java.lang.Boolean val) {
    // Goes to the StateManager when dnFlags is nonzero and one is attached, passing old and new
    // values; otherwise it writes the field.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null)
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.external, val);
    else
      objPC.external = val;
  }

  private static java.util.Collection dnGethostAliases(Host objPC) {
    // Unlike the flag getters this does not test dnFlags: any attached StateManager with field 1
    // unloaded supplies the collection.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1))
      return ((java.util.Collection) objPC.dnStateManager.getObjectField(objPC, 1,
          objPC.hostAliases));
    return objPC.hostAliases;
  }

  private static void dnSethostAliases(Host objPC, java.util.Collection val) {
    // Writes directly only while no StateManager is attached.
    if (objPC.dnStateManager == null)
      objPC.hostAliases = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.hostAliases, val);
  }

  private static java.lang.Long dnGetid(Host objPC) {
    // id is returned without any load check.
    return objPC.id;
  }

  private static void dnSetid(Host objPC, java.lang.Long val) {
    // With a StateManager attached the change goes through it as field 2.
    if (objPC.dnStateManager == null)
      objPC.id = val;
    else
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.id, val);
  }

  private static java.lang.String dnGetname(Host objPC) {
    // Same delegation rule as dnGetexternal, for the String field number 3.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3))
      return (objPC.dnStateManager.getStringField(objPC, 3, objPC.name));
    return objPC.name;
  }

  private static void dnSetname(Host objPC, java.lang.String val) {
    // Mirrors dnSetexternal, using the String form of setField.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null)
      objPC.dnStateManager.setStringField(objPC, 3, objPC.name, val);
    else
      objPC.name = val;
  }

  private static java.lang.Boolean dnGetvirtual(Host objPC) {
    // Same delegation rule as dnGetexternal, for field number 4.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4))
      return ((java.lang.Boolean) objPC.dnStateManager.getObjectField(objPC, 4, objPC.virtual));
    return objPC.virtual;
  }

  private static void dnSetvirtual(Host objPC, java.lang.Boolean val) {
    // Mirrors dnSetexternal for field number 4.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null)
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.virtual, val);
    else
      objPC.virtual = val;
  }

}
