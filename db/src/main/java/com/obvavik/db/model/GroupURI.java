/*
 * GroupURI is a persistent record of a URI made of scheme, port, path and an optional Host, linked
 * to groups through GroupURIForGroup entries, and it can judge whether it points outside the
 * current site. Every getter and setter goes through a private static accessor that uses the
 * DataNucleus StateManager when one is attached and touches the plain field otherwise. The runtime
 * names fields by index 0 to 5 in the order of dnFieldNames, and the replace, provide, copy and
 * accessor methods all rely on that same numbering. Identity is the single Long id, wrapped in a
 * LongId.
 */
package com.obvavik.db.model;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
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
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

/***************************************************************************************
 * A URI to documents that do not have a DocumentSeek equivalent.
 *
 * URIs are really composed of a scheme and path and some higher level constructs such
 * as hosts and ports. URIS may be stored with an associated host if that results in a
 * shorter storage space. The combination of host and path, port, or scheme do not have
 * to be unique, so there may be many GroupURI instances for a given set of host, port,
 * scheme & path.
 *
 * The combination of path, scheme, port & host must be unique in GroupURI for GroupURIs
 * that are localised in respect to the current URL/Site. This unique point is not
 * enforced in the model.
 */
public final class GroupURI extends DBObject implements Persistable {

  /**
   * The groups this URI belongs to.
   */
  private Collection<GroupURIForGroup> groups = new HashSet<GroupURIForGroup>();

  /**
   * Managed field number 1. Like groups, it is loaded on first read whenever a state manager is
   * attached, whatever the value of dnFlags.
   */
  private Host host;
  private Long id;

  /**
   * Null while the object is transient; every dn* query then returns null or false, and every
   * accessor reads or writes the field directly.
   */
  protected transient StateManager dnStateManager;
  /**
   * Set to 1 when a state manager is first attached. The path, port and scheme accessors only
   * consult the manager while this is nonzero.
   */
  protected transient byte dnFlags;
  /**
   * The position of each name is its field number: groups 0, host 1, id 2, path 3, port 4, scheme
   * 5.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * Zero inherited fields, so this class's field numbers start at 0.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  static {
    // Registers the class and a blank instance with EnhancementHelper as soon as the class loads,
    // before any instance is persisted.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.GroupURI"), new GroupURI());
  }

  // Constructor
  // ---------------------------------------------------------------------------------------------------------//
  public static GroupURI create(Database db) throws CreateFailedException {
        // Returns a transient instance with no state manager, so any values set before insert are
        // stored straight into the fields.
        return new GroupURI();
  }

  @Override
  public GroupURI insert(Database db) throws InsertFailedException {
    // The cast relies on super.insert returning this same object type.
    return (GroupURI) super.insert(db);
  }


// Getters
// ---------------------------------------------------------------------------------------------------------//
  private String scheme;
  private String path;
  /**
   * id is read directly and never loaded through the state manager, unlike the other fields.
   */
  @Override
  public Long getId() {
    return dnGetid(this);
  }
  /**
   * @return value of scheme.
   */
  public String getScheme() {
    return dnGetscheme(this);
  }

  /**
   * @return value of path.
   */
  public String getPath() {
    return dnGetpath(this);
  }
  private Integer port;
  /**
   * @return value of port.
   */
  public Integer getPort() {
    return dnGetport(this);
  }

  /**
   * Set the port number.
   * @param newPort value to set.
   */
  public void setPort(Integer newPort) {
    dnSetport(this, newPort);
  }

  /**
   * Set the scheme.
   * @param newScheme to set
   */
  public void setScheme(String newScheme) {
    dnSetscheme(this, Helper.ensureNotEmpty(newScheme));
  }

  /**
   * Set the path. Must not be null.
   * @param newPath value to set
   */
  public void setPath(String newPath) {
    dnSetpath(this, Helper.ensureNotEmpty(newPath));
  }

  /**
   * @return value of host. If null, it implies it is the base URI host that is specified together with port & scheme.
   *
   * This means if it is not null, it must be a path on a host which is not the current site, else the BaseURI should be used.
   */
  public Host getHost() {
    return dnGethost(this);
  }

  /**
   * Set the host
   * @param h host to set.
   */
  public void setHost(Host h) {
    dnSethost(this, h);
  }

  /**
   * @return true if this uri is external to the current site.
   */
  public boolean isExternal() {
    // Delegates to the static test, so the instance and static forms always give the same answer.
    return GroupURI.isExternal(this);
  }

  /**
   * Gives the same result as isExternal under a get-prefixed name.
   */
  public boolean getExternal() {
    return GroupURI.isExternal(this);
  }

  /**
   * @return iterator to all the groups this GroupURI is linked to.
   */
  public Iterator<Group> getGroups() {
    // Iterates over the fresh list built by getGroupsCol, so calling remove on this iterator
    // leaves the links unchanged.
    return this.getGroupsCol().iterator();
  }

  public Collection<GroupURIForGroup> getGroupURIForGroupsCol() {
    // Returns a copy, so changes to it do not affect the links; use addGroups or removeGroups to
    // change them.
    return new ArrayList<GroupURIForGroup>(dnGetgroups(this));
  }

  /**
   * @return collection of groups that this GroupURI is linked to.
   */
  public Collection<Group> getGroupsCol() {
    Collection<Group> gps = new ArrayList<Group>();
    // Maps each link to its group in link order; two links to the same group give that group
    // twice.
    for (GroupURIForGroup gfg : (Collection<GroupURIForGroup>) dnGetgroups(this)) {
      gps.add(gfg.getGroup());
    }
    return gps;
  }

  public void addGroups(GroupURIForGroup newGroup) {
    // Goes through dnGetgroups so that the collection is loaded first when a state manager is
    // attached and the field is not yet loaded.
    dnGetgroups(this).add(newGroup);
  }

  public void removeGroups(GroupURIForGroup oldGroup) {
    dnGetgroups(this).remove(oldGroup);
  }

  /**
   * Removes only the first link whose group equals oldGroup; a null or unmatched group leaves the
   * links unchanged.
   */
  public void removeGroups(@Nullable Group oldGroup) {
    if (oldGroup == null)
      return;
    GroupURIForGroup theone = null;
    for (GroupURIForGroup gfg : (Collection<GroupURIForGroup>) dnGetgroups(this)) {
      if (gfg.getGroup().equals(oldGroup)) {
          theone = gfg;
          break;
      }
    }
    if (theone != null)
      dnGetgroups(this).remove(theone);
  }

  /**
   * Test whether the group URI represents a uri to an external document according to this site.
   * @param guri to be assessed
   * @return true if it is an external document URL.
   */
  public static boolean isExternal(@Nullable GroupURI guri) {
    // A missing GroupURI counts as internal.
    if (guri == null)
      return false;

    Host h = guri.getHost();
    // A host marked external decides the result at once. A null or internal host falls through to
    // the port, scheme and path checks.
    if (h != null && h.isExternal())
      return true;

    // Say the document port is 80, the scheme is "http" and the site prefix is "/site". Port 80,
    // "http" and "/site/a" give false, while port 8080 gives true. A null port or path throws
    // NullPointerException here.
    int webPort = Settings.getDocumentPort();
    String webScheme = Settings.getDocumentScheme();

    return webPort != guri.getPort().intValue() ||
        !webScheme.equals(guri.getScheme()) ||
        !guri.getPath().startsWith(GlobalSettings.getSitePrefix());
  }

  /**
   * Stores the LongId key into field number 2, which is id, through the supplied consumer.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    } else if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    } else {
      LongId o = (LongId)oid;
      fc.storeObjectField(2, o.getKey());
    }
  }


  /**
   * Used by dnNewInstance(sm, oid) to seed the id of a freshly made instance.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (oid instanceof LongId) {
      LongId o = (LongId)oid;
      this.id = o.getKey();
    } else {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
  }

  public void dnCopyKeyFieldsToObjectId(Object oid) {
    // With single-field identity the object id is built from id, never filled from this object, so
    // both overloads always throw.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }


  public final Object dnGetObjectId() {
    // Returns null for a transient object, which has no state manager.
    return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
  }

  public final Object dnGetVersion() {
    return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null;
  }
  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }

  }
  public final ExecutionContextReference dnGetExecutionContext() {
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
    return this.dnStateManager != null ? this.dnStateManager.isDirty(this) : false;
  }
  public final boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
  }
  public final boolean dnIsPersistent() {
    return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
  }
  public final boolean dnIsTransactional() {
    return this.dnStateManager != null ? this.dnStateManager.isTransactional(this): false;
  }

  /**
   * Does nothing when no state manager is attached.
   */
  public void dnMakeDirty(String fieldName) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  public Object dnNewObjectIdInstance() {
    // Wraps the current id value together with the runtime class.
    return new LongId(this.getClass(),id);
  }

  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    } else {
      // A String key is handed to LongId's String constructor, and any other key is cast to Long,
      // so a different type throws ClassCastException.
      return !(key instanceof String) ? new LongId(this.getClass(), (Long)key) : new LongId(this.getClass(), (String)key);
    }
  }

  /**
   * Provides fields from the last index to the first; an empty array does nothing.
   */
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    } else {
      int i = indices.length - 1;
      if (i >= 0) {
        do {
          this.dnProvideField(indices[i]);
        } while(--i >= 0);
      }

    }
  }
  /**
   * Replaces fields from the first index to the last; an empty array does nothing.
   */
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    } else {
      int i = indices.length;
      if (i > 0) {
        int j = 0;

        do {
          this.dnReplaceField(indices[j]);
        } while(++j < i);

      }
    }
  }
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }

  }
  /**
   * Synchronized so that attachment cannot race. The first attachment sets dnFlags to 1, which
   * turns on state-manager access for path, port and scheme; after that, the current manager
   * returns the replacement.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }

  }
  public boolean dnIsDetached() {
    // Always false: this class keeps no detached state.
    return false;
  }
  /**
   * The new instance has default field values, flags set to 1 and the given manager, and it is not
   * yet registered with EnhancementHelper.
   */
  public Persistable dnNewInstance(StateManager sm) {
    GroupURI result = new GroupURI();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }
  public Persistable dnNewInstance(StateManager sm, Object oid) {
    GroupURI result = new GroupURI();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * Takes the value for a field number from the state manager; numbers outside 0 to 5 throw
   * IllegalArgumentException.
   */
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    } else {
      switch(index) {
        case 0:
          this.groups = (Collection)this.dnStateManager.replacingObjectField(this, index);
          break;
        case 1:
          this.host = (Host)this.dnStateManager.replacingObjectField(this, index);
          break;
        case 2:
          this.id = (Long)this.dnStateManager.replacingObjectField(this, index);
          break;
        case 3:
          this.path = this.dnStateManager.replacingStringField(this, index);
          break;
        case 4:
          this.port = (Integer)this.dnStateManager.replacingObjectField(this, index);
          break;
        case 5:
          this.scheme = this.dnStateManager.replacingStringField(this, index);
          break;
        default:
          throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
      }

    }
  }
  /**
   * Hands the current value of a field number to the state manager, using the same numbering as
   * dnReplaceField.
   */
  public void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    } else {
      switch(index) {
        case 0:
          this.dnStateManager.providedObjectField(this, index, this.groups);
          break;
        case 1:
          this.dnStateManager.providedObjectField(this, index, this.host);
          break;
        case 2:
          this.dnStateManager.providedObjectField(this, index, this.id);
          break;
        case 3:
          this.dnStateManager.providedStringField(this, index, this.path);
          break;
        case 4:
          this.dnStateManager.providedObjectField(this, index, this.port);
          break;
        case 5:
          this.dnStateManager.providedStringField(this, index, this.scheme);
          break;
        default:
          throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
      }

    }
  }
  /**
   * Copies raw field values without going through the state manager, so groups ends up as the same
   * collection object in both instances.
   */
  protected final void dnCopyField(GroupURI obj, int index) {
    switch(index) {
      case 0:
        this.groups = obj.groups;
        break;
      case 1:
        this.host = obj.host;
        break;
      case 2:
        this.id = obj.id;
        break;
      case 3:
        this.path = obj.path;
        break;
      case 4:
        this.port = obj.port;
        break;
      case 5:
        this.scheme = obj.scheme;
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }

  }
  /**
   * Requires both objects to share one state manager, then copies the listed fields from the last
   * index to the first.
   */
  public void dnCopyFields(Object obj, int[] indices) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    } else if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    } else if (!(obj instanceof GroupURI)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.GroupURI");
    } else {
      GroupURI other = (GroupURI)obj;
      if (this.dnStateManager != other.dnStateManager) {
        throw new IllegalArgumentException("state managers do not match");
      } else {
        int i = indices.length - 1;
        if (i >= 0) {
          do {
            this.dnCopyField(other, indices[i]);
          } while(--i >= 0);
        }
      }
    }
  }
  private static final String[] __dnFieldNamesInit() {
    return new String[]{"groups", "host", "id", "path", "port", "scheme"};
  }
  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }
  /**
   * Zero inherited fields plus six managed ones give the field numbers 0 to 5 used in the
   * switches.
   */
  protected static int dnGetManagedFieldCount() {
    return 6;
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so the static initializer fails with
   * an Error instead of a checked exception.
   */
  public static Class ___dn$loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }

  private static Collection dnGetgroups(GroupURI objPC) {
    // Asks the manager for groups only while it is attached and field 0 is not loaded; otherwise
    // it returns the field as it stands.
    return objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 0) ? (Collection)objPC.dnStateManager.getObjectField(objPC, 0, objPC.groups) : objPC.groups;
  }

  private static void dnSetgroups(GroupURI objPC, Collection val) {
    if (objPC.dnStateManager == null) {
      objPC.groups = val;
    } else {
      // With a manager attached, the manager receives both the old and the new value, so it
      // performs the store itself.
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.groups, val);
    }

  }

  private static Host dnGethost(GroupURI objPC) {
    return objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 1) ? (Host)objPC.dnStateManager.getObjectField(objPC, 1, objPC.host) : objPC.host;
  }

  private static void dnSethost(GroupURI objPC, Host val) {
    if (objPC.dnStateManager == null) {
      objPC.host = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 1, objPC.host, val);
    }

  }

  private static Long dnGetid(GroupURI objPC) {
    return objPC.id;
  }

  /**
   * Routes the change through the manager as field number 2 when one is attached, and otherwise
   * assigns it directly.
   */
  private static void dnSetid(GroupURI objPC, Long val) {
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.id, val);
    }

  }

  private static String dnGetpath(GroupURI objPC) {
    // Path, port and scheme are loaded through the manager only when dnFlags is positive, a
    // manager is attached and the field is not yet loaded.
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 3) ? objPC.dnStateManager.getStringField(objPC, 3, objPC.path) : objPC.path;
  }

  private static void dnSetpath(GroupURI objPC, String val) {
    // With nonzero flags and a manager attached, the manager receives both the old and the new
    // value; otherwise the value is assigned directly.
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 3, objPC.path, val);
    } else {
      objPC.path = val;
    }

  }

  private static Integer dnGetport(GroupURI objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 4) ? (Integer)objPC.dnStateManager.getObjectField(objPC, 4, objPC.port) : objPC.port;
  }

  private static void dnSetport(GroupURI objPC, Integer val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.port, val);
    } else {
      objPC.port = val;
    }

  }

  private static String dnGetscheme(GroupURI objPC) {
    return objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 5) ? objPC.dnStateManager.getStringField(objPC, 5, objPC.scheme) : objPC.scheme;
  }

  private static void dnSetscheme(GroupURI objPC, String val) {
    if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
      objPC.dnStateManager.setStringField(objPC, 5, objPC.scheme, val);
    } else {
      objPC.scheme = val;
    }

  }

}
