/*
 * Holds a group-details record of fifteen optional string fields, a Long id and a collection of
 * MemberForGroup links, persisted through DataNucleus. Public getters and setters never touch the
 * fields directly: each goes through a private static dnGet/dnSet helper. That helper consults the
 * attached StateManager, which may load a value lazily or record a change, and falls back to the
 * raw field when no state manager is attached. The state manager in turn reads and writes fields
 * by managed number through dnProvideField and dnReplaceField, whose numbering follows
 * dnFieldNames. getField and setField add index-based access over the same accessors.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Data model object for groups
 */
public class MemberGroupDetails extends DBObject implements Persistable {

  /**
   * Primary key, managed field 16, wrapped in a LongId as the single-field object identity. It is
   * filled by the state manager or from an object id; no public setter writes it.
   */
  private Long id;

  /** the member-for-group links of these details */
  private Collection<MemberForGroup> MemberForGroups;

  /**
   * field1 through field15 are all nullable strings. Their managed numbers follow the name order
   * in dnFieldNames rather than the digit: field1 is 1, field10 to field15 are 2 to 7, and field2
   * to field9 are 8 to 15.
   */
  @Nullable
  private String field1;

  @Nullable
  private String field2;

  @Nullable
  private String field3;

  @Nullable
  private String field4;

  @Nullable
  private String field5;

  @Nullable
  private String field6;

  @Nullable
  private String field7;

  @Nullable
  private String field8;

  @Nullable
  private String field9;

  @Nullable
  private String field10;

  @Nullable
  private String field11;

  @Nullable
  private String field12;

  @Nullable
  private String field13;

  @Nullable
  private String field14;

  @Nullable
  private String field15;

  /**
   * Reads through dnGetid, which returns the raw field without asking the state manager. The value
   * is whatever was last copied in from an object id or replaced by the state manager.
   */
  @Override
  public Long getId() {
    return dnGetid(this);
  }

  /**
   * Builds a fresh instance with no state manager and dnFlags at 0, so until it is attached every
   * accessor reads and writes its fields directly.
   */
  public static MemberGroupDetails create(Database db) throws CreateFailedException {
    return new MemberGroupDetails();
  }

  /**
   * Delegates to DBObject.insert and narrows the result to this type, so callers get a
   * MemberGroupDetails without casting.
   */
  @Override
  public MemberGroupDetails insert(Database db)
      throws InsertFailedException {
    return (MemberGroupDetails) super.insert(db);
  }

  /**
   * Like every fieldN getter, reads through its dnGetfieldN helper. That helper asks the state
   * manager for the value only while the field is not yet loaded; otherwise, or when unattached,
   * it returns the stored string.
   */
  @Nullable
  public String getField1() {
    return dnGetfield1(this);
  }

  @Nullable
  public String getField2() {
    return dnGetfield2(this);
  }

  @Nullable
  public String getField3() {
    return dnGetfield3(this);
  }

  @Nullable
  public String getField4() {
    return dnGetfield4(this);
  }

  @Nullable
  public String getField5() {
    return dnGetfield5(this);
  }

  @Nullable
  public String getField6() {
    return dnGetfield6(this);
  }

  @Nullable
  public String getField7() {
    return dnGetfield7(this);
  }

  @Nullable
  public String getField8() {
    return dnGetfield8(this);
  }

  @Nullable
  public String getField9() {
    return dnGetfield9(this);
  }

  @Nullable
  public String getField10() {
    return dnGetfield10(this);
  }

  @Nullable
  public String getField11() {
    return dnGetfield11(this);
  }

  @Nullable
  public String getField12() {
    return dnGetfield12(this);
  }

  @Nullable
  public String getField13() {
    return dnGetfield13(this);
  }

  @Nullable
  public String getField14() {
    return dnGetfield14(this);
  }

  @Nullable
  public String getField15() {
    return dnGetfield15(this);
  }

  /**
   * Like every fieldN setter, passes the argument through Helper.ensureNotEmpty and hands the
   * result to dnSetfieldN. That helper lets an attached state manager perform and record the write
   * instead of assigning the field itself.
   */
  public void setField1(@Nullable String names) {
    dnSetfield1(this, Helper.ensureNotEmpty(names));
  }

  public void setField2(@Nullable String names) {
    dnSetfield2(this, Helper.ensureNotEmpty(names));
  }

  public void setField3(@Nullable String names) {
    dnSetfield3(this, Helper.ensureNotEmpty(names));
  }

  public void setField4(@Nullable String names) {
    dnSetfield4(this, Helper.ensureNotEmpty(names));
  }

  public void setField5(@Nullable String names) {
    dnSetfield5(this, Helper.ensureNotEmpty(names));
  }

  public void setField6(@Nullable String names) {
    dnSetfield6(this, Helper.ensureNotEmpty(names));
  }

  public void setField7(@Nullable String names) {
    dnSetfield7(this, Helper.ensureNotEmpty(names));
  }

  public void setField8(@Nullable String names) {
    dnSetfield8(this, Helper.ensureNotEmpty(names));
  }

  public void setField9(@Nullable String names) {
    dnSetfield9(this, Helper.ensureNotEmpty(names));
  }

  public void setField10(@Nullable String names) {
    dnSetfield10(this, Helper.ensureNotEmpty(names));
  }

  public void setField11(@Nullable String names) {
    dnSetfield11(this, Helper.ensureNotEmpty(names));
  }

  public void setField12(@Nullable String names) {
    dnSetfield12(this, Helper.ensureNotEmpty(names));
  }

  public void setField13(@Nullable String names) {
    dnSetfield13(this, Helper.ensureNotEmpty(names));
  }

  public void setField14(@Nullable String names) {
    dnSetfield14(this, Helper.ensureNotEmpty(names));
  }

  public void setField15(@Nullable String names) {
    dnSetfield15(this, Helper.ensureNotEmpty(names));
  }

  /**
   * Iterates over a snapshot copy, so calling remove on this iterator leaves the stored links
   * unchanged.
   */
  public Iterator<MemberForGroup> getMemberForGroups() {
    return this.getMemberForGroupsCol().iterator();
  }

  /**
   * Copies the current collection into a new ArrayList, so changes to the returned list do not
   * reach the stored links, though the MemberForGroup elements are the same objects. ArrayList's
   * copy constructor throws NullPointerException if the collection read here is null.
   */
  public Collection<MemberForGroup> getMemberForGroupsCol() {
    return new ArrayList<>(dnGetMemberForGroups(this));
  }

  /**
   * Unlike getMemberForGroupsCol, this mutates the stored collection itself, so the new link lands
   * in the collection the state manager supplied. A null collection here ends in
   * NullPointerException.
   */
  public void addMemberForGroups(MemberForGroup newMemberForGroups) {
    dnGetMemberForGroups(this).add(newMemberForGroups);
  }

  /**
   * Removes one element equal to the argument from the stored collection; if no such element is
   * present, nothing changes.
   */
  public void removeMemberForGroups(MemberForGroup oldMemberForGroups) {
    dnGetMemberForGroups(this).remove(oldMemberForGroups);
  }

  /**
   * Returns the value for the specified field.
   *
   * @param index the index of the field - between 1 and 15.
   * @return the value of the field
   * @throws IndexOutOfBoundsException if <code>index</code> is less than 1 or greater than 15.
   */
  public final @Nullable String getField(int index) {
    // The range check runs before the switch, so 0, negatives and values from 16 upward raise
    // IndexOutOfBoundsException rather than returning null.
    if (index < 1 || index > 15)
      throw new IndexOutOfBoundsException("Field does not exist: "+index);
    // Maps the public index to the getter with the same digit, not to the managed number. For
    // example, getField(2) calls getField2, which reads managed field 8 via dnGetfield2.
    switch(index) {
      case 1:
        return this.getField1();
      case 2:
        return this.getField2();
      case 3:
        return this.getField3();
      case 4:
        return this.getField4();
      case 5:
        return this.getField5();
      case 6:
        return this.getField6();
      case 7:
        return this.getField7();
      case 8:
        return this.getField8();
      case 9:
        return this.getField9();
      case 10:
        return this.getField10();
      case 11:
        return this.getField11();
      case 12:
        return this.getField12();
      case 13:
        return this.getField13();
      case 14:
        return this.getField14();
      case 15:
        return this.getField15();
      default:
        break;
    }
    return null;
  }

  /**
   * Set the value for the specific field
   * @param index the index of the field - between 1 and 15.
   * @param field the value of the field
   * @throws IndexOutOfBoundsException if <code>index</code> is less than 1 or greater than 15.
   */
  public final void setField(int index, @Nullable String field) {
    // Same range check as getField: an out-of-range index throws before any field is touched.
    if (index < 1 || index > 15)
      throw new IndexOutOfBoundsException("Field does not exist: "+index);
    // Each case goes through the public setter, so values set by index also pass through
    // Helper.ensureNotEmpty and state-manager tracking. For example, setField(10, s) ends up
    // writing managed field 2.
    switch (index) {
      case 1:
       this.setField1(field);
       break;
      case 2:
        this.setField2(field);
        break;
      case 3:
        this.setField3(field);
        break;
      case 4:
        this.setField4(field);
        break;
      case 5:
        this.setField5(field);
        break;
      case 6:
        this.setField6(field);
        break;
      case 7:
        this.setField7(field);
        break;
      case 8:
        this.setField8(field);
        break;
      case 9:
        this.setField9(field);
        break;
      case 10:
        this.setField10(field);
        break;
      case 11:
        this.setField11(field);
        break;
      case 12:
        this.setField12(field);
        break;
      case 13:
        this.setField13(field);
        break;
      case 14:
        this.setField14(field);
        break;
      case 15:
        this.setField15(field);
        break;
    }
  }
  
  
  /**
   * Hands the key of a LongId object id to the consumer as managed field 16, the id slot. A null
   * consumer or any other id type is rejected before anything is stored.
   */
  @Override
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fieldConsumer, Object oid) {
      if (fieldConsumer == null) {
          throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
      }
      if (!(oid instanceof org.datanucleus.identity.LongId)) {
          throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
      }
      org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
      fieldConsumer.storeObjectField(16, o.getKey());
  }

  /**
   * Writes the LongId key straight into id, bypassing the state manager; dnNewInstance(sm, obj)
   * relies on this. A null oid fails the instanceof test and throws ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
      if (!(oid instanceof org.datanucleus.identity.LongId)) {
          throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
      }
      org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
      this.id = o.getKey();
  }

  /**
   * Identity is a single LongId that already carries the key, so there are no key fields to copy
   * into an existing id. New ids come from dnNewObjectIdInstance.
   */
  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
      throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Same rule as the single-argument form: it always throws.
   */
  @Override
  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fieldSupplier, Object oid) {
      throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * @return object id
   */
  public final Object dnGetObjectId() {
      // An unattached instance has no object id, so this yields null.
      Object result = null;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.getObjectId(this);
      }
      return result;
  }

  /**
   * @return version
   */
  public final Object dnGetVersion() {
      // Only the state manager knows the version, so this is null when unattached.
      Object result = null;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.getVersion(this);
      }
      return result;
  }

  /**
   * Pre serialize
   */
  protected final void dnPreSerialize() {
      // Forwards to the state manager before serialization and does nothing when unattached.
      if (this.dnStateManager != null) {
          this.dnStateManager.preSerialize(this);
      }
  }

  /**
   * @return context
   */
  public final org.datanucleus.enhancement.ExecutionContextReference dnGetExecutionContext() {
      // Null when unattached; otherwise the state manager's reference to its execution context.
      org.datanucleus.enhancement.ExecutionContextReference result = null;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.getExecutionContextReference();
      }
      return result;
  }

  /**
   * @return state manager
   */
  public final org.datanucleus.enhancement.StateManager dnGetStateManager() {
      // Returns the current reference, which stays null until dnReplaceStateManager or
      // dnNewInstance sets it.
      return this.dnStateManager;
  }

  /**
   * @return id
   */
  public final Object dnGetTransactionalObjectId() {
      // Null when unattached; otherwise the transactional id as reported by the state manager.
      Object result = null;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.getTransactionalObjectId(this);
      }
      return result;
  }

  /**
   * @return deleted
   */
  public final boolean dnIsDeleted() {
      // This and the following lifecycle tests report false for an unattached instance and
      // otherwise defer to the state manager.
      boolean result = false;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.isDeleted(this);
      }
      return result;
  }

  /**
   * @return is dirty
   */
  public final boolean dnIsDirty() {
      boolean result = false;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.isDirty(this);
      }
      return result;
  }

  /**
   * @return is new
   */
  public final boolean dnIsNew() {
      boolean result = false;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.isNew(this);
      }
      return result;
  }

  /**
   * @return is persistent
   */
  public final boolean dnIsPersistent() {
      boolean result = false;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.isPersistent(this);
      }
      return result;
  }

  /**
   * @return is transactional
   */
  public final boolean dnIsTransactional() {
      boolean result = false;
      if (this.dnStateManager != null) {
          result = this.dnStateManager.isTransactional(this);
      }
      return result;
  }

  /**
   * mark dirty
   *
   * @param fieldName field name
   */
  public void dnMakeDirty(String fieldName) {
      // Ignored when unattached, since there is then no change tracking to update.
      if (this.dnStateManager != null) {
          this.dnStateManager.makeDirty(this, fieldName);
      }
  }

  /**
   * create object ID
   *
   * @return object ID
   */
  public Object dnNewObjectIdInstance() {
      // Builds a LongId for this class from the current id value.
      return new org.datanucleus.identity.LongId(this.getClass(), this.id);
  }

  /**
   * create object ID
   *
   * @param key object ID
   *
   * @return object ID
   */
  public Object dnNewObjectIdInstance(Object key) {
      // A null key throws IllegalArgumentException. A String key goes to LongId's string
      // constructor; any other key is cast to Long, so a key of another type throws
      // ClassCastException.
      if (key == null) {
          throw new IllegalArgumentException("key is null");
      }
      return (!(key instanceof String)) ? new org.datanucleus.identity.LongId (this.getClass(), ((Long) key)) : new org.datanucleus.identity.LongId (this.getClass(), ((String) key));
  }

  /**
   * provides the fields to be retrieved for the detachable class instance
   */
  public final void dnProvideFields(int[] indices) {
      // Rejects null, then passes indices to dnProvideField from last to first. An unknown number
      // throws part way through, after the later entries have already been provided.
      if (indices == null) {
          throw new IllegalArgumentException("argment is null");
      }
      for (int i = indices.length - 1; i >= 0; --i) {
          this.dnProvideField(indices[i]);
      }
  }

  /**
   * replaces the fields with the given indices using the state manager
   */
  public final void dnReplaceFields(int[] indices) {
      // Rejects null, then replaces fields in array order. An unknown number throws
      // IllegalArgumentException after the earlier entries have already been replaced.
      if (indices == null) {
          throw new IllegalArgumentException("argument is null");
      }
      for (int i = 0, numFields = indices.length; i < numFields; ++i) {
          this.dnReplaceField(indices[i]);
      }
  }

  /**
   * replace the flags using the state manager
   */
  public final void dnReplaceFlags() {
      // Takes new flags from the state manager. The field helpers read dnFlags to decide whether
      // to route through it.
      if (this.dnStateManager != null) {
          this.dnFlags = this.dnStateManager.replacingFlags(this);
      }
  }

  /**
   * attach detachable object instance to the passed state manager
   */
  public final synchronized void dnReplaceStateManager(org.datanucleus.enhancement.StateManager sm) {
      // If a state manager is already attached, it decides the successor via
      // replacingStateManager. Only a first attach takes sm directly and sets flags to 1, which
      // enables the state-manager paths in the field helpers. The method is synchronized, so two
      // threads cannot both see null and both attach.
      if (this.dnStateManager != null) {
          this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
      } else {
          this.dnStateManager = sm;
          this.dnFlags = 1;
      }
  }

  /**
   * @return detached
   */
  public boolean dnIsDetached() {
      // Always false: this class keeps no detached state.
      return false;
  }

  /**
   * @param state manager
   *
   * @return new object instance
   */
  public Persistable dnNewInstance(StateManager sm) {
      // Creates an instance already bound to sm with flags at 1, so its field reads and writes go
      // through sm from the start.
      MemberGroupDetails result = new MemberGroupDetails();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      return (Persistable) result;
  }

  /**
   * @param state manager
   * @param object id
   *
   * @return new object instance
   */
  public Persistable dnNewInstance(StateManager sm, Object obj) {
      // As above, then copies the key from obj into id; obj must be a LongId or ClassCastException
      // is thrown.
      MemberGroupDetails result = new MemberGroupDetails();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      result.dnCopyKeyFieldsFromObjectId(obj);
      return (Persistable) result;
  }

  /**
   * replace field values by using state manager
   *
   * @param field number
   */
  public void dnReplaceField(int fieldNumber) {
      // Requires an attached state manager; without one this throws IllegalStateException before
      // any field changes.
      if (this.dnStateManager == null) {
          throw new IllegalStateException("state manager is null");
      }
      // Numbers follow dnFieldNames: 0 is the link collection, 1 to 15 are the strings in name
      // order and 16 is id. Anything else throws IllegalArgumentException.
      switch (fieldNumber) {
          case 0:
              // The state manager returns the collection untyped, and it is stored as given with a
              // raw cast.
              this.MemberForGroups = (Collection) this.dnStateManager.replacingObjectField(this, fieldNumber);
              break;
          case 1:
              this.field1 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 2:
              this.field10 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 3:
              this.field11 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 4:
              this.field12 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 5:
              this.field13 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 6:
              this.field14 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 7:
              this.field15 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 8:
              this.field2 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 9:
              this.field3 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 10:
              this.field4 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 11:
              this.field5 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 12:
              this.field6 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 13:
              this.field7 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 14:
              this.field8 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 15:
              this.field9 = this.dnStateManager.replacingStringField(this, fieldNumber);
              break;
          case 16:
              this.id = (Long) this.dnStateManager.replacingObjectField(this, fieldNumber);
              break;
          default:
              throw new IllegalArgumentException("out of field index :" + fieldNumber);
      }
  }

  /**
   * provide field values by using state manager
   *
   * @param field number
   */
  public void dnProvideField(int fieldNumber) {
      // Mirror of dnReplaceField with the same numbering: it sends the current raw field value for
      // one managed number to the state manager. For example, number 2 provides field10.
      if (this.dnStateManager == null) {
          throw new IllegalStateException("state manager is null");
      }
      switch (fieldNumber) {
          case 0:
              this.dnStateManager.providedObjectField(this, fieldNumber, this.MemberForGroups);
              break;
          case 1:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field1);
              break;
          case 2:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field10);
              break;
          case 3:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field11);
              break;
          case 4:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field12);
              break;
          case 5:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field13);
              break;
          case 6:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field14);
              break;
          case 7:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field15);
              break;
          case 8:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field2);
              break;
          case 9:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field3);
              break;
          case 10:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field4);
              break;
          case 11:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field5);
              break;
          case 12:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field6);
              break;
          case 13:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field7);
              break;
          case 14:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field8);
              break;
          case 15:
              this.dnStateManager.providedStringField(this, fieldNumber, this.field9);
              break;
          case 16:
              this.dnStateManager.providedObjectField(this, fieldNumber, this.id);
              break;
          default:
              throw new IllegalArgumentException("out of field index :" + fieldNumber);
      }
  }

  /**
   * copy field from another object
   *
   * @param field number
   */
  protected final void dnCopyField(MemberGroupDetails obj, int index) {
      // Plain field assignment with no state manager involved. For number 0 only the reference is
      // copied, so both instances then hold the same collection object.
      switch (index) {
          case 0:
              this.MemberForGroups = obj.MemberForGroups;
              break;
          case 1:
              this.field1 = obj.field1;
              break;
          case 2:
              this.field10 = obj.field10;
              break;
          case 3:
              this.field11 = obj.field11;
              break;
          case 4:
              this.field12 = obj.field12;
              break;
          case 5:
              this.field13 = obj.field13;
              break;
          case 6:
              this.field14 = obj.field14;
              break;
          case 7:
              this.field15 = obj.field15;
              break;
          case 8:
              this.field2 = obj.field2;
              break;
          case 9:
              this.field3 = obj.field3;
              break;
          case 10:
              this.field4 = obj.field4;
              break;
          case 11:
              this.field5 = obj.field5;
              break;
          case 12:
              this.field6 = obj.field6;
              break;
          case 13:
              this.field7 = obj.field7;
              break;
          case 14:
              this.field8 = obj.field8;
              break;
          case 15:
              this.field9 = obj.field9;
              break;
          case 16:
              this.id = obj.id;
              break;
          default:
              throw new IllegalArgumentException("out of field index :" + index);
      }
  }

  /**
   * copy fields from another object
   *
   * @param object
   * @param field numbers
   */
  public void dnCopyFields(Object obj, int[] fieldNumbers) {
      // Both null checks throw IllegalStateException, and a non-MemberGroupDetails source throws
      // IllegalArgumentException.
      if (this.dnStateManager == null) {
          throw new IllegalStateException("state manager is null");
      }
      if (fieldNumbers == null) {
          throw new IllegalStateException("fieldNumbers is null");
      }
      if (!(obj instanceof MemberGroupDetails)) {
          throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.MemberGroupDetails");
      }
      MemberGroupDetails other = (MemberGroupDetails) obj;
      // The source must share this instance's state manager; otherwise nothing is copied.
      if (this.dnStateManager != other.dnStateManager) {
          throw new IllegalArgumentException("state managers do not match");
      }
      // Field numbers are applied from the end of the array to the start, each by direct
      // assignment through dnCopyField.
      for (int i = fieldNumbers.length - 1; i >= 0; --i) {
          this.dnCopyField(other, fieldNumbers[i]);
      }
  }

  /*
    * Static fields and constants
    */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * Names are listed in managed-number order, so position i names field number i. This array, the
   * switch cases and dnGetManagedFieldCount must change together.
   */
  private static final String[] __dnFieldNamesInit() {
      return new String[]{
              "MemberForGroups",
              "field1",
              "field10",
              "field11",
              "field12",
              "field13",
              "field14",
              "field15",
              "field2",
              "field3",
              "field4",
              "field5",
              "field6",
              "field7",
              "field8",
              "field9",
              "id"
          };
  }
  static {
      // When the class is initialised, registers it with EnhancementHelper together with a
      // prototype instance made by the no-argument constructor.
      EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.MemberGroupDetails"), new MemberGroupDetails());
  }

  /**
   * state manager and flags
   */
  protected transient org.datanucleus.enhancement.StateManager dnStateManager;
  /**
   * Transient, so Java serialization leaves it out. It stays 0 until a state manager is attached;
   * the string getters call the state manager only while it is positive, and the setters only
   * while it is nonzero.
   */
  protected transient byte dnFlags;
  /**
   * No managed fields come from a superclass, so numbering in this class starts at 0.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  /**
   * @return count of inherited fields
   */
  protected static int __dnGetInheritedFieldCount() {
      return 0;
  }

  /**
   * @return count of managed fields
   */
  protected static int dnGetManagedFieldCount() {
      // 17 managed fields: the link collection, fifteen strings and id, numbered 0 to 16.
      return 17;
  }

  /**
   * load class
   *
   * @param class name
   *
   * @return Class
   */
  public static Class ___dn$loadClass(String className) {
      // Turns a missing class into NoClassDefFoundError, an unchecked error, so the static
      // initialiser can call this without handling a checked exception.
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static Collection dnGetMemberForGroups(MemberGroupDetails objPC) {
      // Unlike the string helpers, this does not check dnFlags. Any attached state manager is
      // asked for the collection while field 0 is not loaded, and it may return a different object
      // than the raw field.
      if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0)) {
          return (Collection) objPC.dnStateManager.getObjectField(objPC, 0, objPC.MemberForGroups);
      }
      return objPC.MemberForGroups;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetMemberForGroups(MemberGroupDetails objPC, Collection val) {
      // Routes through the state manager whenever one is attached, passing old and new values;
      // otherwise it assigns directly.
      if (objPC.dnStateManager != null) {
          objPC.dnStateManager.setObjectField(objPC, 0, objPC.MemberForGroups, val);
      } else {
          objPC.MemberForGroups = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield1(MemberGroupDetails objPC) {
      // The state manager supplies the value, given the current raw value, only when flags are
      // positive, a state manager is attached and field 1 is not yet loaded. In every other case
      // the raw field is read.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 1)) {
          return objPC.dnStateManager.getStringField(objPC, 1, objPC.field1);
      }
      return objPC.field1;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield1(MemberGroupDetails objPC, String val) {
      // With flags nonzero and a state manager attached, the state manager receives the old and
      // new values for field 1 and performs the write. Otherwise the field is assigned directly.
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 1, objPC.field1, val);
      } else {
          objPC.field1 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield10(MemberGroupDetails objPC) {
      // field10 uses managed number 2, as in dnFieldNames. Each helper below passes its own
      // number, which must match the cases in dnReplaceField and dnProvideField.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 2)) {
          return objPC.dnStateManager.getStringField(objPC, 2, objPC.field10);
      }
      return objPC.field10;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield10(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 2, objPC.field10, val);
      } else {
          objPC.field10 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield11(MemberGroupDetails objPC) {
      // field11 is managed number 3; the getter and setter must both use it.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 3)) {
          return objPC.dnStateManager.getStringField(objPC, 3, objPC.field11);
      }
      return objPC.field11;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield11(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 3, objPC.field11, val);
      } else {
          objPC.field11 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield12(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 4)) {
          return objPC.dnStateManager.getStringField(objPC, 4, objPC.field12);
      }
      return objPC.field12;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield12(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 4, objPC.field12, val);
      } else {
          objPC.field12 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield13(MemberGroupDetails objPC) {
      // field13 is managed number 5, following name order after field12.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 5)) {
          return objPC.dnStateManager.getStringField(objPC, 5, objPC.field13);
      }
      return objPC.field13;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield13(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 5, objPC.field13, val);
      } else {
          objPC.field13 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield14(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 6)) {
          return objPC.dnStateManager.getStringField(objPC, 6, objPC.field14);
      }
      return objPC.field14;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield14(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 6, objPC.field14, val);
      } else {
          objPC.field14 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield15(MemberGroupDetails objPC) {
      // field15 is managed number 7, the last of the field1x names.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 7)) {
          return objPC.dnStateManager.getStringField(objPC, 7, objPC.field15);
      }
      return objPC.field15;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield15(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 7, objPC.field15, val);
      } else {
          objPC.field15 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield2(MemberGroupDetails objPC) {
      // field2 is managed number 8, placed after every field1x entry because numbering follows
      // name order.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 8)) {
          return objPC.dnStateManager.getStringField(objPC, 8, objPC.field2);
      }
      return objPC.field2;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield2(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 8, objPC.field2, val);
      } else {
          objPC.field2 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield3(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 9)) {
          return objPC.dnStateManager.getStringField(objPC, 9, objPC.field3);
      }
      return objPC.field3;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield3(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 9, objPC.field3, val);
      } else {
          objPC.field3 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield4(MemberGroupDetails objPC) {
      // field4 is managed number 10, so dnReplaceField case 10 must write field4.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 10)) {
          return objPC.dnStateManager.getStringField(objPC, 10, objPC.field4);
      }
      return objPC.field4;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield4(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 10, objPC.field4, val);
      } else {
          objPC.field4 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield5(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 11)) {
          return objPC.dnStateManager.getStringField(objPC, 11, objPC.field5);
      }
      return objPC.field5;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield5(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 11, objPC.field5, val);
      } else {
          objPC.field5 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield6(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 12)) {
          return objPC.dnStateManager.getStringField(objPC, 12, objPC.field6);
      }
      return objPC.field6;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield6(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 12, objPC.field6, val);
      } else {
          objPC.field6 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield7(MemberGroupDetails objPC) {
      // field7 is managed number 13, matching its slot in dnFieldNames.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 13)) {
          return objPC.dnStateManager.getStringField(objPC, 13, objPC.field7);
      }
      return objPC.field7;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield7(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 13, objPC.field7, val);
      } else {
          objPC.field7 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield8(MemberGroupDetails objPC) {
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 14)) {
          return objPC.dnStateManager.getStringField(objPC, 14, objPC.field8);
      }
      return objPC.field8;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield8(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 14, objPC.field8, val);
      } else {
          objPC.field8 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static String dnGetfield9(MemberGroupDetails objPC) {
      // field9 is managed number 15, the last string slot before id.
      if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && !objPC.dnStateManager.isLoaded(objPC, 15)) {
          return objPC.dnStateManager.getStringField(objPC, 15, objPC.field9);
      }
      return objPC.field9;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetfield9(MemberGroupDetails objPC, String val) {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
          objPC.dnStateManager.setStringField(objPC, 15, objPC.field9, val);
      } else {
          objPC.field9 = val;
      }
  }

  /**
   * getter
   *
   * @param instance
   *
   * @return value
   */
  private static Long dnGetid(MemberGroupDetails objPC) {
      // Reads id directly even when attached; id is filled by dnReplaceField or from an object id,
      // never loaded lazily here.
      return objPC.id;
  }

  /**
   * setter
   *
   * @param instance
   * @param value
   */
  private static void dnSetid(MemberGroupDetails objPC, Long val) {
      // Reports id changes to an attached state manager as object field 16; otherwise it assigns
      // directly.
      if (objPC.dnStateManager != null) {
          objPC.dnStateManager.setObjectField(objPC, 16, objPC.id, val);
      } else {
          objPC.id = val;
      }
  }

}
