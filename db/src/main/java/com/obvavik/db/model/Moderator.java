/*
 * A persistable entity with a Long id and two Integer quota values, which DataNucleus manages
 * through the Persistable contract. The public getters and setters call static dn accessors. These
 * send reads and writes through the attached StateManager when one is present, and otherwise touch
 * the fields directly. The StateManager moves field values by index (0 id, 1 quota, 2
 * quotaReceived) using dnProvideField and dnReplaceField. Identity is a single-field LongId built
 * from id, and the class registers itself with EnhancementHelper when it is loaded.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;

public class Moderator extends DBObject implements Persistable
{
  /**
   * Field index 0 in every index switch below; it is the identity key that is wrapped in a LongId.
   */
  private Long id;
  private Integer quota;
  private Integer quotaReceived;
  /**
   * Null while the object is not managed; once it is set, accessors and field transfer go through
   * it.
   */
  protected transient StateManager dnStateManager;
  /**
   * Set to 1 when a state manager is first attached; a nonzero value makes the quota accessors
   * consult the manager.
   */
  protected transient byte dnFlags;
  /**
   * Order must match the field indices used in the switches: id 0, quota 1, quotaReceived 2.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * Zero because no persistent fields are inherited, so this class's indices start at 0.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  static
  {
    // Runs once when the class loads and passes a fresh unmanaged instance along with the class
    // object.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Moderator"), new Moderator());
  }

  /**
   * Returns a plain unmanaged instance with all fields null; no state manager is attached here.
   */
  public static Moderator create(Database db) throws CreateFailedException
  {
    return new Moderator();
  }

  @Override
  public Moderator insert(Database db) throws InsertFailedException
  {
    // Narrows the type returned by DBObject.insert to Moderator.
    return (Moderator)super.insert(db);
  }

  @Override
  public Long getId()
  {
    return dnGetid(this);
  }

  public Integer getQuota()
  {
    return dnGetquota(this);
  }

  public Integer getQuotaReceived()
  {
    return dnGetquotaReceived(this);
  }

  public void setQuota(Integer newQuota)
  {
    dnSetquota(this, newQuota);
  }

  public void setQuotaReceived(Integer newQuotaReceived)
  {
    dnSetquotaReceived(this, newQuotaReceived);
  }

  /**
   * Hands the LongId key to the consumer as field 0; a null or non-LongId oid fails the instanceof
   * check and throws.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer consumer, Object oid)
  {
    if (consumer == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    LongId o = (LongId)oid;
    consumer.storeObjectField(0, o.getKey());
  }

  /**
   * A null oid also fails instanceof and throws, so id is only ever set from a real LongId.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid)
  {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    LongId o = (LongId)oid;
    this.id = ((Long)o.getKey());
  }

  /**
   * With single-field identity the key lives in the LongId itself, so copying fields back into an
   * id object is refused.
   */
  public void dnCopyKeyFieldsToObjectId(Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier supplier, Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public final Object dnGetObjectId()
  {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getObjectId(this);
    }
    return null;
  }

  public final Object dnGetVersion()
  {
    if (this.dnStateManager != null) {
      return this.dnStateManager.getVersion(this);
    }
    return null;
  }

  protected final void dnPreSerialize()
  {
    if (this.dnStateManager != null)
      this.dnStateManager.preSerialize(this);
  }

  public final ExecutionContextReference dnGetExecutionContext()
  {
    return this.dnStateManager != null ? this.dnStateManager.getExecutionContextReference() : null;
  }

  public final StateManager dnGetStateManager() {
    return this.dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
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

  public void dnMakeDirty(String fieldName)
  {
    if (this.dnStateManager != null)
      this.dnStateManager.makeDirty(this, fieldName);
  }

  /**
   * Wraps the current id, which may still be null on an instance that has not been stored.
   */
  public Object dnNewObjectIdInstance()
  {
    return new LongId(getClass(), this.id);
  }

  /**
   * A String key is passed to LongId's String constructor; any other non-null key is cast to Long
   * and throws ClassCastException if it is another type.
   */
  public Object dnNewObjectIdInstance(Object key)
  {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof String))
      return new LongId(getClass(), (Long)key);
    return new LongId(getClass(), (String)key);
  }

  /**
   * Asks the state manager to take each listed field, walking from the last index to the first; an
   * empty array does nothing.
   */
  public final void dnProvideFields(int[] indices)
  {
    if (indices == null)
      throw new IllegalArgumentException("argment is null");
    int i = indices.length - 1;
    if (i >= 0)
      do {
        dnProvideField(indices[i]); --i;
      }

      while (i >= 0);
  }

  /**
   * Unlike dnProvideFields, this walks the indices from first to last.
   */
  public final void dnReplaceFields(int[] indices) {
    if (indices == null)
      throw new IllegalArgumentException("argument is null");
    int i = 0; for (int c = indices.length; i < c; ++i)
      dnReplaceField(indices[i]);
  }

  public final void dnReplaceFlags()
  {
    if (this.dnStateManager != null)
      this.dnFlags = this.dnStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so concurrent attach calls cannot interleave; an already attached manager decides
   * its own replacement, and a first attach also sets dnFlags to 1.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm)
  {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  public boolean dnIsDetached()
  {
    return false;
  }

  /**
   * The new instance is bound to sm with dnFlags 1, but its fields stay null until the manager
   * replaces them.
   */
  public Persistable dnNewInstance(StateManager sm)
  {
    Moderator result = new Moderator();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * Also loads id from obj, which must be a LongId or dnCopyKeyFieldsFromObjectId throws.
   */
  public Persistable dnNewInstance(StateManager sm, Object obj)
  {
    Moderator result = new Moderator();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Pulls one field's value from the manager; for example, index 2 stores the manager's Integer in
   * quotaReceived, and any index outside 0 to 2 throws.
   */
  public void dnReplaceField(int index)
  {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
    case 0:
      this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
      return;
    case 1:
      this.quota = ((Integer)this.dnStateManager.replacingObjectField(this, index));
      return;
    case 2:
      this.quotaReceived = ((Integer)this.dnStateManager.replacingObjectField(this, index));
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  public void dnProvideField(int index)
  {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
    case 0:
      this.dnStateManager.providedObjectField(this, index, this.id);
      return;
    case 1:
      this.dnStateManager.providedObjectField(this, index, this.quota);
      return;
    case 2:
      this.dnStateManager.providedObjectField(this, index, this.quotaReceived);
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Copies raw field values straight from obj without involving any state manager.
   */
  protected final void dnCopyField(Moderator obj, int index)
  {
    switch (index) {
    case 0:
      this.id = obj.id;
      return;
    case 1:
      this.quota = obj.quota;
      return;
    case 2:
      this.quotaReceived = obj.quotaReceived;
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Both objects must share the same state manager; fields are copied from the last listed index
   * to the first.
   */
  public void dnCopyFields(Object obj, int[] indices)
  {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Moderator)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Moderator");
    }
    Moderator other = (Moderator)obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    int i = indices.length - 1;
    if (i >= 0)
      do {
        dnCopyField(other, indices[i]); --i;
      }
      while (i >= 0);
  }

  private static final String[] __dnFieldNamesInit()
  {
    return new String[] { "id", "quota", "quotaReceived" };
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    return 3;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * id reads never go through the state manager, so the identity key is always read straight from
   * the field.
   */
  private static Long dnGetid(Moderator objPC)
  {
    return objPC.id;
  }

  /**
   * Unlike the quota setters, this writes through the manager whenever one is attached, whatever
   * dnFlags holds.
   */
  private static void dnSetid(Moderator objPC, Long val)
  {
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.id, val);
    }
  }

  private static Integer dnGetquota(Moderator objPC)
  {
    // Lazy load: if flags are nonzero, a manager is attached and field 1 is not loaded, the
    // manager supplies the value; otherwise the field is returned as it is.
    if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 1)))
    {
      return (Integer)objPC.dnStateManager.getObjectField(objPC, 1, objPC.quota);
    }
    return objPC.quota;
  }

  private static void dnSetquota(Moderator objPC, Integer val) {
    // A direct write happens when dnFlags is 0 or there is no manager; otherwise the manager gets
    // both the old and the new value so it can track the change.
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
      objPC.quota = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.quota, val);
    }
  }

  private static Integer dnGetquotaReceived(Moderator objPC)
  {
    if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 2)))
    {
      return (Integer)objPC.dnStateManager.getObjectField(objPC, 2, objPC.quotaReceived);
    }
    return objPC.quotaReceived;
  }

  private static void dnSetquotaReceived(Moderator objPC, Integer val) {
    if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
      objPC.quotaReceived = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.quotaReceived, val);
    }
  }
}
