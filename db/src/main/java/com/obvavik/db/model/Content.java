/*
 * Content is a persistable record with a Long id, a type string, text data, a byte array and a
 * reference to an XLink. Public getters and setters go through private static accessors. When a
 * state manager is attached and dnFlags is non-zero, those accessors hand reads and writes to the
 * state manager; otherwise they read and write the fields directly. The state manager loads and
 * saves the object by field number, using dnReplaceField and dnProvideField. dnReplaceStateManager
 * or dnNewInstance must attach a manager before any of the field-number methods will run.
 */
package com.obvavik.db.model;

import com.obvavik.db.Database;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

public class Content extends DBObject implements Persistable {

  private Long id;

  private @Nullable String type;

  private @Nullable String data;

  private @Nullable byte[] binaryData;

  private @Nullable XLink xlink;

  /**
   * Returns an instance with no state manager and dnFlags at 0, so the setters write straight into
   * the fields until persistence attaches a manager.
   */
  public static Content create(final Database db) {
    return new Content();
  }
  
  @Override
  public final Long getId() {
    // The id is never loaded lazily. dnGetid returns whatever dnReplaceField, dnCopyField or the
    // object-id copy last stored.
    return dnGetid(this);
  }

  public final @Nullable String getType() {
    return dnGettype(this);
  }
  
  public final @Nullable String getData() {
    return dnGetdata(this);
  }
  
  public final byte @Nullable [] getBinaryData() {
    return dnGetbinaryData(this);
  }
  
  public final void setBinaryData(final byte[] newBinaryData) {
    dnSetbinaryData(this, newBinaryData);
  }

  public final void setType(final String newType) {
    // The stored value is what Helper.ensureNotEmpty returns for newType, not newType itself;
    // setData follows the same path.
    dnSettype(this, Helper.ensureNotEmpty(newType));
  }

  public final void setData(final String newData) {
    dnSetdata(this, Helper.ensureNotEmpty(newData));
  }

  public final @Nullable XLink getXLink() {
    return dnGetxlink(this);
  }
  
  public void setXLink(final XLink newXLink) {
    dnSetxlink(this, newXLink);
  }

  /* The code below is the JDO enhancement code required by DataNucleus to persist this object;
   * field numbers are the positions in dnFieldNames (alphabetical order). */

  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    // Field number 2 is id, the same index that dnReplaceField and dnProvideField use for it.
    fc.storeObjectField(2, ((LongId)oid).getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    // Writes id directly without going through the state manager; dnNewInstance(sm, oid) relies on
    // this to seed the key of a new instance.
    this.id = ((LongId)oid).getKey();
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // Under single-field identity the key flows only from the LongId into the object, so both
    // overloads that copy the other way throw unconditionally.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public final Object dnGetObjectId() {
    // An object with no state manager has no identity yet and gets null; the other status queries
    // below answer null or false in the same case.
    return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
  }

  @Override
  public final Object dnGetVersion() {
    return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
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
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  @Override
  public Object dnNewObjectIdInstance() {
    return new LongId(this.getClass(), this.id);
  }

  @Override
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    // A String key goes to the LongId String constructor; any other key is cast to Long, so a key
    // of some other type throws ClassCastException.
    return key instanceof String ? new LongId(this.getClass(), (String)key) : new LongId(this.getClass(), (Long)key);
  }

  @Override
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Fields are provided from the last index to the first, while dnReplaceFields below applies
    // them from first to last.
    for (int i = indices.length - 1; i >= 0; i--) dnProvideField(indices[i]);
  }

  @Override
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    for (int i = 0; i < indices.length; i++) dnReplaceField(indices[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      // On the first attach dnFlags becomes 1. Being above 0, it makes getters check isLoaded, and
      // being non-zero, it makes setters go through the manager.
      this.dnFlags = 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    Content result = new Content();
    // A fresh instance created for a state manager starts managed, with the same flag value that
    // dnReplaceStateManager sets on the first attach.
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object oid) {
    Content result = new Content();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        // The state manager returns plain Objects for non-String fields, so binaryData, id and
        // xlink are cast here; a value of the wrong type throws ClassCastException.
        this.binaryData = (byte[])this.dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.data = this.dnStateManager.replacingStringField(this, index);
        break;
      case 2:
        this.id = (Long)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 3:
        this.type = this.dnStateManager.replacingStringField(this, index);
        break;
      case 4:
        this.xlink = (XLink)this.dnStateManager.replacingObjectField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.binaryData);
        break;
      case 1:
        this.dnStateManager.providedStringField(this, index, this.data);
        break;
      case 2:
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 3:
        this.dnStateManager.providedStringField(this, index, this.type);
        break;
      case 4:
        this.dnStateManager.providedObjectField(this, index, this.xlink);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Copies raw field values without going through the state manager, so no dirty marking happens
   * here.
   */
  protected final void dnCopyField(Content obj, int index) {
    switch (index) {
      case 0:
        this.binaryData = obj.binaryData;
        break;
      case 1:
        this.data = obj.data;
        break;
      case 2:
        this.id = obj.id;
        break;
      case 3:
        this.type = obj.type;
        break;
      case 4:
        this.xlink = obj.xlink;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnCopyFields(Object obj, int[] indices) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Content)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Content");
    }
    Content other = (Content)obj;
    // Copying is allowed only between two instances that share one state manager. A detached
    // source has a null manager and fails this check, since this object's manager was already
    // required to be non-null.
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = indices.length - 1; i >= 0; i--) dnCopyField(other, indices[i]);
  }

  static {
    // Registers a prototype instance when the class loads; ___dn$loadClass turns a
    // ClassNotFoundException into NoClassDefFoundError, so a lookup failure stops class
    // initialization.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Content"), new Content());
  }

  protected transient StateManager dnStateManager;

  protected transient byte dnFlags;

  /**
   * The order of this array fixes the field numbers used by every switch below, so adding or
   * reordering a field means updating all of them together.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static final String[] __dnFieldNamesInit() {
    return new String[]{"binaryData", "data", "id", "type", "xlink"};
  }

  protected static int __dnGetInheritedFieldCount() {
    // No persistent fields are inherited from DBObject, so this class's field numbers start at 0.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Must equal the length of dnFieldNames, which is five.
    return 5;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static byte[] dnGetbinaryData(Content objPC) {
    // Read path: the state manager is asked only when the object is managed and field 0 is not yet
    // loaded, and it receives the current value as a fallback. Once the field is loaded, or with
    // no manager, the raw field is returned.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (byte[])objPC.dnStateManager.getObjectField(objPC, 0, objPC.binaryData);
    }
    return objPC.binaryData;
  }

  private static void dnSetbinaryData(Content objPC, byte[] val) {
    // Write path: the value is assigned directly when unmanaged. Otherwise the state manager
    // receives both the old and new values and performs the assignment itself, which lets it track
    // the change.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.binaryData = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.binaryData, val);
    }
  }

  private static String dnGetdata(Content objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return objPC.dnStateManager.getStringField(objPC, 1, objPC.data);
    }
    return objPC.data;
  }

  private static void dnSetdata(Content objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.data = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 1, objPC.data, val);
    }
  }

  private static Long dnGetid(Content objPC) {
    return objPC.id;
  }

  private static String dnGettype(Content objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return objPC.dnStateManager.getStringField(objPC, 3, objPC.type);
    }
    return objPC.type;
  }

  private static void dnSettype(Content objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.type = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.type, val);
    }
  }

  private static XLink dnGetxlink(Content objPC) {
    // For example, reading xlink (field 4) before it is fetched makes getObjectField load it;
    // later reads return the field directly.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return (XLink)objPC.dnStateManager.getObjectField(objPC, 4, objPC.xlink);
    }
    return objPC.xlink;
  }

  private static void dnSetxlink(Content objPC, XLink val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.xlink = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.xlink, val);
    }
  }
}
