/*
 * Represents a stored locator: a publication URI, an optional fragment and behavior, an accepted
 * flag, and two sets of links that refer to it. The public accessors normalize fragments that
 * equal "default" in any letter case and hand out copies of collections. Every field read and
 * write goes through the private static dn accessors, which use the DataNucleus StateManager once
 * one is attached and the plain fields otherwise. The state manager addresses fields by number 0
 * to 6, in the order of __dnFieldNamesInit, so the switch statements, the name array and
 * dnGetManagedFieldCount must stay aligned. Identity is the single Long id wrapped in a LongId.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * __dnGetInheritedFieldCount returns 0, so no managed fields are counted from DBObject and this
 * class's field numbering starts at 0.
 */
public final class Locator extends DBObject implements Persistable {

  /**
   * Canonical spelling used by getFragment and setFragment; a fragment matching it in any case,
   * such as "DEFAULT" or "Default", is replaced by this exact string.
   */
  private static final String DEFAULT = "default";

  /**
   * The fragment for a link.
   */
  private @Nullable String fragment;

  /**
   * The URI of the locator for a publication
   */
  private URI uri;

  /**
   * The id of the locator.
   */
  private Long id;

  /**
   * The collection of xlinks using this locator.
   */
  private Collection<LocatorForXLink> xlinksForLocator = new HashSet<LocatorForXLink>();

  /**
   * The collection of publications using this locator.
   */
  private Collection<XLink> publications = new HashSet<XLink>();

  /**
   * New locators start accepted; a state manager can overwrite the value through dnReplaceField
   * index 0.
   */
  private Boolean accepted = Boolean.TRUE;

  /**
   * The behavior for this link
   */
  private @Nullable String behavior;

  /**
   * Create a new instance of a locator
   * @return the created instance
   */
  public static Locator create(Database database) throws CreateFailedException {
    // The new object has no state manager and dnFlags 0, so its accessors read and write the
    // fields directly.
    return new Locator();
  }

  @Override
  public Locator insert(Database db) throws InsertFailedException {
    // Narrows the superclass result to Locator; the cast throws ClassCastException if the
    // superclass returns any other type.
    return (Locator) super.insert(db);
  }

  @Override
  public Long getId() {
    // dnGetid never asks the state manager to load the id; it always returns the field as it
    // currently stands.
    return dnGetid(this);
  }

  /**
   * @return the fragment of this locator; any case of 'default' is returned as 'default'.
   */
  public @Nullable String getFragment() {
    // The match ignores case, so a stored "Default" comes back as "default", while null or any
    // other value comes back as stored.
    if (DEFAULT.equalsIgnoreCase(dnGetfragment(this))) return DEFAULT;
    else return dnGetfragment(this);
  }

  public Boolean getAccepted() {
    // dnGetaccepted loads field 0 through the state manager only when one is attached, dnFlags is
    // positive and the field is not yet loaded.
    return dnGetaccepted(this);
  }

  public String getBehavior() {
    return dnGetbehavior(this);
  }

  public void setAccepted(Boolean newAccepted) {
    // With a state manager attached and nonzero flags, the write goes through setObjectField with
    // the old and new value; otherwise the field is assigned directly.
    dnSetaccepted(this, newAccepted);
  }

  /**
   * Set the fragment for this locator; any case of 'default' is stored as 'default'.
   * @param newFragment The fragment.
   */
  public void setFragment(String newFragment) {
    // A null argument fails equalsIgnoreCase and takes the else branch, so it is handed to
    // Helper.ensureNotEmpty rather than stored as the constant.
    if (DEFAULT.equalsIgnoreCase(newFragment)) {
      // Stores the constant, so "DEFAULT" and "default" end up as the same stored value.
      dnSetfragment(this, DEFAULT);
    } else {
      dnSetfragment(this, Helper.ensureNotEmpty(newFragment));
    }
  }

  public void setBehavior(String newBehavior) {
    dnSetbehavior(this, Helper.ensureNotEmpty(newBehavior));
  }

  public Iterator<LocatorForXLink> getXLinksForLocator() {
    // Iterates over a snapshot, so Iterator.remove changes only the copy, not the locator's
    // collection.
    return getXLinksForLocatorCol().iterator();
  }

  public Iterator<LocatorForXLink> getXLinksForLocator(Object predicate) {
    return getXLinksForLocatorCol(predicate).iterator();
  }

  public Collection<LocatorForXLink> getXLinksForLocatorCol() {
    // Copies the collection, loading it first if needed; callers may change the copy without
    // touching the locator, and later changes to the locator do not appear in it.
    return new ArrayList<LocatorForXLink>(dnGetxlinksForLocator(this));
  }

  public Collection<LocatorForXLink> getXLinksForLocatorCol(Object predicate) {
    try {
      // Rather than walking the in-memory collection, this queries LocatorForXLink objects whose
      // locator id equals the lid parameter, passing the predicate to PSQuery with the filter.
      PSQuery<LocatorForXLink> pq = new PSQuery<LocatorForXLink>(LocatorForXLink.class, "this.locator.id == lid", predicate);

      // Binds lid to this locator's id, so the query matches links of the stored row with that id.
      pq.addParameter("long lid", getId());

      return pq.execute();
    } catch (QueryFailedException e) {
      // A failed query is logged and reported to the caller as an unchecked exception, so it is
      // not mistaken for a locator with no links.
      DatabaseQuery.logDatabaseException(e);
      throw new IllegalStateException("Query for links of " + this + " failed", e);
    }
  }

  /**
   * @return a copy of the publications linked on this locator.
   */
  public Collection<XLink> getPublications() {
    // Changes to the returned list do not reach the locator; use addPublications and
    // removePublications for that.
    return new ArrayList<XLink>(dnGetpublications(this));
  }

  public void addXLinksForLocator(LocatorForXLink newXLinksForLocator) {
    // Adding the link here and setting its locator on the next line keep both ends of the relation
    // consistent.
    dnGetxlinksForLocator(this).add(newXLinksForLocator);
    newXLinksForLocator.setLocator(this);
  }

  /**
   * Add an XLink using this locator for the publication URI.
   * @param newXLink the XLink using this locator.
   */
  public boolean addPublications(XLink newXLink) {
    // Returns the collection's own add result; with the initial HashSet that is false when an
    // equal XLink is already present.
    return dnGetpublications(this).add(newXLink);
  }

  public void removeXLinksForLocator(LocatorForXLink oldXLinksForLocator) {
    // Removing a link that is not in the collection leaves the collection unchanged.
    dnGetxlinksForLocator(this).remove(oldXLinksForLocator);
  }

  /**
   * Remove an XLink using this locator for the publication URI.
   * @param oldXLink the XLink to remove.
   */
  public void removePublications(XLink oldXLink) {
    dnGetpublications(this).remove(oldXLink);
  }

  /**
   * @return the URI of the remote publication associated with this link.
   */
  public URI getURI() {
    // Unlike the accessors for accepted, behavior and fragment, dnGeturi ignores dnFlags and asks
    // the state manager whenever field 5 is not loaded.
    return dnGeturi(this);
  }

  /**
   * @param uri the URI of the remote publication associated with this link.
   */
  public void setURI(URI uri) {
    dnSeturi(this, uri);
  }

  @Override
  public String toString() {
    // Uses the raw values, so id 42 with stored fragment "Default" prints as "locator:42
    // (Default)"; the fragment may be loaded from the state manager first.
    return "locator:" + dnGetid(this)+" (" +dnGetfragment(this)+')';
  }

	/**
	 * Passes the LongId key to the consumer as field 3, the id; any other identity type is
	 * rejected with ClassCastException.
	 */
	@Override public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
		if (fc == null) {
			throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
		}
		if (!(oid instanceof LongId)) {
			throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
		}
		LongId o = (LongId)oid;
		fc.storeObjectField(3, o.getKey());
	}

	/**
	 * Writes the key straight into the id field without the state manager; dnNewInstance(sm, obj)
	 * relies on this to seed identity.
	 */
	protected void dnCopyKeyFieldsFromObjectId(Object oid) {
		if (!(oid instanceof LongId)) {
			throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
		}
		LongId o = (LongId)oid;
		this.id = o.getKey();
	}

	@Override public void dnCopyKeyFieldsToObjectId(Object oid) {
		// Identity is a single Long field, so copying fields into an object id is not supported
		// and both overloads always throw.
		throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	@Override public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object paramObject) {
		throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	@Override public final Object dnGetObjectId() {
		// This and the status queries below delegate to the state manager; an unmanaged instance
		// reports null for ids, version and execution context and false for every status flag.
		if (this.dnStateManager != null) {
			return this.dnStateManager.getObjectId(this);
		}
		return null;
	}

	@Override public final Object dnGetVersion() {
		if (this.dnStateManager != null) {
			return this.dnStateManager.getVersion(this);
		}
		return null;
	}

	protected final void dnPreSerialize() {
		if (this.dnStateManager != null) {
			this.dnStateManager.preSerialize(this);
		}
	}

	@Override public final ExecutionContextReference dnGetExecutionContext() {
		return this.dnStateManager != null ? this.dnStateManager.getExecutionContextReference() : null;
	}

	@Override public final StateManager dnGetStateManager() {
		return this.dnStateManager;
	}

	@Override public final Object dnGetTransactionalObjectId() {
		return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
	}

	@Override public final boolean dnIsDeleted() {
		return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
	}

	@Override public final boolean dnIsDirty() {
		if (this.dnStateManager != null) {
			return this.dnStateManager.isDirty(this);
		}
		return false;
	}

	@Override public final boolean dnIsNew() {
		return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
	}

	@Override public final boolean dnIsPersistent() {
		return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
	}

	@Override public final boolean dnIsTransactional() {
		return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
	}

	@Override public void dnMakeDirty(String fieldName) {
		if (this.dnStateManager != null) {
			this.dnStateManager.makeDirty(this, fieldName);
		}
	}

	@Override public Object dnNewObjectIdInstance() {
		// Builds the identity from the id field as it currently stands.
		return new LongId(getClass(), this.id);
	}

	@Override public Object dnNewObjectIdInstance(Object key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		// A String key goes to the String constructor of LongId; any other key is cast to Long, so
		// for example an Integer throws ClassCastException.
		if (!(key instanceof String)) {
			return new LongId(getClass(), (Long)key);
		}
		return new LongId(getClass(), (String)key);
	}

	@Override public final void dnProvideFields(int[] indices) {
		if (indices == null) {
			throw new IllegalArgumentException("argment is null");
		}
		// Visits indices from last to first: {2, 5} provides field 5 and then field 2; an empty
		// array does nothing.
		int i = indices.length - 1;
		if (i >= 0) {
			do { dnProvideField(indices[i]);
			} while (--i >= 0);
		}
	}

	@Override public final void dnReplaceFields(int[] indices) {
		if (indices == null) {
			throw new IllegalArgumentException("argument is null");
		}
		// Unlike dnProvideFields this walks forward, so {2, 5} replaces field 2 and then field 5.
		int i = indices.length;
		if (i > 0) {
			int j = 0;
			do { dnReplaceField(indices[j]);
			} while (++j < i);
		}
	}

	@Override public final void dnReplaceFlags() {
		if (this.dnStateManager != null) {
			// Flags are refreshed only while a state manager is attached.
			this.dnFlags = this.dnStateManager.replacingFlags(this);
		}
	}

	@Override public final synchronized void dnReplaceStateManager(StateManager sm) {
		if (this.dnStateManager != null) {
			// The current manager decides its successor through replacingStateManager; on first
			// attachment sm is stored and dnFlags set to 1, which makes the accepted, behavior and
			// fragment accessors start consulting it.
			this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
		} else {
			this.dnStateManager = sm;this.dnFlags = 1;
		}
	}

	@Override public boolean dnIsDetached() {
		// Instances of this class always report that they are not detached.
		return false;
	}

	@Override public Persistable dnNewInstance(StateManager sm) {
		Locator result = new Locator();
		// The instance is bound to sm with flags 1 directly, without going through
		// dnReplaceStateManager.
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	@Override public Persistable dnNewInstance(StateManager sm, Object obj) {
		Locator result = new Locator();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		// The oid must be a LongId, otherwise ClassCastException; its key becomes the id.
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override public void dnReplaceField(int index) {
		if (this.dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		// Numbers follow __dnFieldNamesInit: 0 accepted, 1 behavior, 2 fragment, 3 id, 4
		// publications, 5 uri, 6 xlinksForLocator; any other number throws
		// IllegalArgumentException.
		switch (index) {
		case 0: 
			this.accepted = ((Boolean)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 1: 
			this.behavior = this.dnStateManager.replacingStringField(this, index);
			break;
		case 2: 
			this.fragment = this.dnStateManager.replacingStringField(this, index);
			break;
		case 3: 
			this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 4: 
			this.publications = ((Collection)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 5: 
			this.uri = ((URI)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 6: 
			this.xlinksForLocator = ((Collection)this.dnStateManager.replacingObjectField(this, index));
			break;
		default: 
			throw new IllegalArgumentException("out of field index :" + index);
		}
	}

	@Override public void dnProvideField(int index) {
		if (this.dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		// Same numbering as dnReplaceField, but here the current value is pushed to the state
		// manager instead of a new one pulled in.
		switch (index) {
		case 0: 
			this.dnStateManager.providedObjectField(this, index, this.accepted);
			break;
		case 1: 
			this.dnStateManager.providedStringField(this, index, this.behavior);
			break;
		case 2: 
			this.dnStateManager.providedStringField(this, index, this.fragment);
			break;
		case 3: 
			this.dnStateManager.providedObjectField(this, index, this.id);
			break;
		case 4: 
			this.dnStateManager.providedObjectField(this, index, this.publications);
			break;
		case 5: 
			this.dnStateManager.providedObjectField(this, index, this.uri);
			break;
		case 6: 
			this.dnStateManager.providedObjectField(this, index, this.xlinksForLocator);
			break;
		default: 
			throw new IllegalArgumentException("out of field index :" + index);
		}
	}

	protected final void dnCopyField(Locator obj, int index) {
		switch (index) {
		case 0: 
			this.accepted = obj.accepted;
			break;
		case 1: 
			this.behavior = obj.behavior;
			break;
		case 2: 
			this.fragment = obj.fragment;
			break;
		case 3: 
			this.id = obj.id;
			break;
		case 4: 
			// Copies collection references, not contents, so both locators share the same
			// collection object afterwards.
			this.publications = obj.publications;
			break;
		case 5: 
			this.uri = obj.uri;
			break;
		case 6: 
			this.xlinksForLocator = obj.xlinksForLocator;
			break;
		default: 
			throw new IllegalArgumentException("out of field index :" + index);
		}
	}

	@Override public void dnCopyFields(Object obj, int[] fieldNumbers) {
		if (this.dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		if (fieldNumbers == null) {
			throw new IllegalStateException("fieldNumbers is null");
		}
		if (!(obj instanceof Locator)) {
			throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Locator");
		}
		Locator other = (Locator)obj;
		// Copying is allowed only between instances sharing one state manager; fields are then
		// copied from the last index to the first.
		if (this.dnStateManager != other.dnStateManager) {
			throw new IllegalArgumentException("state managers do not match");
		}
		int i = fieldNumbers.length - 1;
		if (i >= 0) {
			do { dnCopyField(other, fieldNumbers[i]);
			} while (--i >= 0);
		}
	}

	private static final String[] __dnFieldNamesInit() {
		return new String[]{"accepted", "behavior", "fragment", "id", "publications", "uri", "xlinksForLocator"};
	}

	protected static int dnGetManagedFieldCount() {
		// Must equal the length of the field name array and the number of switch cases.
		return 7;
	}

	 public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as NoClassDefFoundError, an Error rather than a checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	 private static Boolean dnGetaccepted(Locator objPC) {
		// Loads through the state manager only when flags are positive, a manager is attached and
		// field 0 is not loaded; otherwise returns the in-memory value.
		if ((objPC.dnFlags > 0) && 
				(objPC.dnStateManager != null) && 
				(!objPC.dnStateManager.isLoaded(objPC, 0))) {
			return (Boolean)objPC.dnStateManager.getObjectField(objPC, 0, objPC.accepted);
		}
		return objPC.accepted;
	}

	 private static void dnSetaccepted(Locator objPC, Boolean val) {
		// Writes directly when flags are zero or no manager is attached; otherwise the manager
		// receives both the old and the new value.
		if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
			objPC.accepted = val;
		} else {
			objPC.dnStateManager.setObjectField(objPC, 0, objPC.accepted, val);
		}
	}

	 private static String dnGetbehavior(Locator objPC) {
		if ((objPC.dnFlags > 0) && 
				(objPC.dnStateManager != null) && 
				(!objPC.dnStateManager.isLoaded(objPC, 1))) {
			return objPC.dnStateManager.getStringField(objPC, 1, objPC.behavior);
		}
		return objPC.behavior;
	}

	 private static void dnSetbehavior(Locator objPC, String val) {
		if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
			objPC.behavior = val;
		} else {
			objPC.dnStateManager.setStringField(objPC, 1, objPC.behavior, val);
		}
	}

	 private static String dnGetfragment(Locator objPC) {
		if ((objPC.dnFlags > 0) && 
				(objPC.dnStateManager != null) && 
				(!objPC.dnStateManager.isLoaded(objPC, 2))) {
			return objPC.dnStateManager.getStringField(objPC, 2, objPC.fragment);
		}
		return objPC.fragment;
	}

	 private static void dnSetfragment(Locator objPC, String val) {
		if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
			objPC.fragment = val;
		} else {
			objPC.dnStateManager.setStringField(objPC, 2, objPC.fragment, val);
		}
	}

	 private static Long dnGetid(Locator objPC) {
		// Never consults the state manager, so the in-memory id is returned even while a manager
		// is attached.
		return objPC.id;
	}

	 private static void dnSetid(Locator objPC, Long val) {
		// The setters for id, publications, uri and xlinksForLocator check only for a state
		// manager and ignore dnFlags.
		if (objPC.dnStateManager == null) {
			objPC.id = val;
		} else {
			objPC.dnStateManager.setObjectField(objPC, 3, objPC.id, val);
		}
	}

	 private static Collection dnGetpublications(Locator objPC) {
		// The collection getters ignore dnFlags: with a manager attached and the field not loaded,
		// they always ask the manager.
		if ((objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 4))) {
			return objPC.publications;
		}
		return (Collection)objPC.dnStateManager.getObjectField(objPC, 4, objPC.publications);
	}

	 private static void dnSetpublications(Locator objPC, Collection val) {
		if (objPC.dnStateManager == null) {
			objPC.publications = val;
		} else {
			objPC.dnStateManager.setObjectField(objPC, 4, objPC.publications, val);
		}
	}

	 private static URI dnGeturi(Locator objPC) {
		if ((objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 5))) {
			return objPC.uri;
		}
		return (URI)objPC.dnStateManager.getObjectField(objPC, 5, objPC.uri);
	}

	 private static void dnSeturi(Locator objPC, URI val) {
		if (objPC.dnStateManager == null) {
			objPC.uri = val;
		} else {
			objPC.dnStateManager.setObjectField(objPC, 5, objPC.uri, val);
		}
	}

	 private static Collection dnGetxlinksForLocator(Locator objPC) {
		if ((objPC.dnStateManager == null) || (objPC.dnStateManager.isLoaded(objPC, 6))) {
			return objPC.xlinksForLocator;
		}
		return (Collection)objPC.dnStateManager.getObjectField(objPC, 6, objPC.xlinksForLocator);
	}

	 private static void dnSetxlinksForLocator(Locator objPC, Collection val) {
		if (objPC.dnStateManager == null) {
			objPC.xlinksForLocator = val;
		} else {
			objPC.dnStateManager.setObjectField(objPC, 6, objPC.xlinksForLocator, val);
		}
	}

	/**
	 * Both are transient, so they are not serialized with the object; a null state manager marks
	 * an unmanaged instance.
	 */
	protected transient StateManager dnStateManager;
	protected transient byte dnFlags;
	private static final String[] dnFieldNames;
	/**
	 * Assigned in the static initializer below, after a Locator instance has been registered
	 * through EnhancementHelper.
	 */
	private static final int dnInheritedFieldCount;

	protected static int __dnGetInheritedFieldCount() {
		return 0;
	}
	
	static { EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Locator"), new Locator()); dnFieldNames = __dnFieldNamesInit();dnInheritedFieldCount = __dnGetInheritedFieldCount();
	
	}
}
