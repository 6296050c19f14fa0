/*
 * Persistent record that ties a Group to a URI and carries a title, description, labels, archived
 * and folder flags, an XLink reference and three timestamps. Every public getter and setter
 * delegates to a private static dn* helper. That helper either touches the Java field directly or
 * routes the access through the attached StateManager, depending on dnStateManager and dnFlags. A
 * StateManager becomes attached through dnReplaceStateManager or dnNewInstance, and from then on
 * it moves values in and out with dnReplaceField and dnProvideField, addressing each field by its
 * number in dnFieldNames. Identity is a single Long key wrapped in a LongId.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;

import java.util.Date;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

public final class GroupForURI extends DBObject implements Persistable {

  private Long id;
  private URI uri;
  private Group group;
  private Date created;
  private @Nullable Date modified;
  private String title;
  private String description;
  private String labels;
  private Boolean archived;
  private Boolean folder;
  private XLink xlink;
  private Date commentsModified;

  // ---------------------
  // Constructors
  // ---------------------

  /**
   * Creates a new instance of GroupForURI.
   */
  public static GroupForURI create(Database db) throws CreateFailedException {
    // A fresh instance has no StateManager, so setCreated writes the field directly. The created
    // time is always the moment of creation, and getModified falls back to it until a modified
    // date is set.
    GroupForURI gfu = new GroupForURI();
    gfu.setCreated(new Date());
    return gfu;
  }

  // ---------------------
  // Getters / Setters
  // ---------------------

  /* (non-Javadoc)
   * @see DBObject#getId()
   */
  @Override
  public Long getId() {
    // dnGetid reads the raw field with no lazy-load check. It returns null on an instance from
    // create until a StateManager stores a key through dnReplaceField(6) or
    // dnCopyKeyFieldsFromObjectId.
    return dnGetid(this);
  }

  public XLink getXLink() {
    return dnGetxlink(this);
  }

  public Group getGroup() {
    return dnGetgroup(this);
  }

  public URI getURI() {
    return dnGeturi(this);
  }

  public void setXLink(XLink newXLink) {
    dnSetxlink(this, newXLink);
  }

  public void setGroup(Group newgroup) {
    dnSetgroup(this, newgroup);
  }

  public void setURI(URI u) {
    dnSeturi(this, u);
  }

  public Boolean getArchived() {
    return dnGetarchived(this);
  }

  public boolean isArchived() {
    // A null archived value counts as false here, so callers get a primitive without unboxing a
    // null; getArchived still exposes the raw Boolean.
    return dnGetarchived(this) == Boolean.TRUE;
  }

  public Boolean getFolder() {
    return dnGetfolder(this);
  }

  public boolean isFolder() {
    // Same null-as-false treatment as isArchived, applied to the folder field.
    return dnGetfolder(this) == Boolean.TRUE;
  }

  public Date getCommentsModified() {
    return dnGetcommentsModified(this);
  }

  public Date getCreated() {
    return dnGetcreated(this);
  }

  public Date getModified() {
    // Falls back to the creation date while modified is null. For example, right after create both
    // getters return the same Date, and after setModified(d) this returns d.
    return dnGetmodified(this) == null ? dnGetcreated(this) : dnGetmodified(this);
  }

  public String getDescription() {
    return dnGetdescription(this);
  }

  public String getLabels() {
    return dnGetlabels(this);
  }

  public String getTitle() {
    return dnGettitle(this);
  }

  public void setArchived(Boolean isArchived) {
    dnSetarchived(this, isArchived);
  }

  public void setFolder(Boolean isFolder) {
    dnSetfolder(this, isFolder);
  }

  /**
   * @param commentsModifiedDate the commentsModifiedDate to set
   */
  public void setCommentsModified(Date commentsModifiedDate) {
    dnSetcommentsModified(this, commentsModifiedDate);
  }

  public void setCreated(Date createdDate) {
    dnSetcreated(this, createdDate);
  }

  public void setModified(Date modifiedDate) {
    // Passing null here makes getModified report the created date again.
    dnSetmodified(this, modifiedDate);
  }

  public void setDescription(String theDescription) {
    dnSetdescription(this, theDescription);
  }

  public void setLabels(String theLabels) {
    dnSetlabels(this, theLabels);
  }

  public void setTitle(String theTitle) {
    dnSettitle(this, theTitle);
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
    // Field number 6 is "id" in dnFieldNames, so the consumer receives the LongId key as the id
    // field.
    fc.storeObjectField(6, ((LongId)oid).getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    // A null oid also fails the instanceof test, so null ends in a ClassCastException rather than
    // a NullPointerException.
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    this.id = ((LongId)oid).getKey();
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // Identity is one Long field, so ids are built by dnNewObjectIdInstance instead and this copy
    // direction is never valid; both overloads always throw.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public final Object dnGetObjectId() {
    // Returns null while no StateManager is attached, for example on an instance straight from
    // create.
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
    // A String key goes to the LongId String constructor. Any other non-null key is cast to Long,
    // so a key of another type throws ClassCastException here.
    return key instanceof String ? new LongId(this.getClass(), (String)key) : new LongId(this.getClass(), (Long)key);
  }

  @Override
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Fields are provided from the last index to the first. Each index touches only its own field,
    // so for distinct indices the order does not change the result.
    for (int i = indices.length - 1; i >= 0; i--) dnProvideField(indices[i]);
  }

  @Override
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Replacement runs front to back. A duplicated index makes the StateManager supply that field
    // twice, and the later value wins.
    for (int i = 0; i < indices.length; i++) dnReplaceField(indices[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      // The flags come entirely from the StateManager. From then on, every dn getter and setter
      // tests them to choose between the direct field and the StateManager.
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // When a manager is already attached, it decides what the replacement is, which may not be sm
    // itself. The method is synchronized so two threads cannot attach managers at once.
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      // On first attachment the flags become 1, so the getters and setters start routing through
      // sm until dnReplaceFlags changes them.
      this.dnFlags = 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    // This class never reports itself as detached; no detached state is kept.
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    GroupForURI result = new GroupForURI();
    // Flags and manager are set directly because the new object has no prior manager to consult.
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object oid) {
    GroupForURI result = new GroupForURI();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    // The oid must be a LongId, otherwise this throws before the instance is returned; on success
    // the id field holds its key.
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    // Each case number must equal the field's position in dnFieldNames. String fields use
    // replacingStringField and every other field uses replacingObjectField, with a cast to the
    // field's type.
    switch (index) {
      case 0:
        this.archived = (Boolean)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.commentsModified = (Date)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 2:
        this.created = (Date)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 3:
        this.description = this.dnStateManager.replacingStringField(this, index);
        break;
      case 4:
        this.folder = (Boolean)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 5:
        this.group = (Group)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 6:
        this.id = (Long)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 7:
        this.labels = this.dnStateManager.replacingStringField(this, index);
        break;
      case 8:
        this.modified = (Date)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 9:
        this.title = this.dnStateManager.replacingStringField(this, index);
        break;
      case 10:
        this.uri = (URI)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 11:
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
    // This mirrors dnReplaceField: the same index-to-field map, with values flowing out to the
    // StateManager instead of in.
    switch (index) {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.archived);
        break;
      case 1:
        this.dnStateManager.providedObjectField(this, index, this.commentsModified);
        break;
      case 2:
        this.dnStateManager.providedObjectField(this, index, this.created);
        break;
      case 3:
        this.dnStateManager.providedStringField(this, index, this.description);
        break;
      case 4:
        this.dnStateManager.providedObjectField(this, index, this.folder);
        break;
      case 5:
        this.dnStateManager.providedObjectField(this, index, this.group);
        break;
      case 6:
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 7:
        this.dnStateManager.providedStringField(this, index, this.labels);
        break;
      case 8:
        this.dnStateManager.providedObjectField(this, index, this.modified);
        break;
      case 9:
        this.dnStateManager.providedStringField(this, index, this.title);
        break;
      case 10:
        this.dnStateManager.providedObjectField(this, index, this.uri);
        break;
      case 11:
        this.dnStateManager.providedObjectField(this, index, this.xlink);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Copies raw field values without going through the StateManager, so no change is recorded for
   * them. Callers reach it through dnCopyFields, which validates the arguments first.
   */
  protected final void dnCopyField(GroupForURI obj, int index) {
    switch (index) {
      case 0:
        this.archived = obj.archived;
        break;
      case 1:
        this.commentsModified = obj.commentsModified;
        break;
      case 2:
        this.created = obj.created;
        break;
      case 3:
        this.description = obj.description;
        break;
      case 4:
        this.folder = obj.folder;
        break;
      case 5:
        this.group = obj.group;
        break;
      case 6:
        this.id = obj.id;
        break;
      case 7:
        this.labels = obj.labels;
        break;
      case 8:
        this.modified = obj.modified;
        break;
      case 9:
        this.title = obj.title;
        break;
      case 10:
        this.uri = obj.uri;
        break;
      case 11:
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
    if (!(obj instanceof GroupForURI)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.GroupForURI");
    }
    GroupForURI other = (GroupForURI)obj;
    // Copying is allowed only between instances managed by the same StateManager; a different one,
    // or an unmanaged other, is rejected here.
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = indices.length - 1; i >= 0; i--) dnCopyField(other, indices[i]);
  }

  static {
    // Runs once at class initialisation and hands EnhancementHelper the class together with a
    // prototype instance. If the class name cannot be resolved, class loading fails with
    // NoClassDefFoundError.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.GroupForURI"), new GroupForURI());
  }

  /**
   * Transient, so a serialized copy carries no StateManager and its accessors fall back to the
   * plain fields.
   */
  protected transient StateManager dnStateManager;

  /**
   * Only the sign and zero of this byte matter to the accessors: values above 0 enable lazy
   * loading in getters, and 0 makes setters write directly.
   */
  protected transient byte dnFlags;

  /**
   * Array order defines the field numbers used in every switch and helper. Adding or renaming a
   * field means updating this array, all switches and dnGetManagedFieldCount together.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static final String[] __dnFieldNamesInit() {
    return new String[]{"archived", "commentsModified", "created", "description", "folder", "group", "id", "labels", "modified", "title", "uri", "xlink"};
  }

  protected static int __dnGetInheritedFieldCount() {
    // Zero inherited managed fields, so this class's own numbering starts at 0.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Must match the length of dnFieldNames, which is 12 entries.
    return 12;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, which is what the static initializer needs
      // since it cannot throw checked exceptions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Boolean dnGetarchived(GroupForURI objPC) {
    // The StateManager is consulted only when flags are positive, a manager is attached and field
    // 0 is not yet loaded. For example, flags 1 with an unloaded field fetches the value through
    // getObjectField; flags 0 returns the field as it stands.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0)) {
      return (Boolean)objPC.dnStateManager.getObjectField(objPC, 0, objPC.archived);
    }
    return objPC.archived;
  }

  private static void dnSetarchived(GroupForURI objPC, Boolean val) {
    // The write goes straight to the field when flags are 0 or no manager is attached. Otherwise
    // the manager receives both the old and the new value and stores the field itself.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.archived = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.archived, val);
    }
  }

  private static Date dnGetcommentsModified(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return (Date)objPC.dnStateManager.getObjectField(objPC, 1, objPC.commentsModified);
    }
    return objPC.commentsModified;
  }

  private static void dnSetcommentsModified(GroupForURI objPC, Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.commentsModified = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.commentsModified, val);
    }
  }

  private static Date dnGetcreated(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return (Date)objPC.dnStateManager.getObjectField(objPC, 2, objPC.created);
    }
    return objPC.created;
  }

  private static void dnSetcreated(GroupForURI objPC, Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.created = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.created, val);
    }
  }

  private static String dnGetdescription(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return objPC.dnStateManager.getStringField(objPC, 3, objPC.description);
    }
    return objPC.description;
  }

  private static void dnSetdescription(GroupForURI objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.description = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.description, val);
    }
  }

  private static Boolean dnGetfolder(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return (Boolean)objPC.dnStateManager.getObjectField(objPC, 4, objPC.folder);
    }
    return objPC.folder;
  }

  private static void dnSetfolder(GroupForURI objPC, Boolean val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.folder = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.folder, val);
    }
  }

  private static Group dnGetgroup(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 5)) {
      return (Group)objPC.dnStateManager.getObjectField(objPC, 5, objPC.group);
    }
    return objPC.group;
  }

  private static void dnSetgroup(GroupForURI objPC, Group val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.group = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.group, val);
    }
  }

  private static Long dnGetid(GroupForURI objPC) {
    // Unlike the other getters, this never triggers loading and has no setter counterpart; the key
    // changes only through the StateManager paths.
    return objPC.id;
  }

  private static String dnGetlabels(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 7)) {
      return objPC.dnStateManager.getStringField(objPC, 7, objPC.labels);
    }
    return objPC.labels;
  }

  private static void dnSetlabels(GroupForURI objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.labels = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 7, objPC.labels, val);
    }
  }

  private static Date dnGetmodified(GroupForURI objPC) {
    // This is the same load check as dnGetarchived, applied to field 8. getModified can call it
    // twice, and each call may consult the StateManager.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 8)) {
      return (Date)objPC.dnStateManager.getObjectField(objPC, 8, objPC.modified);
    }
    return objPC.modified;
  }

  private static void dnSetmodified(GroupForURI objPC, Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.modified = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 8, objPC.modified, val);
    }
  }

  private static String dnGettitle(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 9)) {
      return objPC.dnStateManager.getStringField(objPC, 9, objPC.title);
    }
    return objPC.title;
  }

  private static void dnSettitle(GroupForURI objPC, String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.title = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 9, objPC.title, val);
    }
  }

  private static URI dnGeturi(GroupForURI objPC) {
    // Field 10 is loaded on demand like the others, and the result is cast to URI.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 10)) {
      return (URI)objPC.dnStateManager.getObjectField(objPC, 10, objPC.uri);
    }
    return objPC.uri;
  }

  private static void dnSeturi(GroupForURI objPC, URI val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.uri = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 10, objPC.uri, val);
    }
  }

  private static XLink dnGetxlink(GroupForURI objPC) {
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 11)) {
      return (XLink)objPC.dnStateManager.getObjectField(objPC, 11, objPC.xlink);
    }
    return objPC.xlink;
  }

  private static void dnSetxlink(GroupForURI objPC, XLink val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.xlink = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 11, objPC.xlink, val);
    }
  }
}
