/*
 * Maps one persistent record that pairs an XLink with an attached XLink under a role string, keyed
 * by a Long, and implements the DataNucleus Persistable contract by hand. Public getters and
 * setters go through static dn accessors. These read or write the plain fields while no
 * StateManager is attached; otherwise they hand the access to the manager, which can load fields
 * lazily and see changes. The manager moves values in and out by field number: 0 is attachedXLink,
 * 1 is id, 2 is role and 3 is xlink, matching the order of dnFieldNames. Identity is a
 * single-field LongId over id.
 */
package com.obvavik.db.model;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;

public final class XLinkForAttachedXLink extends DBObject implements Persistable {
	/**
	 * Field number 1; it has no public setter and is filled from a LongId or by the manager
	 * through dnReplaceField.
	 */
	private Long id;
	private XLink xlink;
	private XLink attachedXLink;
	private String role;

	@Override
	public Long getId() {
		// dnGetid returns the raw field and never consults the manager, unlike the other getters.
		return dnGetid(this);
	}

	public XLink getAttachedXLink() {
		// When a manager is attached and reports field 0 unloaded, the value comes from the
		// manager instead of the field.
		return dnGetattachedXLink(this);
	}

	public String getRole() {
		return dnGetrole(this);
	}

	public XLink getXLink() {
		return dnGetxlink(this);
	}

	public void setAttachedXLink(XLink newAttachedXLink) {
		dnSetattachedXLink(this, newAttachedXLink);
	}

	public void setRole(String newRole) {
		dnSetrole(this, newRole);
	}

	public void setXLink(XLink newXlink) {
		dnSetxlink(this, newXlink);
	}

	/* The code below is the JDO enhancement code required by DataNucleus to persist this object. */

	@Override
	public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
		// Writes the LongId key into field number 1 of the consumer, which is id; a null or
		// non-LongId oid fails the instanceof test and throws.
		if (fc == null) {
			throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
		}
		if(!(oid instanceof org.datanucleus.identity.LongId)){
			throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
		}
		org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId)oid;
		fc.storeObjectField(1, o.getKey());
	}

	/**
	 * Method to copy key fields from the object id instance to the PC instance.
	 */
	protected void dnCopyKeyFieldsFromObjectId(Object oid) {
		// Used by dnNewInstance(sm, obj) to seed id straight from the identity; null fails the
		// instanceof check as well.
		if (!(oid instanceof org.datanucleus.identity.LongId)) {
			throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
		}
		org.datanucleus.identity.LongId o = (org.datanucleus.identity.LongId) oid;
		this.id = o.getKey();
	}

	@Override
	public void dnCopyKeyFieldsToObjectId(Object oid) {
		// With single-field identity the id object is built from the id field, so copying key
		// fields into an existing id object is refused.
		throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	@Override
	public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
		throw new javax.jdo.JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnGetObjectId()
	 */
	@Override
	public final Object dnGetObjectId() {
		// Without a manager the instance has no identity, so null is returned; the state queries
		// below fall back to null or false the same way.
		if (this.dnStateManager != null) {
			return this.dnStateManager.getObjectId(this);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnGetVersion()
	 */
	@Override
	public final Object dnGetVersion() {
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

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnGetExecutionContext()
	 */
	@Override
	public final ExecutionContextReference dnGetExecutionContext() {
		return this.dnStateManager != null ? this.dnStateManager.getExecutionContextReference() : null;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnGetStateManager()
	 */
	@Override
	public final StateManager dnGetStateManager() {
		return this.dnStateManager;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnGetTransactionalObjectId()
	 */
	@Override
	public final Object dnGetTransactionalObjectId() {
		return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsDeleted()
	 */
	@Override
	public final boolean dnIsDeleted() {
		return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsDirty()
	 */
	@Override
	public final boolean dnIsDirty() {
		if (this.dnStateManager != null) {
			return this.dnStateManager.isDirty(this);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsNew()
	 */
	@Override
	public final boolean dnIsNew() {
		return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsPersistent()
	 */
	@Override
	public final boolean dnIsPersistent() {
		return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsTransactional()
	 */
	@Override
	public final boolean dnIsTransactional() {
		return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnMakeDirty(java.lang.String)
	 */
	@Override
	public void dnMakeDirty(String fieldName) {
		if (this.dnStateManager != null) {
			this.dnStateManager.makeDirty(this, fieldName);
		}
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnNewObjectIdInstance()
	 */
	@Override
	public Object dnNewObjectIdInstance() {
		return new LongId(this.getClass(),this.id);
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnNewObjectIdInstance(java.lang.Object)
	 */
	@Override
	public Object dnNewObjectIdInstance(Object key) {
		// A String key goes to the String constructor of LongId; any other non-null key is cast to
		// Long, so an Integer key, for example, throws ClassCastException.
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (!(key instanceof String)) {
			return new LongId(this.getClass(),(Long)key);

		}
		return new LongId(this.getClass(),(String)key);

	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnProvideFields(int[])
	 */
	@Override
	public final void dnProvideFields(int[] indices) {
		if (indices == null) {
			throw new IllegalArgumentException("argment is null");
		}
		// Walks the indices from last to first, so {0, 2} provides field 2 and then field 0; an
		// empty array does nothing.
		int i = indices.length - 1;
		if (i >= 0)
			do dnProvideField(indices[i]); while (--i >= 0);
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnReplaceFields(int[])
	 */
	@Override
	public final void dnReplaceFields(int[] indices) {
		if (indices == null) {
			throw new IllegalArgumentException("argument is null");
		}
		// Walks forward, unlike dnProvideFields, so {0, 2} replaces field 0 and then field 2.
		int i = 0;
		int j = indices.length;
		if (j > 0)
			do dnReplaceField(indices[i]); while (++i < j);
	}

	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnReplaceFlags()
	 */
	@Override
	public final void dnReplaceFlags() {
		if (this.dnStateManager != null) {
			this.dnFlags = this.dnStateManager.replacingFlags(this);
		}
	}


	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnReplaceStateManager(org.datanucleus.enhancement.StateManager)
	 */
	@Override
	public final synchronized void dnReplaceStateManager(StateManager sm) {
		// An attached manager decides its own successor through replacingStateManager; only the
		// first attach stores sm directly and sets flags to 1.
		if (this.dnStateManager != null) {
			this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
		}
		else {
			this.dnStateManager = sm;
			this.dnFlags = 1;
		}
	}



	/* (non-Javadoc)
	 * @see org.datanucleus.enhancement.Persistable#dnIsDetached()
	 */
	@Override
	public boolean dnIsDetached() {
		return false;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm) {
		// Returns a new instance already bound to sm with flags 1, ready for the manager to fill
		// its fields through dnReplaceField; this overload leaves id unset.
		XLinkForAttachedXLink result = new XLinkForAttachedXLink();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}
	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj) {
		XLinkForAttachedXLink result = new XLinkForAttachedXLink();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public void dnReplaceField(int index){
		if (this.dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		switch (index) {
		case 0:
			// Each case pulls the new value for that field number from the manager; numbers
			// outside 0 to 3 throw IllegalArgumentException.
			this.attachedXLink = ((XLink)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 1:
			this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
			break;
		case 2:
			this.role = this.dnStateManager.replacingStringField(this, index);
			break;
		case 3:
			this.xlink = ((XLink)this.dnStateManager.replacingObjectField(this, index));
			break;
		default:
			throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
		}
	}

	@Override
	public void dnProvideField(int index) {
		if (this.dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		switch (index) {
		case 0:
			// Hands the current value of each numbered field to the manager, the opposite
			// direction of dnReplaceField.
			this.dnStateManager.providedObjectField(this, index, this.attachedXLink);
			break;
		case 1:
			this.dnStateManager.providedObjectField(this, index, this.id);
			break;
		case 2:
			this.dnStateManager.providedStringField(this, index, this.role);
			break;
		case 3:
			this.dnStateManager.providedObjectField(this, index, this.xlink);
			break;
		default:
			throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
		}
	}

	/**
	 * Assigns directly from the other instance, with no manager call and no lazy loading.
	 */
	protected final void dnCopyField(XLinkForAttachedXLink obj, int index) {
		switch (index) {
		case 0:
			this.attachedXLink = obj.attachedXLink;
			break;
		case 1:
			this.id = obj.id;
			break;
		case 2:
			this.role = obj.role;
			break;
		case 3:
			this.xlink = obj.xlink;
			break;
		default:
			throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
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
		if (!(obj instanceof XLinkForAttachedXLink)) {
			throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.XLinkForAttachedXLink");
		}
		XLinkForAttachedXLink other = (XLinkForAttachedXLink)obj;
		// Both instances must share one manager, otherwise IllegalArgumentException; fields are
		// then copied from last index to first.
		if (this.dnStateManager != other.dnStateManager) {
			throw new IllegalArgumentException("state managers do not match");
		}
		int i = indices.length - 1;
		if (i >= 0)
			do dnCopyField(other, indices[i]); while (--i >= 0);
	}


	static {
		// Registers the class with EnhancementHelper, using a prototype instance, when the class
		// is loaded.
		__dnRegisterClass();
	}
	private static void __dnRegisterClass() {
		{
			EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.XLinkForAttachedXLink"),new XLinkForAttachedXLink());
		}
	}

	/**
	 * Null while the object is transient; every dn accessor branches on it.
	 */
	protected transient StateManager dnStateManager;

	/**
	 * Set to 1 on first attach and refreshed in dnReplaceFlags; only the role accessors test it.
	 */
	protected transient byte dnFlags;

	private static final String[] dnFieldNames;

	private static final int dnInheritedFieldCount;

	static {
		dnFieldNames = __dnFieldNamesInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
	}

	private static final String[] __dnFieldNamesInit() {
		// Position in this array is the field number used by every switch in the class.
		return new String[]{"attachedXLink","id","role","xlink"};
	}

	protected static int __dnGetInheritedFieldCount() {
		// No inherited persistent fields, so the four managed fields are numbered from 0 to 3.
		return 0;
	}
	protected static int dnGetManagedFieldCount() {
		return 4;
	}

	public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A static initializer cannot throw a checked exception, so a missing class becomes an
			// Error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	private static XLink dnGetattachedXLink(XLinkForAttachedXLink objPC) {
		if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 0))) {
			return (XLink)objPC.dnStateManager.getObjectField(objPC, 0, objPC.attachedXLink);
		}
		return objPC.attachedXLink;
	}
	private static void dnSetattachedXLink(XLinkForAttachedXLink objPC, XLink val) {
		if (objPC.dnStateManager == null) {
			objPC.attachedXLink = val;
		}
		else {
			// The manager receives both the old and the new value for field 0.
			objPC.dnStateManager.setObjectField(objPC, 0, objPC.attachedXLink, val);
		}
	}

	private static Long dnGetid(XLinkForAttachedXLink objPC) {
		return objPC.id;
	}
	private static void dnSetid(XLinkForAttachedXLink objPC, Long val) {
		if (objPC.dnStateManager == null) {
			objPC.id = val;
		}
		else {
			objPC.dnStateManager.setObjectField(objPC, 1, objPC.id, val);
		}
	}
	private static String dnGetrole(XLinkForAttachedXLink objPC) {
		// Also requires flags above zero before asking the manager for field 2; with flags 0 the
		// raw role is returned.
		if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 2))) {
			return objPC.dnStateManager.getStringField(objPC, 2, objPC.role);
		}
		return objPC.role;
	}
	private static void dnSetrole(XLinkForAttachedXLink objPC, String val) {
		// With flags 0 or no manager the value is written directly; otherwise the manager gets the
		// old and new strings for field 2.
		if ((objPC.dnFlags == 0) || (objPC.dnStateManager == null)) {
			objPC.role = val;
		}
		else {
			objPC.dnStateManager.setStringField(objPC, 2, objPC.role, val);
		}
	}
	private static XLink dnGetxlink(XLinkForAttachedXLink objPC) {
		// Same lazy-load path as attachedXLink, using field number 3.
		if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 3))) {
			return (XLink)objPC.dnStateManager.getObjectField(objPC, 3, objPC.xlink);
		}
		return objPC.xlink;
	}
	private static void dnSetxlink(XLinkForAttachedXLink objPC, XLink val) {
		if (objPC.dnStateManager == null) {
			objPC.xlink = val;
		}
		else {
			objPC.dnStateManager.setObjectField(objPC, 3, objPC.xlink, val);
		}
	}
}
