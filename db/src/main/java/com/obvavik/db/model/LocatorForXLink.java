/*
 * Lets DataNucleus persist one end of an XLink (the locator it points to, with that end's label,
 * role and title) under a single Long identity. Field numbers are alphabetical positions in
 * dnFieldNames: id 0, label 1, locator 2, role 3, title 4 and xlink 5. The String accessors for
 * label, role and title defer to the state manager only when dnFlags allows it, whereas the
 * locator and xlink accessors defer whenever a manager is attached. DataNucleus fills, reads and
 * copies fields by number through dnReplaceField, dnProvideField and dnCopyField, so the names
 * array, the count and each switch must stay in step.
 */
package com.obvavik.db.model;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;

/**
 * Links an XLink to a locator (a URI and fragment) with the role, label and title of that end of
 * the link; persisted through DataNucleus with a single Long id as its object identity.
 */
public final class LocatorForXLink extends DBObject implements Persistable {

  /**
   * Field number 0; it has no setter and is filled only by DataNucleus through the key-copy
   * methods or dnReplaceField.
   */
  private Long id;

  /**
   * Field number 1; like role (3) and title (4), its accessors look at dnFlags.
   */
  private String label;

  /**
   * Field number 2; its accessors ignore dnFlags.
   */
  private Locator locator;

  private String role;

  private String title;

  /**
   * Field number 5, the last in dnFieldNames.
   */
  private XLink xlink;

  @Override
  public Long getId() {
    // Reads the field directly, so an unmanaged object returns null until a key is copied in.
    return dnGetid(this);
  }

  public String getLabel() {
    // Deferred to the manager only when dnFlags is above 0 and the field is not loaded.
    return dnGetlabel(this);
  }

  public Locator getLocator() {
    // Deferred whenever a manager is attached and field 2 is not loaded, whatever dnFlags holds.
    return dnGetlocator(this);
  }

  public String getRole() {
    return dnGetrole(this);
  }

  public String getTitle() {
    return dnGettitle(this);
  }

  public XLink getXLink() {
    return dnGetxlink(this);
  }

  public void setLocator(Locator value) {
    // Example: with a manager attached and dnFlags 0, this call still goes through the manager,
    // while setLabel on the same object writes its field directly.
    dnSetlocator(this, value);
  }

  public void setXLink(XLink value) {
    dnSetxlink(this, value);
  }

  public void setLabel(String value) {
    // Label, role and title are stored without any checks; null is accepted.
    dnSetlabel(this, value);
  }

  public void setRole(String value) {
    dnSetrole(this, value);
  }

  public void setTitle(String value) {
    dnSettitle(this, value);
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
    // Stores the LongId key as field number 0; any other identity, or null, throws
    // ClassCastException.
    fc.storeObjectField(0, ((LongId)oid).getKey());
  }

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    // Copies the key straight into id; dnNewInstance(sm, oid) calls this.
    this.id = ((LongId)oid).getKey();
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // A LongId holds its key directly, so both overloads reject copying fields into an identity.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  @Override
  public final Object dnGetObjectId() {
    // These queries answer null or false for an object with no manager.
    return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
  }

  @Override
  public final Object dnGetVersion() {
    return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    // Does nothing until a manager is attached.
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
    // Ignored for an unmanaged object.
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  @Override
  public Object dnNewObjectIdInstance() {
    // Uses the id field as it stands and the runtime class.
    return new LongId(this.getClass(), this.id);
  }

  @Override
  public Object dnNewObjectIdInstance(Object key) {
    // A null key is refused. A String goes to LongId's String constructor, and any other type must
    // be a Long or the cast throws ClassCastException.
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
    // Runs from the last index down: {1, 4} provides title and then label.
    for (int i = indices.length - 1; i >= 0; i--) dnProvideField(indices[i]);
  }

  @Override
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    // Runs in the given order.
    for (int i = 0; i < indices.length; i++) dnReplaceField(indices[i]);
  }

  @Override
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      // The resulting value governs only the label, role and title accessors in this class.
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  @Override
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    // Synchronized per object. A current manager decides its replacement, while a first manager is
    // attached directly with dnFlags set to 1.
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  @Override
  public boolean dnIsDetached() {
    // Never reports the object as detached.
    return false;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm) {
    // The manager is set directly with dnFlags 1; dnReplaceStateManager is not involved.
    LocatorForXLink result = new LocatorForXLink();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  @Override
  public Persistable dnNewInstance(StateManager sm, Object oid) {
    LocatorForXLink result = new LocatorForXLink();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    // A non-LongId oid throws ClassCastException once the instance is built.
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  @Override
  public void dnReplaceField(int index) {
    // Fills one field from the attached manager; for example, index 4 takes title from
    // replacingStringField. An index above 5 or below 0 throws IllegalArgumentException.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.id = (Long)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 1:
        this.label = this.dnStateManager.replacingStringField(this, index);
        break;
      case 2:
        this.locator = (Locator)this.dnStateManager.replacingObjectField(this, index);
        break;
      case 3:
        this.role = this.dnStateManager.replacingStringField(this, index);
        break;
      case 4:
        this.title = this.dnStateManager.replacingStringField(this, index);
        break;
      case 5:
        this.xlink = (XLink)this.dnStateManager.replacingObjectField(this, index);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnProvideField(int index) {
    // Passes raw field values to the manager, so no lazy fetch is triggered.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 1:
        this.dnStateManager.providedStringField(this, index, this.label);
        break;
      case 2:
        this.dnStateManager.providedObjectField(this, index, this.locator);
        break;
      case 3:
        this.dnStateManager.providedStringField(this, index, this.role);
        break;
      case 4:
        this.dnStateManager.providedStringField(this, index, this.title);
        break;
      case 5:
        this.dnStateManager.providedObjectField(this, index, this.xlink);
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  /**
   * Copies references only, so both objects share the same Locator and XLink.
   */
  protected final void dnCopyField(LocatorForXLink obj, int index) {
    switch (index) {
      case 0:
        this.id = obj.id;
        break;
      case 1:
        this.label = obj.label;
        break;
      case 2:
        this.locator = obj.locator;
        break;
      case 3:
        this.role = obj.role;
        break;
      case 4:
        this.title = obj.title;
        break;
      case 5:
        this.xlink = obj.xlink;
        break;
      default:
        throw new IllegalArgumentException("out of field index :" + index);
    }
  }

  @Override
  public void dnCopyFields(Object obj, int[] indices) {
    // Requires an attached manager, a non-null array, a LocatorForXLink and the same manager on
    // both objects, in that order; copying then runs from the last index down.
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof LocatorForXLink)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.LocatorForXLink");
    }
    LocatorForXLink other = (LocatorForXLink)obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = indices.length - 1; i >= 0; i--) dnCopyField(other, indices[i]);
  }

  static {
    // Runs when the class is initialized, before dnFieldNames and dnInheritedFieldCount, which are
    // declared below it, are assigned.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.LocatorForXLink"), new LocatorForXLink());
  }

  /**
   * Transient, so Java serialization leaves it out.
   */
  protected transient StateManager dnStateManager;

  /**
   * Is 0 after construction and 1 after the first attach; later it holds the manager's
   * replacingFlags value.
   */
  protected transient byte dnFlags;

  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  private static final String[] __dnFieldNamesInit() {
    // Positions in this array are the numbers used in every switch.
    return new String[]{"id", "label", "locator", "role", "title", "xlink"};
  }

  protected static int __dnGetInheritedFieldCount() {
    // DBObject contributes no managed fields, so this class's numbering starts at 0.
    return 0;
  }

  protected static int dnGetManagedFieldCount() {
    // Must match the six names in dnFieldNames.
    return 6;
  }

  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an unchecked NoClassDefFoundError with the same message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Long dnGetid(LocatorForXLink objPC) {
    // No manager check is made for the key.
    return objPC.id;
  }

  private static String dnGetlabel(LocatorForXLink objPC) {
    // Example: with dnFlags 1 and label not loaded, getStringField supplies it; with dnFlags 0 the
    // field is returned even if a manager is attached.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1)) {
      return objPC.dnStateManager.getStringField(objPC, 1, objPC.label);
    }
    return objPC.label;
  }

  private static Locator dnGetlocator(LocatorForXLink objPC) {
    // Defers on any attached manager when field 2 is not loaded.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2)) {
      return (Locator)objPC.dnStateManager.getObjectField(objPC, 2, objPC.locator);
    }
    return objPC.locator;
  }

  private static void dnSetlocator(LocatorForXLink objPC, Locator val) {
    // An unmanaged object stores the value directly, while a managed one passes the old and new
    // Locator to setObjectField.
    if (objPC.dnStateManager == null) {
      objPC.locator = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.locator, val);
    }
  }

  private static String dnGetrole(LocatorForXLink objPC) {
    // Same dnFlags rule as label, for field number 3.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3)) {
      return objPC.dnStateManager.getStringField(objPC, 3, objPC.role);
    }
    return objPC.role;
  }

  private static String dnGettitle(LocatorForXLink objPC) {
    // Same dnFlags rule, for field number 4.
    if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4)) {
      return objPC.dnStateManager.getStringField(objPC, 4, objPC.title);
    }
    return objPC.title;
  }

  private static XLink dnGetxlink(LocatorForXLink objPC) {
    // Like locator, this ignores dnFlags; field number 5.
    if (objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 5)) {
      return (XLink)objPC.dnStateManager.getObjectField(objPC, 5, objPC.xlink);
    }
    return objPC.xlink;
  }

  private static void dnSetxlink(LocatorForXLink objPC, XLink val) {
    // The write goes through the manager whenever one is attached.
    if (objPC.dnStateManager == null) {
      objPC.xlink = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.xlink, val);
    }
  }

  private static void dnSetlabel(LocatorForXLink objPC, String val) {
    // Written directly when unmanaged or when dnFlags is 0; otherwise the manager gets the old and
    // new label.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.label = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 1, objPC.label, val);
    }
  }

  private static void dnSetrole(LocatorForXLink objPC, String val) {
    // Same write rule, for field number 3.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.role = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.role, val);
    }
  }

  private static void dnSettitle(LocatorForXLink objPC, String val) {
    // Same write rule, for field number 4.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.title = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 4, objPC.title, val);
    }
  }
}
