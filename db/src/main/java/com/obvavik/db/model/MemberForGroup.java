/*
 * Persistent link record that ties a Member to an optional Group, an optional Moderator and a
 * MemberGroupDetails, and carries a creation time, listed and editor flags, and notification and
 * editor-flag strings. Public getters and setters delegate to private static dnGet/dnSet helpers.
 * When no DataNucleus StateManager is attached, those helpers touch the plain field. Otherwise
 * they go through the StateManager so it can load missing fields and record changes. Each
 * persistent field has a fixed index from 0 to 9, which follows the order of dnFieldNames and is
 * shared by dnReplaceField, dnProvideField, dnCopyField and the accessor helpers. Identity is the
 * single Long id, wrapped in a LongId.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import java.util.Date;

import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Link between a member and a group.
 */
public final class MemberForGroup extends DBObject implements Persistable {

  private Boolean listed;

  private Boolean editor;

  /**
   * Key field at index 4, filled from a LongId object id by dnCopyKeyFieldsFromObjectId or by the
   * StateManager through dnReplaceField.
   */
  private java.lang.Long id;

  private java.util.Date created;

  private @Nullable String notification;

  private @Nullable String editorFlags;

  private @Nullable Group group;

  private Member member;

  private @Nullable Moderator moderator;

  private MemberGroupDetails memberGroupDetails;

  /**
   * Builds an instance that has no StateManager, so setCreated writes the field directly with the
   * current time; every other field, including the listed and editor Booleans, stays null until
   * set.
   */
  public static MemberForGroup create(Database db) throws CreateFailedException {
    MemberForGroup mfg = new MemberForGroup();
    mfg.setCreated(new Date());
    return mfg;
  }

  /**
   * @return The identifier of this link
   */
  @Override
  public Long getId() {
    // dnGetid returns the field without a load check, so the id is readable even while other
    // fields are still unloaded.
    return dnGetid(this);
  }

  /**
   * @return the moment the object was created
   */
  public Date getCreated() {
    // For a managed instance whose field 0 is not yet loaded, this asks the StateManager for the
    // value instead of returning the raw field.
    return dnGetcreated(this);
  }

  public Boolean getListed() {
    // Returns the wrapper type; on an instance from create this is null, so unboxing it straight
    // to boolean would throw a NullPointerException.
    return dnGetlisted(this);
  }

  /** @return null if not set */
  public @Nullable String getNotification() {
    return dnGetnotification(this);
  }

  public Boolean getEditor() {
    return dnGeteditor(this);
  }

  /** @return null if not set */
  public @Nullable String getEditorFlags() {
    return dnGeteditorFlags(this);
  }

  /** @param newListed whether the member is listed */
  public void setListed(Boolean newListed) {
    // On a managed instance with non-zero dnFlags, the new value is handed to the StateManager
    // with the old one so the change is recorded; otherwise only the field is assigned.
    dnSetlisted(this, newListed);
  }

  /**
   * Set if is an editor or not.
   * @param newEditor whether the member is an editor
   */
  public void setEditor(Boolean newEditor) {
    dnSeteditor(this, newEditor);
  }

  /**
   * Set the moment the object was created
   *
   * @param createdDate the date created
   */
  public void setCreated(Date createdDate) {
    dnSetcreated(this, createdDate);
  }

  public void setNotification(String newNotification) {
    dnSetnotification(this, Helper.ensureNotEmpty(newNotification));
  }

  /**
   * Sets the editor flags.
   * @param newEditorFlags the editor flags
   */
  public void setEditorFlags(String newEditorFlags) {
    dnSeteditorFlags(this, Helper.ensureNotEmpty(newEditorFlags));
  }

  /** @return null if not set */
  public @Nullable Group getGroup() {
    // Relation getters such as this one check only for an attached StateManager and whether the
    // field is loaded, not dnFlags, unlike the getters for the plain value fields.
    return dnGetgroup(this);
  }

  public Member getMember() {
    return dnGetmember(this);
  }

  /** @return null if not set */
  public @Nullable Moderator getModerator() {
    return dnGetmoderator(this);
  }

  public MemberGroupDetails getMemberGroupDetails() {
    return dnGetmemberGroupDetails(this);
  }

  public void setGroup(@Nullable Group newGroup) {
    // Relation setters hand the value to the StateManager whenever one is attached, whatever
    // dnFlags holds.
    dnSetgroup(this, newGroup);
  }

  public void setMember(Member newMember) {
    dnSetmember(this, newMember);
  }

  public void setModerator(@Nullable Moderator newModerator) {
    dnSetmoderator(this, newModerator);
  }

  public void setMemberGroupDetails(MemberGroupDetails newMemberGroupDetails) {
    dnSetmemberGroupDetails(this, newMemberGroupDetails);
  }

  /**
   * Feeds the key of a LongId into the consumer under index 4, the slot of id; any other id type
   * is rejected with a ClassCastException.
   */
  public void dnCopyKeyFieldsFromObjectId(org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer fc, java.lang.Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof org.datanucleus.identity.LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
    fc.storeObjectField(4, (java.lang.Long) o.getKey());
  }

//----------------------------------------------------------------------------
//	Framework methods for creation/copying of managed instances
//----------------------------------------------------------------------------

  protected transient StateManager dnStateManager;
  /**
   * Load-state flags: getters consult the StateManager only when this is positive, setters
   * whenever it is non-zero; it is set to LOAD_REQUIRED on attach and refreshed by dnReplaceFlags.
   */
  protected transient byte dnFlags;

  /**
   * Writes the key straight into id without going through the StateManager; a null oid fails the
   * instanceof test and also throws ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof org.datanucleus.identity.LongId))
      throw new ClassCastException(
          "key class is not org.datanucleus.identity.LongId or null");
    org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
    this.id = (java.lang.Long) o.getKey();
  }

  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // Identity is a single-field LongId built from id, so copying keys into an object id is
    // refused in both overloads.
    throw new javax.jdo.JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(
      org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier fs, Object oid) {
    throw new javax.jdo.JDOFatalInternalException(
        "It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public final Object dnGetObjectId() {
    // Null for an instance that has no StateManager, such as one fresh from create; the other
    // state queries below likewise fall back to null or false.
    return (dnStateManager != null) ? dnStateManager.getObjectId(this) : null;
  }

  public final Object dnGetVersion() {
    return (dnStateManager != null) ? dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    if (dnStateManager != null)
      dnStateManager.preSerialize(this);
  }

  public final org.datanucleus.enhancement.ExecutionContextReference dnGetExecutionContext() {
    return (dnStateManager != null)
        ? dnStateManager.getExecutionContextReference() : null;
  }

  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return (dnStateManager != null) ? dnStateManager.getTransactionalObjectId(this)
        : null;
  }

  public final boolean dnIsDeleted() {
    return ((dnStateManager != null) ? dnStateManager.isDeleted(this) : false);
  }

  public final boolean dnIsDirty() {
    return (dnStateManager != null) ? dnStateManager.isDirty(this) : false;
  }

  public final boolean dnIsNew() {
    return ((dnStateManager != null) ? dnStateManager.isNew(this) : false);
  }

  public final boolean dnIsPersistent() {
    return ((dnStateManager != null) ? dnStateManager.isPersistent(this) : false);
  }

  public final boolean dnIsTransactional() {
    return ((dnStateManager != null) ? dnStateManager.isTransactional(this) : false);
  }

  public void dnMakeDirty(String fieldName) {
    if (dnStateManager != null) {
      dnStateManager.makeDirty(this, fieldName);
    }
  }

  @Override
  public Object dnNewObjectIdInstance() {
    // Wraps the current id, which may still be null on an unsaved instance, in a LongId for this
    // runtime class.
    return new org.datanucleus.identity.LongId(getClass(), this.id);
  }

  /**
   * A String key goes to LongId's String constructor; any other non-null key is cast to Long, so a
   * key of some other type throws ClassCastException.
   */
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof java.lang.String)) {
      return new org.datanucleus.identity.LongId(getClass(), (java.lang.Long) key);
    }
    return new org.datanucleus.identity.LongId(getClass(), (java.lang.String) key);
  }

  public final void dnProvideFields(int[] fieldIndices) {
    if (fieldIndices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    // Walks the indices from last to first, so [0, 4] provides field 4 and then field 0; an empty
    // array does nothing.
    int i = fieldIndices.length - 1;
    if (i >= 0) {
      do {
        dnProvideField(fieldIndices[i]);
      } while (--i >= 0);
    }
  }

  public final void dnReplaceFields(int[] fieldIndices) {
    if (fieldIndices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Unlike dnProvideFields this goes in array order, so [0, 4] replaces field 0 and then field
    // 4; an empty array does nothing.
    int i = 0, c = fieldIndices.length;
    if (c > 0) {
      do {
        dnReplaceField(fieldIndices[i]);
      } while (++i < c);
    }
  }

  public final void dnReplaceFlags() {
    if (dnStateManager != null)
      dnFlags = dnStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so concurrent attaches are serialized; when a StateManager is already attached,
   * it decides the replacement through replacingStateManager, otherwise sm is installed directly
   * and the flags are set to LOAD_REQUIRED.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (dnStateManager != null) {
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
      dnStateManager = sm;
      dnFlags = org.datanucleus.enhancement.Persistable.LOAD_REQUIRED;
    }
  }

  public boolean dnIsDetached() {
    // Always false, so instances of this class never report themselves as detached.
    return false;
  }

  public Persistable dnNewInstance(StateManager sm) {
    // The receiver is untouched; the new instance is bound to sm with LOAD_REQUIRED, so its
    // getters ask sm for any field it has not marked loaded.
    MemberForGroup result = new MemberForGroup();
    result.dnFlags = org.datanucleus.enhancement.Persistable.LOAD_REQUIRED;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object obj) {
    MemberForGroup result = new MemberForGroup();
    result.dnFlags = org.datanucleus.enhancement.Persistable.LOAD_REQUIRED;
    result.dnStateManager = sm;
    // Also seeds id from obj, so obj has to be a LongId, or this throws ClassCastException.
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Pulls each field's value from the StateManager; the two String fields, 2 and 9, use
   * replacingStringField, and any index outside 0 to 9 throws.
   */
  public void dnReplaceField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.created = (java.util.Date) dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.editor = (java.lang.Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      case 2:
        this.editorFlags = dnStateManager.replacingStringField(this, index);
        break;
      case 3:
        this.group = (Group) dnStateManager.replacingObjectField(this, index);
        break;
      case 4:
        this.id = (java.lang.Long) dnStateManager.replacingObjectField(this, index);
        break;
      case 5:
        this.listed = (java.lang.Boolean) dnStateManager.replacingObjectField(this, index);
        break;
      case 6:
        this.member = (Member) dnStateManager.replacingObjectField(this, index);
        break;
      case 7:
        this.memberGroupDetails = (MemberGroupDetails) dnStateManager.replacingObjectField(this, index);
        break;
      case 8:
        this.moderator = (Moderator) dnStateManager.replacingObjectField(this, index);
        break;
      case 9:
        this.notification = dnStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Mirror of dnReplaceField: pushes the current field value to the StateManager under the same
   * index mapping.
   */
  public void dnProvideField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        dnStateManager.providedObjectField(this, index, this.created);
        break;
      case 1:
        dnStateManager.providedObjectField(this, index, this.editor);
        break;
      case 2:
        dnStateManager.providedStringField(this, index, this.editorFlags);
        break;
      case 3:
        dnStateManager.providedObjectField(this, index, this.group);
        break;
      case 4:
        dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 5:
        dnStateManager.providedObjectField(this, index, this.listed);
        break;
      case 6:
        dnStateManager.providedObjectField(this, index, this.member);
        break;
      case 7:
        dnStateManager.providedObjectField(this, index, this.memberGroupDetails);
        break;
      case 8:
        dnStateManager.providedObjectField(this, index, this.moderator);
        break;
      case 9:
        dnStateManager.providedStringField(this, index, this.notification);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Plain reference assignment, so the copy shares the same Date, Group, Member, Moderator and
   * details objects as obj rather than getting its own.
   */
  protected final void dnCopyField(MemberForGroup obj, int index) {
    switch (index) {
      case 0:
        this.created = obj.created;
        break;
      case 1:
        this.editor = obj.editor;
        break;
      case 2:
        this.editorFlags = obj.editorFlags;
        break;
      case 3:
        this.group = obj.group;
        break;
      case 4:
        this.id = obj.id;
        break;
      case 5:
        this.listed = obj.listed;
        break;
      case 6:
        this.member = obj.member;
        break;
      case 7:
        this.memberGroupDetails = obj.memberGroupDetails;
        break;
      case 8:
        this.moderator = obj.moderator;
        break;
      case 9:
        this.notification = obj.notification;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  public void dnCopyFields(Object obj, int[] fieldNumbers) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (fieldNumbers == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof MemberForGroup)) {
      throw new IllegalArgumentException(
          "object is not an object of type com.obvavik.db.model.MemberForGroup");
    }
    MemberForGroup other = (MemberForGroup) obj;
    // Both instances must be managed by the same StateManager before fields are copied between
    // them.
    if (dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    // copy the requested fields one by one
    int i = fieldNumbers.length - 1;
    // Copies in reverse array order, as dnProvideFields does; an empty array copies nothing.
    if (i >= 0) {
      do {
        dnCopyField(other, fieldNumbers[i]);
      } while (--i >= 0);
    }
  }

  /**
   * The position of each name here is the field index used by every switch and accessor, so adding
   * or reordering a field means renumbering all of them together.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * With 0 inherited fields, the local indices 0 to 9 are also the absolute field numbers.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static final String[] __dnFieldNamesInit() {
    return new String[] { "created", "editor", "editorFlags", "group", "id",
        "listed", "member", "memberGroupDetails", "moderator", "notification" };
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Equals the length of dnFieldNames, which is 10.
   */
  protected static int dnGetManagedFieldCount() {
    return dnFieldNames.length;
  }

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class fails the
   * static initializer instead of being returned as null.
   */
  public static Class ___dn$loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static {
    // Registers the class with a prototype instance when the class loads; the prototype has no
    // StateManager.
    org.datanucleus.enhancer.EnhancementHelper.registerClass(
        ___dn$loadClass("com.obvavik.db.model.MemberForGroup"),
        new MemberForGroup());
  }

//----------------------------------------------------------------------------
//	Property get/set methods (implementations of accessor methods)
//----------------------------------------------------------------------------

  private static java.util.Date dnGetcreated(MemberForGroup objPC) {
    // Only when the flags are positive, a StateManager is attached and field 0 is not loaded does
    // it fetch through getObjectField, passing the current value; every other case returns the raw
    // field.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 0))
      return (java.util.Date) objPC.dnStateManager.getObjectField(objPC, 0,
          objPC.created);
    return objPC.created;
  }

  private static void dnSetcreated(MemberForGroup objPC, java.util.Date val) {
    // Non-zero flags with a StateManager route the write through setObjectField with the old and
    // new values, so the change is recorded; otherwise the field is set in place.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.created, val);
    } else
      objPC.created = val;
  }

  private static java.lang.Boolean dnGeteditor(MemberForGroup objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 1))
      return (java.lang.Boolean) objPC.dnStateManager.getObjectField(objPC, 1,
          objPC.editor);
    return objPC.editor;
  }

  private static void dnSeteditor(MemberForGroup objPC, java.lang.Boolean val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.editor, val);
    } else
      objPC.editor = val;
  }

  private static java.lang.String dnGeteditorFlags(MemberForGroup objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 2))
      return objPC.dnStateManager.getStringField(objPC, 2, objPC.editorFlags);
    return objPC.editorFlags;
  }

  private static void dnSeteditorFlags(MemberForGroup objPC,
                                       java.lang.String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 2, objPC.editorFlags, val);
    } else
      objPC.editorFlags = val;
  }

  private static Group dnGetgroup(MemberForGroup objPC) {
    // No dnFlags test here: any attached StateManager is asked whenever field 3 is not loaded.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3))
      return (Group) objPC.dnStateManager.getObjectField(objPC, 3, objPC.group);
    return objPC.group;
  }

  private static void dnSetgroup(MemberForGroup objPC, Group val) {
    if (objPC.dnStateManager == null) {
      objPC.group = val;
    } else
      objPC.dnStateManager.setObjectField(objPC, 3, objPC.group, val);
  }

  private static java.lang.Long dnGetid(MemberForGroup objPC) {
    // No StateManager check, so a managed instance returns whatever id currently holds.
    return objPC.id;
  }

  private static void dnSetid(MemberForGroup objPC, java.lang.Long val) {
    // Index 4 changes go through setObjectField when a StateManager is attached; otherwise the key
    // field is assigned directly.
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.id, val);
  }

  private static java.lang.Boolean dnGetlisted(MemberForGroup objPC) {
    // Same load rule as the other value fields: only with positive flags, an attached StateManager
    // and field 5 unloaded is the value fetched.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 5))
      return (java.lang.Boolean) objPC.dnStateManager.getObjectField(objPC, 5,
          objPC.listed);
    return objPC.listed;
  }

  private static void dnSetlisted(MemberForGroup objPC, java.lang.Boolean val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.listed, val);
    } else
      objPC.listed = val;
  }

  private static Member dnGetmember(MemberForGroup objPC) {
    // Relation rule again: field 6 is fetched whenever a StateManager is attached and reports it
    // unloaded.
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 6))
      return (Member) objPC.dnStateManager.getObjectField(objPC, 6, objPC.member);
    return objPC.member;
  }

  private static void dnSetmember(MemberForGroup objPC, Member val) {
    if (objPC.dnStateManager == null) {
      objPC.member = val;
    } else
      objPC.dnStateManager.setObjectField(objPC, 6, objPC.member, val);
  }

  private static MemberGroupDetails dnGetmemberGroupDetails(MemberForGroup objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 7))
      return (MemberGroupDetails) objPC.dnStateManager.getObjectField(objPC, 7,
          objPC.memberGroupDetails);
    return objPC.memberGroupDetails;
  }

  private static void dnSetmemberGroupDetails(MemberForGroup objPC,
      MemberGroupDetails val) {
    // Without a StateManager the reference is stored directly; with one, field 7 changes go
    // through setObjectField.
    if (objPC.dnStateManager == null) {
      objPC.memberGroupDetails = val;
    } else
      objPC.dnStateManager.setObjectField(objPC, 7, objPC.memberGroupDetails,
          val);
  }

  private static Moderator dnGetmoderator(MemberForGroup objPC) {
    if (objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 8))
      return (Moderator) objPC.dnStateManager.getObjectField(objPC, 8,
          objPC.moderator);
    return objPC.moderator;
  }

  private static void dnSetmoderator(MemberForGroup objPC, Moderator val) {
    if (objPC.dnStateManager == null) {
      objPC.moderator = val;
    } else
      objPC.dnStateManager.setObjectField(objPC, 8, objPC.moderator, val);
  }

  private static java.lang.String dnGetnotification(MemberForGroup objPC) {
    // String fields use getStringField, following the same flags, attachment and loaded check as
    // the other value fields.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null
        && !objPC.dnStateManager.isLoaded(objPC, 9))
      return objPC.dnStateManager.getStringField(objPC, 9, objPC.notification);
    return objPC.notification;
  }

  private static void dnSetnotification(MemberForGroup objPC, java.lang.String val) {
    // With non-zero flags and a StateManager, setStringField receives the old and new notification
    // so the change is recorded.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 9, objPC.notification, val);
    } else
      objPC.notification = val;
  }

}
