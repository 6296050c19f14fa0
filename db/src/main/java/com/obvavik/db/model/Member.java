/*
 * Holds one member account for a JDO store kept by DataNucleus: names, login, password, email with
 * its derived domain, a notification preference, timestamps, a bounce count, an external id and
 * the member's group memberships. Each public getter and setter goes through a private static
 * dnGet or dnSet helper. While no state manager is attached, that helper touches the plain field.
 * Once one is attached, it may hand the access to the StateManager, which loads values lazily and
 * records changes. The other methods implement the Persistable contract, where the state manager
 * addresses the fifteen managed fields by number, 0 to 14, in the alphabetical order of
 * dnFieldNames.
 */
package com.obvavik.db.model;

import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Persistent fields are numbered by their place in dnFieldNames. For example, activated is 0, id
 * is 8 and username is 14. dnReplaceField, dnProvideField, dnCopyField and the dnGet and dnSet
 * helpers all hard-code these same numbers, so adding, removing or renaming a field means updating
 * every one of those switches and constants together.
 */
public final class Member extends DBObject implements Persistable {

	/**
	 * Sentinel that getEmail returns in place of a null email. setEmail treats it like null, so a
	 * value read back and written again stays cleared rather than failing the '@' check.
	 */
	public static final String NO_EMAIL = "No Email"; 
	
	/**
	 * The user's first name
	 */
	private @Nullable String firstName;
	/**
	 * The user's surname
	 */
	private @Nullable String surname;
	/**
	 * The email address
	 */
	private @Nullable String email;
	/**
	 * The email domain
	 */
	private @Nullable String emailDomain;
	/**
	 * The user's login
	 */
	private String username;

	/**
	 * The user's password
	 */
	private @Nullable String password;

	/** 
	 * The PK 
	 */
	private Long id;
	
	/**
	 * Reads the key field directly through dnGetid, without asking the state manager, because the
	 * key is filled from the LongId identity when an instance is built from an object id.
	 */
	@Override
	public Long getId() {
		return dnGetid(this);
	}

	/**
	 * Starts as an empty HashSet, so a new member can collect memberships before it is stored. The
	 * state manager may later replace it through dnReplaceField case 7 with a collection of its
	 * own.
	 */
	private Collection<MemberForGroup> groupsForMember = new HashSet<>();

	/**
	 * Preference for notification on submitted documents
	 */
	private @Nullable String submitPref;

	/**
	 * When the member was created
	 */
	private Date created;
	
	/**
	 * When the member associated to the user was activated 
	 */
	private Date activated;
	
	/*
	 * When the user last logged in
	 */
	private Date lastLogin;
	
	/*
	 * When the user last set a password
	 */
	private Date lastPasswordChange;
	
	/**
	 * Number of bounced emails
	 */
	private Integer bounceReceived;
	
	private @Nullable String externalUserId;
	
	/**
	 * @return the created
	 */
	public Date getCreated() {
		return dnGetcreated(this);
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(Date created) {
		dnSetcreated(this, created);
	}

	/**
	 * @return the activated
	 */
	public Date getActivated() {
		return dnGetactivated(this);
	}

	/**
	 * @param activated the activated to set
	 */
	public void setActivated(Date activated) {
		dnSetactivated(this, activated);
	}

	/**
	 * @return the lastLogin
	 */
	public Date getLastLogin() {
		return dnGetlastLogin(this);
	}

	/**
	 * @param lastLogin the lastLogin to set
	 */
	public void setLastLogin(Date lastLogin) {
		dnSetlastLogin(this, lastLogin);
	}

	/**
	 * @return the lastPasswordChange
	 */
	public Date getLastPasswordChange() {
		return dnGetlastPasswordChange(this);
	}

	/**
	 * @param lastPasswordChange the lastPasswordChange to set
	 */
	public void setLastPasswordChange(Date lastPasswordChange) {
		dnSetlastPasswordChange(this, lastPasswordChange);
	}

	/**
	 * @param bounceReceived the bounceReceived to set
	 */
	public void setBounceReceived(Integer bounceReceived) {
		dnSetbounceReceived(this, bounceReceived);
	}

	/**
	 * Returns the first name of this user.
	 * 
	 * @return The user's first name.
	 */
	public @Nullable String getFirstName() {
		return dnGetfirstName(this);
	}

	/**
	 * Returns the surname of this user.
	 * 
	 * @return The user's surname.
	 */
	public @Nullable String getSurname() {
		return dnGetsurname(this);
	}

	/**
	 * Returns the email of this user.
	 * 
	 * @return The user's email if present, or "No Email"
	 */
	public String getEmail() {
		// Null is mapped to NO_EMAIL, so callers never see null here. The sentinel cannot be told
		// apart from a stored address by this method alone.
		return dnGetemail(this) == null ? NO_EMAIL : dnGetemail(this);
	}

	/**
	 * Returns the login of this user.
	 * 
	 * @return The user's login.
	 */
	public String getUsername() {
		return dnGetusername(this);
	}

	/**
	 * Returns the password of this user.
	 * 
	 * @return The user's password.
	 */
	public @Nullable String getPassword() {
		return dnGetpassword(this);
	}

	/**
	 * Return the email preferences for workflow notification.
	 * @return null if no email preference have been set.
	 */
	public @Nullable String getSubmitPref() {
		return dnGetsubmitPref(this);
	}
	
	/**
	 * @param preference The preference to check against
	 * @return <code>true</code> if the given preference has been specified;
	 * 		   <code>false</code> otherwise.
	 */
	public boolean hasSubmitPref(char preference) {
		// The preference string is treated as a set of single-character flags. For example, with
		// submitPref "ab", hasSubmitPref('b') finds index 1 and returns true, while 'c' gives -1
		// and returns false. A null preference always gives false.
		return dnGetsubmitPref(this) != null && dnGetsubmitPref(this).indexOf(preference) != -1;
	}
	
	/**
	 * Returns the bounceReceived of this user.
	 * 
	 * @return The user's bounceReceived.
	 */
	public Integer getBounceReceived() {
		return dnGetbounceReceived(this);
	}

	
	/**
	 * Returns the externalUserId of this user.
	 * 
	 * @return The user's externalUserId.
	 */
	public @Nullable String getExternalUserId() {
		return dnGetexternalUserId(this);
	}
	
	/**
	 * Sets the first name of this user.
	 * 
	 * @param firstName	The new first name.
	 */
	public void setFirstName(String firstName) {
		dnSetfirstName(this, Helper.ensureNotEmpty(firstName));
	}

	/**
	 * Sets the surname of this user.
	 * 
	 * @param surname	The new surname.
	 */
	public void setSurname(String surname) {
		dnSetsurname(this, Helper.ensureNotEmpty(surname));
	}

	/**
	 * Sets the email of this user.
	 * 
	 * @param email	The new email.
	 */
	public void setEmail(@Nullable String email) {
		// Null, the empty string and the NO_EMAIL sentinel all clear both the email and the
		// domain, which keeps the two fields consistent.
		if (email == null || email.isEmpty() || NO_EMAIL.equals(email)) {
			dnSetemail(this, null);
			dnSetemailDomain(this, null);
		} else {
			int atIndex = email.indexOf('@');
			// The check runs before either field is written, so a rejected address leaves the
			// previous email and domain unchanged.
			if (atIndex == -1)
				throw new IllegalArgumentException("Email must contain '@'");
			dnSetemail(this, email);
			dnSetemailDomain(this, dnGetemail(this).substring(atIndex+1));
		}
	}

	/**
	 * Sets the login of this user.
	 * 
	 * @param username	The new login.
	 */
	public void setUsername(String username) {
		dnSetusername(this, Helper.ensureNotEmpty(username));
	}

	/**
	 * Sets the password of this user.
	 * 
	 * @param password	The new password.
	 */
	public void setPassword(String password) {
		dnSetpassword(this, Helper.ensureNotEmpty(password));
	}

	/**
	 * Sets the preference for notification of submitted documents.
	 * @param submitPref The new preference
	 */
	public void setSubmitPref(String submitPref) {
		dnSetsubmitPref(this, Helper.ensureNotEmpty(submitPref));
	}

		
	public void setExternalUserId(String externalUserId) {
		dnSetexternalUserId(this, Helper.ensureNotEmpty(externalUserId));
	}
	
	/**
	 * Returns an iterator on all the groups this member is in.
	 * 
	 * @return	All the groups this member is in;
	 *  		an empty iterator if the member is in no group.
	 */
	public Iterator<MemberForGroup> getGroupsForMember() {
		// The iterator runs over the copy made by getGroupsForMemberCol, so removing through it
		// does not change the member's memberships.
		return getGroupsForMemberCol().iterator();
	}
	
	/**
	 * @param state of the groups required
	 * @return the groups this member is in, in the given state.
	 */
	public Iterator<MemberForGroup> getGroupsForMember(Object state) throws QueryFailedException {
		return getGroupsForMemberCol(state).iterator();
	}

	/**
	 * Returns a list of groups for the member
	 * @return all the groups this member is in.
	 */
	public Collection<MemberForGroup> getGroupsForMemberCol() {
	   // Returns a fresh ArrayList, so callers may add or remove entries without touching the
	   // persistent collection. The MemberForGroup elements themselves are shared, not copied.
	   return new ArrayList<>(dnGetgroupsForMember(this));
	}
	
	/**
	 * Returns a list of groups for the member
	 * @param state of the groups required
	 * @return all the groups this member is in.
	 */
	public Collection<MemberForGroup> getGroupsForMemberCol(Object state) throws QueryFailedException {
		// Unlike the no-argument overload, this runs a store query rather than reading the
		// in-memory collection. The filter matches MemberForGroup rows whose member id equals the
		// memid parameter, and the state argument is passed through to PSQuery unchanged.
		PSQuery<MemberForGroup> pq = new PSQuery<>(MemberForGroup.class, "this.member.id == memid", state);
		// Binds memid to this member's key, so the query only makes sense once the member has an
		// id.
		pq.addParameter("long memid", getId());
	   return pq.execute();
	}
	
	
	/**
	 * Adds a membership for this member.
	 * 
	 * @param newGroup	The group to add.
	 */
	public void addGroupsForMember(MemberForGroup newGroup) {
		// Adds to the live collection returned by dnGetgroupsForMember, not to a copy, so a state
		// manager, if attached, sees the change. With the initial HashSet, adding an equal entry
		// twice keeps only one.
		dnGetgroupsForMember(this).add(newGroup);
	}
	
	/**
	 * Removes a group for this member.
	 * 
	 * @param oldGroup	The group to remove.
	 */
	public void removeGroupsForMember(MemberForGroup oldGroup) {
		// Removes from the live collection. Removing an entry that is not present leaves the
		// collection unchanged.
		dnGetgroupsForMember(this).remove(oldGroup);
	}

	@Override
	public String toString() {
		// Produces text such as "member:42 (jdoe)". When no key has been assigned yet, it prints
		// "null" for the id.
		return "member:" + dnGetid(this) + " (" + dnGetusername(this) + ")";
	}

	/**
	 * Null until a state manager is attached through dnReplaceStateManager or dnNewInstance. While
	 * it is null, every dnGet and dnSet helper works on the plain fields.
	 */
	protected transient StateManager dnStateManager;
    
    /**
     * Getters ask the state manager only when this is above zero, and setters only when it is
     * non-zero. Attaching a state manager sets it to 1, and dnReplaceFlags lets the manager change
     * it afterwards.
     */
    protected transient byte dnFlags;

    private static final String[] dnFieldNames = __dnFieldNamesInit();

    /**
     * Zero, because no persistent superclass fields come before these, so the absolute field
     * numbers equal the local indices.
     */
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

    /**
     * Moves the LongId key into field number 8, which is id, through the consumer instead of
     * assigning it directly.
     */
    public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid)
    {
      if (fc == null)
        throw new IllegalArgumentException("ObjectIdFieldConsumer is null");

      if (!(oid instanceof LongId)) {
        throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
      }
      LongId k = (LongId)oid;
      fc.storeObjectField(8, k.getKey());
    }

    /**
     * Used by dnNewInstance(sm, oid) to seed the id of a new instance. An oid that is not a
     * LongId, including null, fails with a ClassCastException.
     */
    protected void dnCopyKeyFieldsFromObjectId(Object oid) {
      if (!(oid instanceof LongId)) {
        throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
      }
      LongId k = (LongId)oid;
      this.id = k.getKey();
    }

    /**
     * The identity here is a single LongId key, so copying fields into an existing id object is
     * refused. Both overloads always throw.
     */
    public void dnCopyKeyFieldsToObjectId(Object oid)
    {
      throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {
      throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    /**
     * Each state query below returns null or false while no state manager is attached, so a plain
     * new Member reports itself as not persistent, not new, not dirty and not deleted.
     */
    public final Object dnGetObjectId() {
      return this.dnStateManager != null ? this.dnStateManager.getObjectId(this) : null;
    }

    public final Object dnGetVersion() { return this.dnStateManager != null ? this.dnStateManager.getVersion(this) : null; }

    protected final void dnPreSerialize() {
      if (this.dnStateManager != null)
        this.dnStateManager.preSerialize(this);
    }

    public final ExecutionContextReference dnGetExecutionContext() {
      return this.dnStateManager != null ? this.dnStateManager.getExecutionContextReference() : null;
    }

    public final StateManager dnGetStateManager()
    {
      return this.dnStateManager;
    }

    public final Object dnGetTransactionalObjectId()
    {
      return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
    }

    public final boolean dnIsDeleted()
    {
      return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
    }

    public final boolean dnIsDirty()
    {
      return this.dnStateManager != null ? this.dnStateManager.isDirty(this) : false;
    }

    public final boolean dnIsNew()
    {
      return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
    }

    public final boolean dnIsPersistent()
    {
      return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
    }

    public final boolean dnIsTransactional()
    {
      return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
    }

    public void dnMakeDirty(String fieldName) {
      if (this.dnStateManager != null)
        this.dnStateManager.makeDirty(this, fieldName);
    }

    /**
     * Wraps the current id in a LongId tied to the runtime class.
     */
    public Object dnNewObjectIdInstance()
    {
      return new LongId(getClass(), this.id);
    }

    /**
     * Accepts either a String key, which LongId parses, or a Long. Any other key type fails with a
     * ClassCastException on the Long cast, and null is rejected up front.
     */
    public Object dnNewObjectIdInstance(Object key) {
      if (key == null)
        throw new IllegalArgumentException("key is null");
      if ((key instanceof String)) {
        return new LongId(getClass(), (String)key);
      }
      return new LongId(getClass(), (Long)key);
    }

    /**
     * Walks the array from last to first, asking dnProvideField to hand each numbered field to the
     * state manager. An empty array does nothing.
     */
    public final void dnProvideFields(int[] fieldNumbers) {
      if (fieldNumbers == null) {
        throw new IllegalArgumentException("argment is null");
      }
      int i = fieldNumbers.length - 1;
      if (i >= 0)
        do
          dnProvideField(fieldNumbers[i]);
        while (--i >= 0);
    }

    /**
     * Walks the array from first to last, letting dnReplaceField pull each numbered field's value
     * from the state manager.
     */
    public final void dnReplaceFields(int[] fieldNumbers) {
      if (fieldNumbers == null) {
        throw new IllegalArgumentException("argument is null");
      }
      int i = 0; for (int c = fieldNumbers.length; i < c; ++i)
        dnReplaceField(fieldNumbers[i]);
    }

    public final void dnReplaceFlags()
    {
      if (this.dnStateManager != null)
        this.dnFlags = this.dnStateManager.replacingFlags(this);
    }

    /**
     * Synchronized so that two threads cannot attach managers at once.
     */
    public final synchronized void dnReplaceStateManager(StateManager sm)
    {
      // An existing manager decides what the replacement becomes. Only the first attach assigns
      // the manager directly and sets dnFlags to 1.
      if (this.dnStateManager != null) {
        this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
      } else {
        this.dnStateManager = sm;
        this.dnFlags = 1;
      }
    }

    /**
     * Always false, so this class never reports a detached state.
     */
    public boolean dnIsDetached() {
      return false;
    }

    /**
     * Builds a blank instance already bound to the given manager, with dnFlags set to 1, so its
     * accessors go through that manager from the start.
     */
    public Persistable dnNewInstance(StateManager sm)
    {
      Member result = new Member();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      return result;
    }

    public Persistable dnNewInstance(StateManager sm, Object oid) {
      Member result = new Member();
      result.dnFlags = 1;
      result.dnStateManager = sm;
      // Fills id from the oid, so the new instance carries its key before any other field is
      // loaded.
      result.dnCopyKeyFieldsFromObjectId(oid);
      return result;
    }

    /**
     * Requires an attached state manager. For the given field number, it overwrites the field with
     * the value the manager supplies. Numbers outside 0 to 14 throw IllegalArgumentException.
     */
    public void dnReplaceField(int index)
    {
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      switch (index)
      {
      case 0:
        this.activated = ((Date)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 1:
        this.bounceReceived = ((Integer)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 2:
        this.created = ((Date)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 3:
        this.email = this.dnStateManager.replacingStringField(this, index);
        break;
      case 4:
        this.emailDomain = this.dnStateManager.replacingStringField(this, index);
        break;
      case 5:
        this.externalUserId = this.dnStateManager.replacingStringField(this, index);
        break;
      case 6:
        this.firstName = this.dnStateManager.replacingStringField(this, index);
        break;
      case 7:
        // The supplied collection replaces the initial HashSet outright, so later add and remove
        // calls act on whatever type the manager provides.
        this.groupsForMember = ((Collection)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 8:
        this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 9:
        this.lastLogin = ((Date)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 10:
        this.lastPasswordChange = ((Date)this.dnStateManager.replacingObjectField(this, index));
        break;
      case 11:
        this.password = this.dnStateManager.replacingStringField(this, index);
        break;
      case 12:
        this.submitPref = this.dnStateManager.replacingStringField(this, index);
        break;
      case 13:
        this.surname = this.dnStateManager.replacingStringField(this, index);
        break;
      case 14:
        this.username = this.dnStateManager.replacingStringField(this, index);
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
    }
    /**
     * The mirror of dnReplaceField: it hands the current value of the numbered field to the
     * manager, using the String or Object variant that matches the field's type.
     */
    public void dnProvideField(int index) {
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      switch (index)
      {
      case 0:
        this.dnStateManager.providedObjectField(this, index, this.activated);
        break;
      case 1:
        this.dnStateManager.providedObjectField(this, index, this.bounceReceived);
        break;
      case 2:
        this.dnStateManager.providedObjectField(this, index, this.created);
        break;
      case 3:
        this.dnStateManager.providedStringField(this, index, this.email);
        break;
      case 4:
        this.dnStateManager.providedStringField(this, index, this.emailDomain);
        break;
      case 5:
        this.dnStateManager.providedStringField(this, index, this.externalUserId);
        break;
      case 6:
        this.dnStateManager.providedStringField(this, index, this.firstName);
        break;
      case 7:
        this.dnStateManager.providedObjectField(this, index, this.groupsForMember);
        break;
      case 8:
        this.dnStateManager.providedObjectField(this, index, this.id);
        break;
      case 9:
        this.dnStateManager.providedObjectField(this, index, this.lastLogin);
        break;
      case 10:
        this.dnStateManager.providedObjectField(this, index, this.lastPasswordChange);
        break;
      case 11:
        this.dnStateManager.providedStringField(this, index, this.password);
        break;
      case 12:
        this.dnStateManager.providedStringField(this, index, this.submitPref);
        break;
      case 13:
        this.dnStateManager.providedStringField(this, index, this.surname);
        break;
      case 14:
        this.dnStateManager.providedStringField(this, index, this.username);
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
    }

    /**
     * Copies one numbered field from obj by plain assignment, with no state-manager calls.
     * Collections and Dates are shared, not duplicated.
     */
    protected final void dnCopyField(Member obj, int index) {
      switch (index)
      {
      case 0:
        this.activated = obj.activated;
        break;
      case 1:
        this.bounceReceived = obj.bounceReceived;
        break;
      case 2:
        this.created = obj.created;
        break;
      case 3:
        this.email = obj.email;
        break;
      case 4:
        this.emailDomain = obj.emailDomain;
        break;
      case 5:
        this.externalUserId = obj.externalUserId;
        break;
      case 6:
        this.firstName = obj.firstName;
        break;
      case 7:
        this.groupsForMember = obj.groupsForMember;
        break;
      case 8:
        this.id = obj.id;
        break;
      case 9:
        this.lastLogin = obj.lastLogin;
        break;
      case 10:
        this.lastPasswordChange = obj.lastPasswordChange;
        break;
      case 11:
        this.password = obj.password;
        break;
      case 12:
        this.submitPref = obj.submitPref;
        break;
      case 13:
        this.surname = obj.surname;
        break;
      case 14:
        this.username = obj.username;
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
      }
    }

    /**
     * Requires this object to have a manager and obj to be a Member attached to the same manager.
     * It then copies the listed fields from last to first.
     */
    public void dnCopyFields(Object obj, int[] fieldNumbers)
    {
      if (this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
      }
      if (fieldNumbers == null) {
        throw new IllegalStateException("fieldNumbers is null");
      }
      if (!(obj instanceof Member)) {
        throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.Member");
      }
      Member other = (Member)obj;
      // The managers are compared by identity, so a different manager fails here even when the two
      // objects are otherwise alike.
      if (this.dnStateManager != other.dnStateManager) {
        throw new IllegalArgumentException("state managers do not match");
      }
      int i = fieldNumbers.length - 1;
      if (i >= 0)
        do
          dnCopyField(other, fieldNumbers[i]);
        while (--i >= 0);
    }

    /**
     * The order here defines the field numbers used throughout the class. It must stay in step
     * with the switch cases and the numbers in the dnGet and dnSet helpers.
     */
    private static final String[] __dnFieldNamesInit()
    {
      return new String[] { "activated", "bounceReceived", "created", "email", "emailDomain", "externalUserId", "firstName", "groupsForMember", "id", "lastLogin", "lastPasswordChange", "password", "submitPref", "surname", "username" };
    }

    protected static int __dnGetInheritedFieldCount() {
      return 0;
    }

    /**
     * Fifteen, matching the length of dnFieldNames and the cases 0 to 14.
     */
    protected static int dnGetManagedFieldCount() {
      return 15;
    }

    /**
     * Turns a checked ClassNotFoundException into a NoClassDefFoundError, so the static
     * initializer can call it without a throws clause.
     */
    public static Class ___dn$loadClass(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Runs once when the class loads. It registers a blank Member with EnhancementHelper, so the
     * runtime has an instance of this class to hand.
     */
    static
    {
      EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.Member"), new Member());
    }

    /**
     * Returns a fresh Member with no state manager, so all accessors act on plain fields until the
     * object is stored.
     */
    public static Member create(Database db)
    throws CreateFailedException {
      return new Member();
    }
    /**
     * Narrows the inherited insert so that callers get a Member back without casting. The result
     * is whatever the superclass insert returns, cast to Member.
     */
    @Override
    public Member insert(Database db) throws InsertFailedException {
      return (Member) super.insert(db);
    }
    /**
     * Asks the state manager for field 0 only when flags are positive, a manager is attached and
     * the field is not yet loaded. Otherwise it returns the field as it stands. The other dnGet
     * helpers follow this same pattern with their own field numbers.
     */
    private static Date dnGetactivated(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 0)))
      {
        return (Date)objPC.dnStateManager.getObjectField(objPC, 0, objPC.activated);
      }return objPC.activated; }

    /**
     * With non-zero flags and a manager attached, the write goes through setObjectField with the
     * old and new values, so the manager can track the change. Otherwise it assigns directly. The
     * other dnSet helpers mirror this.
     */
    private static void dnSetactivated(Member objPC, Date val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setObjectField(objPC, 0, objPC.activated, val);
      }
      else objPC.activated = val; 
    }

    private static Integer dnGetbounceReceived(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 1)))
      {
        return (Integer)objPC.dnStateManager.getObjectField(objPC, 1, objPC.bounceReceived);
      }return objPC.bounceReceived; }

    private static void dnSetbounceReceived(Member objPC, Integer val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setObjectField(objPC, 1, objPC.bounceReceived, val);
      }
      else objPC.bounceReceived = val; 
    }

    private static Date dnGetcreated(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 2)))
      {
        return (Date)objPC.dnStateManager.getObjectField(objPC, 2, objPC.created);
      }return objPC.created; }

    private static void dnSetcreated(Member objPC, Date val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setObjectField(objPC, 2, objPC.created, val);
      }
      else objPC.created = val; 
    }

    private static String dnGetemail(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 3)))
      {
        return objPC.dnStateManager.getStringField(objPC, 3, objPC.email);
      }return objPC.email; }

    private static void dnSetemail(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 3, objPC.email, val);
      }
      else objPC.email = val; 
    }

    private static String dnGetemailDomain(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 4)))
      {
        return objPC.dnStateManager.getStringField(objPC, 4, objPC.emailDomain);
      }return objPC.emailDomain; }

    private static void dnSetemailDomain(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 4, objPC.emailDomain, val);
      }
      else objPC.emailDomain = val; 
    }

    private static String dnGetexternalUserId(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 5)))
      {
        return objPC.dnStateManager.getStringField(objPC, 5, objPC.externalUserId);
      }return objPC.externalUserId; }

    private static void dnSetexternalUserId(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 5, objPC.externalUserId, val);
      }
      else objPC.externalUserId = val; 
    }

    private static String dnGetfirstName(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 6)))
      {
        return objPC.dnStateManager.getStringField(objPC, 6, objPC.firstName);
      }return objPC.firstName; }

    private static void dnSetfirstName(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 6, objPC.firstName, val);
      }
      else objPC.firstName = val; 
    }

    /**
     * Unlike the other getters, this one ignores dnFlags: it consults the manager whenever one is
     * attached and field 7 is not loaded.
     */
    private static Collection dnGetgroupsForMember(Member objPC) { if ((objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 7)))
      {
        return (Collection)objPC.dnStateManager.getObjectField(objPC, 7, objPC.groupsForMember);
      }return objPC.groupsForMember; }

    /**
     * Routes the write through the manager whenever one is attached, regardless of dnFlags.
     */
    private static void dnSetgroupsForMember(Member objPC, Collection val)
    {
      if (objPC.dnStateManager == null)
        objPC.groupsForMember = val;
      else
        objPC.dnStateManager.setObjectField(objPC, 7, objPC.groupsForMember, val);
    }

    /**
     * Reads id straight from the field, with no load check, which fits its role as the key held in
     * the object id.
     */
    private static Long dnGetid(Member objPC) {
      return objPC.id;
    }

    /**
     * Assigns directly while detached from a manager, and otherwise reports the change for field 8
     * to the manager.
     */
    private static void dnSetid(Member objPC, Long val) {
      if (objPC.dnStateManager == null)
        objPC.id = val;
      else
        objPC.dnStateManager.setObjectField(objPC, 8, objPC.id, val);
    }

    private static Date dnGetlastLogin(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 9)))
      {
        return (Date)objPC.dnStateManager.getObjectField(objPC, 9, objPC.lastLogin);
      }return objPC.lastLogin; }

    private static void dnSetlastLogin(Member objPC, Date val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setObjectField(objPC, 9, objPC.lastLogin, val);
      }
      else objPC.lastLogin = val; 
    }

    private static Date dnGetlastPasswordChange(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 10)))
      {
        return (Date)objPC.dnStateManager.getObjectField(objPC, 10, objPC.lastPasswordChange);
      }return objPC.lastPasswordChange; }

    private static void dnSetlastPasswordChange(Member objPC, Date val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setObjectField(objPC, 10, objPC.lastPasswordChange, val);
      }
      else objPC.lastPasswordChange = val; 
    }

    private static String dnGetpassword(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 11)))
      {
        return objPC.dnStateManager.getStringField(objPC, 11, objPC.password);
      }return objPC.password; }

    private static void dnSetpassword(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 11, objPC.password, val);
      }
      else objPC.password = val; 
    }

    private static String dnGetsubmitPref(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 12)))
      {
        return objPC.dnStateManager.getStringField(objPC, 12, objPC.submitPref);
      }return objPC.submitPref; }

    private static void dnSetsubmitPref(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 12, objPC.submitPref, val);
      }
      else objPC.submitPref = val; 
    }

    private static String dnGetsurname(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 13)))
      {
        return objPC.dnStateManager.getStringField(objPC, 13, objPC.surname);
      }return objPC.surname; }

    private static void dnSetsurname(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 13, objPC.surname, val);
      }
      else objPC.surname = val; 
    }

    private static String dnGetusername(Member objPC) { if ((objPC.dnFlags > 0) && (objPC.dnStateManager != null) && (!objPC.dnStateManager.isLoaded(objPC, 14)))
      {
        return objPC.dnStateManager.getStringField(objPC, 14, objPC.username);
      }return objPC.username; }

    private static void dnSetusername(Member objPC, String val)
    {
      if ((objPC.dnFlags != 0) && (objPC.dnStateManager != null)) {
        objPC.dnStateManager.setStringField(objPC, 14, objPC.username, val);
      }
      else objPC.username = val; 
    }
}
