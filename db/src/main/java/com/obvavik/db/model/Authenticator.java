/*
 * Holds one authenticator of a member as a persistent record: its public key and credential
 * identifier, a random public identifier, verification state, sign counter, timestamps and a
 * free-form parameter string, and the class plugs into DataNucleus through the Persistable
 * interface. The getters and setters go through static dn helpers, which use the plain field when
 * no state manager is attached and otherwise ask the state manager for unloaded values and pass
 * writes through it. Persistent fields are addressed by index 0 to 12 in alphabetical name order,
 * and the field-name array, dnReplaceField, dnProvideField and dnCopyField all rely on that
 * numbering. The parameter helpers keep semicolon-separated key=value pairs in the single
 * parameters field, parsing it into a map on each read and rewriting the whole string on each
 * change.
 */
package com.obvavik.db.model;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancer.EnhancementHelper;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Identity is the single Long field id, exchanged with the persistence layer as an
 * org.datanucleus.identity.LongId (see dnNewObjectIdInstance and dnCopyKeyFieldsFromObjectId).
 */
public final class Authenticator extends DBObject implements Persistable {

  /**
   * Primary key, persistent field 3; dnGetid reads it directly and never consults the state
   * manager.
   */
  private Long id;

  /**
   * The member this authenticator belongs to.
   */
  private Member member;

  /**
   * Goes through dnGetmember, which asks the state manager for field 5 when the instance is
   * managed and that field is not loaded yet.
   */
  public Member getMember() {
    return dnGetmember(this);
  }

  /**
   * Requires a member to be set; with a null member the chained getId call throws
   * NullPointerException.
   */
  public Long getMemberId() {
    return dnGetmember(this).getId();
  }

  public void setMember(Member mem) {
    dnSetmember(this, mem);
  }

  /**
   * A randomly generated identifier
   */
  public String publicId = Passwords.randomBytes(8, BinaryFormat.HEX).toLowerCase();

  /**
   * A name given by the user for this authenticator
   */
  public @Nullable String name;

  public @Nullable String getName() {
    return dnGetname(this);
  }

  /**
   * Returns the value drawn at construction unless it was replaced by setPublicId or by loading
   * field 8 from the store.
   */
  public String getPublicId() {
    return dnGetpublicId(this);
  }

  public void setName(@Nullable String name) {
    this.dnSetname(this, name);
  }

  public void setPublicId(String publicId) {
    this.dnSetpublicId(this, publicId);
  }

  /**
   * Overrides the DBObject id accessor; reads the key field without involving the state manager.
   */
  @Override
  public Long getId() {
    return this.dnGetid(this);
  }

  /**
   * When managed, the change goes through setObjectField on field 3 rather than straight into the
   * field.
   */
  public void setId(Long id) {
    this.dnSetid(this, id);
  }

  /**
   * How we will present this type of authenticator
   */
  private String type;

  public String getType() {
    return dnGettype(this);
  }

  public void setType(String type) {
    this.dnSettype(this, type);
  }

  /**
   * The public key for this authenticator
   */
  private byte @Nullable [] publicKey;

  public byte @Nullable [] getPublicKey() {
    return dnGetpublicKey(this);
  }

  public void setPublicKey(byte @Nullable [] publicKey) {
    this.dnSetpublicKey(this, publicKey);
  }

  /**
   * Set to true once it has been verified
   */
  private boolean verified;

  public boolean isVerified() {
    return dnGetverified(this);
  }

  public void setVerified(boolean verified) {
    this.dnSetverified(this, verified);
  }

  /**
   * The last known sign count for this authenticator
   */
  private @Nullable Long signCount;

  /**
   * A stored null, for example on a record that never had a count, reads as 0; the setter still
   * accepts and stores null, so 0 and null look the same to callers.
   */
  public long getSignCount() {
    Long count = dnGetsignCount(this);
    return count != null ? count : 0;
  }

  public void setSignCount(Long signCount) {
    this.dnSetsignCount(this, signCount);
  }

  /**
   * Timestamp for when this authenticator was created.
   */
  private Date created = new Date();

  /**
   * Holds the construction time for a new object; a record loaded from the store has it replaced
   * through dnReplaceField index 1.
   */
  public Date getCreated() { return dnGetcreated(this); }

  public void setCreated(Date created) { this.dnSetcreated(this, created); }

  /**
   * When the authenticator was last used
   */
  private @Nullable Date lastUsed;

  public @Nullable Date getLastUsed() {
    return dnGetlastUsed(this);
  }

  public void setLastUsed(Date lastUsed) { this.dnSetlastUsed(this, lastUsed); }

  /**
   * An optional String to be used by the specific authenticator to capture different options
   * for different types of authenticators
   */
  private @Nullable String parameters;

  /**
   * Some additional confidential data for some implementations
   */
  private byte @Nullable [] confidentialData;

  /**
   * The credential identifier of this authenticator
   */
  private byte @Nullable [] credentialId;

  /**
   * Replaces the whole encoded string as given, without escaping; putParameter and removeParameter
   * instead re-encode through toParametersString.
   */
  public void setParameters(@Nullable String parameters) {
    this.dnSetparameters(this, parameters);
  }

  public byte @Nullable [] getConfidentialData() {
    return this.dnGetconfidentialData(this);
  }

  public void setConfidentialData(byte @Nullable [] confidentialData) {
    this.dnSetconfidentialData(this, confidentialData);
  }

  public byte @Nullable [] getCredentialId() {
    return this.dnGetcredentialId(this);
  }

  public void setCredentialId(byte @Nullable [] credentialId) {
    this.dnSetcredentialId(this, credentialId);
  }

  public @Nullable String getParameters() {
    return dnGetparameters(this);
  }

  /**
   * Parses the full parameter string on every call; returns null when the key is absent or when
   * its stored pair had no '='.
   */
  public @Nullable String getParameter(String name) {
    return getParametersAsMap().get(name);
  }

  /**
   * Read-modify-write: decodes the current string, changes the map, then re-encodes all pairs, so
   * entry order in the stored string follows HashMap iteration and may differ from before. An
   * existing key is overwritten.
   */
  public void putParameter(String name, String value) {
    Map<String, String> map = getParametersAsMap();
    map.put(name, value);
    this.dnSetparameters(this, toParametersString(map));
  }

  /**
   * Removing the last entry stores an empty string rather than null, since toParametersString
   * returns "" for an empty map; removing an absent key still rewrites the string.
   */
  public void removeParameter(String name) {
    Map<String, String> map = getParametersAsMap();
    map.remove(name);
    this.dnSetparameters(this, toParametersString(map));
  }

  /**
   * Returns a fresh map each time; edits to it are not stored unless written back through
   * toParametersString and setParameters.
   */
  public Map<String, String> getParametersAsMap() {
    return toParametersMap(dnGetparameters(this));
  }

  /**
   * Decodes 'a=1;b=2' into {a=1, b=2}. Strings.split is given ';' as separator and '\\' as escape
   * character; each piece is then cut at its first '=' only, so 'k=x=y' yields key k and value
   * 'x=y', while a piece with no '=' is dropped.
   */
  public static Map<String, String> toParametersMap(@Nullable String params) {
    // A null string, meaning no parameters were ever set, gives an empty map.
    if(params == null) return new HashMap<>(0);
    final String[] pairs = Strings.split(params, ';','\\');
    Map<String, String> map = new HashMap<>(pairs.length);
    for (String pair : pairs) {
      String[] keyValue = pair.split("=", 2);
      if(keyValue.length == 2) {
        map.put(keyValue[0], keyValue[1]);
      }
    }
    return map;
  }

  /**
   * Encodes a map as key=value pairs joined by ';', writing each ';' inside a value as '\;' so it
   * stays apart from the separator that toParametersMap splits on; keys are written unescaped. For
   * {mode=a;b} the result is 'mode=a\;b'. Pair order follows the map's iteration order, and an
   * empty map gives "".
   */
  public static String toParametersString(Map<String, String> map)  {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> pair : map.entrySet()) {
      // Adds the separator only between pairs, never before the first or after the last.
      if(out.length() > 0) out.append(';');
      out.append(pair.getKey()).append("=").append(pair.getValue().replace(";", "\\;"));
    }
    return out.toString();
  }

  @Override
  public String toString() {
    // For name 'key1' and type 'usb' this gives 'key1 (usb)'; a null name or type appears as the
    // text null.
    return this.dnGetname(this) + " ("+ this.dnGettype(this)+")";
  }

  @Override
  public Authenticator insert(Database db) throws InsertFailedException {
    // Narrows the DBObject insert result to Authenticator so callers need no cast; the cast
    // succeeds only when super.insert returns an Authenticator.
    return (Authenticator)super.insert(db);
  }

  /**
   * Null while the object is not managed; every dn accessor then falls back to plain field access.
   */
  protected transient org.datanucleus.enhancement.StateManager dnStateManager;
  /**
   * Set to 1 when a state manager is first attached or in dnNewInstance, and refreshed by
   * dnReplaceFlags; the getters of some fields consult the state manager only while this is
   * positive, and their setters only while it is non-zero.
   */
  protected transient byte dnFlags;

  /**
   * Indexed by persistent field number, so its alphabetical order must match the case numbers in
   * dnReplaceField, dnProvideField and dnCopyField.
   */
  private static final java.lang.String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * Always 0, as no persistent fields come from a superclass, so local field numbers start at 0.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  static {
    // Runs when the class is initialised and registers it with EnhancementHelper together with a
    // fresh instance; constructing that instance also runs the publicId and created initialisers.
    EnhancementHelper
      .registerClass(___dn$loadClass("com.obvavik.db.model.Authenticator"), new Authenticator());
  }

  /**
   * Hands the key of a LongId to the consumer as field 3 (id); rejects a null consumer with
   * IllegalArgumentException and any other identity type with ClassCastException.
   */
  public void dnCopyKeyFieldsFromObjectId(
    org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer fc,
    java.lang.Object oid
  ) {
    if (fc == null) {
      throw new java.lang.IllegalArgumentException(
        "ObjectIdFieldConsumer is null"
      );
    } else if (!(oid instanceof org.datanucleus.identity.LongId)) {
      throw new java.lang.ClassCastException(
        "oid is not instanceof org.datanucleus.identity.LongId"
      );
    } else {
      org.datanucleus.identity.LongId o = (org.datanucleus
        .identity
        .LongId) oid;
      fc.storeObjectField(3, o.getKey());
    }
  }

  /**
   * Sets id straight from a LongId, bypassing the state manager; used by dnNewInstance(sm, obj). A
   * null oid also fails the instanceof test and throws ClassCastException.
   */
  protected
      void dnCopyKeyFieldsFromObjectId(java.lang.Object oid) {
    if (!(oid instanceof org.datanucleus.identity.LongId)) {
      throw new java
          .lang
          .ClassCastException(
        "key class is not org.datanucleus.identity.LongId or null");
    } else {
      org.datanucleus.identity.LongId k = (org.datanucleus
              .identity.LongId)
          oid;
      this.id = k.getKey();
    }
  }

  /**
   * Both overloads always throw: with single-field identity the object id is built from id by
   * dnNewObjectIdInstance instead.
   */
  public
      void dnCopyKeyFieldsToObjectId(java.lang.Object oid) {
    throw new
      javax.jdo.JDOFatalInternalException(
        "It\'s illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public
      void dnCopyKeyFieldsToObjectId(
        org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier fs,
        java.lang.Object oid) {
    throw new
      javax.jdo.JDOFatalInternalException(
        "It\'s illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Returns null while no state manager is attached; the version, execution context and
   * transactional id accessors below follow the same pattern.
   */
  public final java.lang.Object dnGetObjectId() {
    return this.dnStateManager != null
        ? this.dnStateManager.getObjectId(this)
        : null;
  }

  public final java.lang.Object dnGetVersion() {
    return this.dnStateManager != null
        ? this.dnStateManager.getVersion(this)
        : null;
  }

  /**
   * Notifies the state manager before serialisation; does nothing when unmanaged.
   */
  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }

  public final
      org.datanucleus.enhancement.ExecutionContextReference dnGetExecutionContext() {
    return this.dnStateManager != null
        ? this
        .dnStateManager.getExecutionContextReference()
        : null;
  }

  public final
      org.datanucleus.enhancement.StateManager dnGetStateManager() {
    return this.dnStateManager;
  }

  public final
      java.lang.Object dnGetTransactionalObjectId() {
    return this.dnStateManager != null
        ? this
        .dnStateManager.getTransactionalObjectId(this)
        : null;
  }

  /**
   * Each state query answers false when unmanaged, so a plain new instance reports itself as
   * neither deleted, dirty, new, persistent nor transactional.
   */
  public final
      boolean dnIsDeleted() {
    return this.dnStateManager != null
        ? this.dnStateManager.isDeleted(this)
        : false;
  }

  public final
      boolean dnIsDirty() {
    return this.dnStateManager != null
        ? this.dnStateManager.isDirty(this)
        : false;
  }

  public final
      boolean dnIsNew() {
    return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
  }

  public final
      boolean dnIsPersistent() {
    return this.dnStateManager != null
        ? this.dnStateManager.isPersistent(this)
        : false;
  }

  public final
      boolean dnIsTransactional() {
    return this.dnStateManager != null
        ? this.dnStateManager.isTransactional(this)
        : false;
  }

  /**
   * fieldName is passed to the state manager unchecked; unmanaged objects ignore the call.
   */
  public
      void dnMakeDirty(java.lang.String fieldName) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
   * Wraps the current id, which is null until something has written the key field.
   */
  public
      java.lang.Object dnNewObjectIdInstance() {
    return new org.datanucleus.identity.LongId(this.getClass(), this.id);
  }

  /**
   * A String key is handed to the String constructor of LongId; any other non-null key is cast to
   * Long, so a key of a third type throws ClassCastException.
   */
  public
      java.lang.Object dnNewObjectIdInstance(java.lang.Object key) {
    if (key == null) {
      throw new java.lang.IllegalArgumentException("key is null");
    } else {
      return !(key instanceof java.lang.String)
          ? new org.datanucleus.identity.LongId(this
          .getClass(), (java.lang.Long) key)
          : new org.datanucleus.identity.LongId(this
          .getClass(), (java.lang.String) key);
    }
  }

  /**
   * Hands the listed fields to the state manager, walking the array from last to first; an empty
   * array does nothing.
   */
  public final
      void dnProvideFields(int[] fieldNumbers) {
    if (fieldNumbers == null) {
      throw new java.lang.IllegalArgumentException("argment is null");
    } else {
      int i = fieldNumbers.length - 1;
      if (i >= 0) {
        do {
          this.dnProvideField(fieldNumbers[i]);
        } while (--i >= 0);
      }
    }
  }

  /**
   * Asks the state manager for new values of the listed fields, first to last; dnReplaceField
   * throws IllegalStateException if unmanaged.
   */
  public final void dnReplaceFields(int[] fieldNumbers) {
    if (fieldNumbers == null) {
      throw new java.lang.IllegalArgumentException("argument is null");
    } else {
      int i = 0;
      int c = fieldNumbers.length;
      if (c > 0) {
        do {
          this.dnReplaceField(fieldNumbers[i]);
        } while (++i < c);
      }
    }
  }

  /**
   * Leaves dnFlags unchanged when no state manager is attached.
   */
  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  /**
   * Synchronized, so concurrent attachments are serialised. An already attached manager decides
   * the outcome through replacingStateManager and its return value becomes the manager; when none
   * is attached, sm is taken as given and dnFlags is set to 1.
   */
  public final synchronized
      void dnReplaceStateManager(org.datanucleus.enhancement.StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager =
          this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  /**
   * No detached-state field exists in this class, so it always reports not detached.
   */
  public
      boolean dnIsDetached() {
    return false;
  }

  /**
   * Builds the instance through the no-arg constructor, so publicId and created get initial values
   * that are later replaced when fields are loaded; sm is attached directly, without the
   * replacingStateManager handshake.
   */
  public
      org.datanucleus.enhancement.Persistable dnNewInstance(
        org.datanucleus.enhancement.StateManager sm) {
    Authenticator result = new Authenticator();

    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  public
      org.datanucleus.enhancement.Persistable dnNewInstance(
        org.datanucleus.enhancement.StateManager sm,
        java.lang.Object
      obj) {
    Authenticator result = new Authenticator();

    result.dnFlags = 1;
    result.dnStateManager = sm;
    // Also copies the key from obj, which must be a LongId.
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Pulls the value for one field from the state manager and stores it directly in the field,
   * bypassing the dn setters; index numbers follow dnFieldNames. Requires an attached state
   * manager; an index outside 0 to 12 throws IllegalArgumentException.
   */
  public
      void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new java.lang.IllegalStateException("state manager is null");
    } else {
      // Strings and the boolean use their typed replacing calls; byte arrays, dates, Long values
      // and the member reference are fetched as objects and cast.
      switch (index) {
        case 0:
          this.confidentialData = (byte[])
              this.dnStateManager.replacingObjectField(this, index);
          return;
        case 1:
          this.created = (java.util.Date) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 2:
          this.credentialId = (byte[]) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 3:
          this.id = (java.lang.Long) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 4:
          this.lastUsed = (java.util.Date) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 5:
          this.member = (Member) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 6:
          this.name = this.dnStateManager.replacingStringField(this, index);
          return;
        case 7:
          this.parameters = this.dnStateManager.replacingStringField(this, index);
          return;
        case 8:
          this.publicId = this.dnStateManager.replacingStringField(this, index);
          return;
        case 9:
          this.publicKey = (byte[])
              this.dnStateManager.replacingObjectField(this, index);
          return;
        case 10:
          this.signCount = (java.lang.Long) this.dnStateManager.replacingObjectField(
            this,
            index
          );
          return;
        case 11:
          this.type = this.dnStateManager.replacingStringField(this, index);
          return;
        case 12:
          this.verified = this.dnStateManager.replacingBooleanField(this, index);
          return;
        default:
          throw new java.lang.IllegalArgumentException(new StringBuffer("out of field index :").append(
            index).toString());
      }
    }
  }

  /**
   * Reverse of dnReplaceField: reports the current raw value of one field to the state manager,
   * with the same numbering and the same failures for a missing manager or a bad index.
   */
  public
      void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new java.lang.IllegalStateException("state manager is null");
    } else {
      switch (index) {
        case 0:
          this.dnStateManager.providedObjectField(
            this,
            index,
            this.confidentialData
          );
          return;
        case 1:
          this.dnStateManager.providedObjectField(this, index, this.created);
          return;
        case 2:
          this.dnStateManager.providedObjectField(this, index, this.credentialId);
          return;
        case 3:
          this.dnStateManager.providedObjectField(this, index, this.id);
          return;
        case 4:
          this.dnStateManager.providedObjectField(this, index, this.lastUsed);
          return;
        case 5:
          this.dnStateManager.providedObjectField(this, index, this.member);
          return;
        case 6:
          this.dnStateManager.providedStringField(this, index, this.name);
          return;
        case 7:
          this.dnStateManager.providedStringField(this, index, this.parameters);
          return;
        case 8:
          this.dnStateManager.providedStringField(this, index, this.publicId);
          return;
        case 9:
          this.dnStateManager.providedObjectField(
            this,
            index,
            this.publicKey
          );
          return;
        case 10:
          this.dnStateManager.providedObjectField(
            this,
            index,
            this.signCount
          );
          return;
        case 11:
          this.dnStateManager.providedStringField(this, index, this.type);
          return;
        case 12:
          this.dnStateManager.providedBooleanField(this, index, this.verified);
          return;
        default:
          throw new java.lang.IllegalArgumentException(new StringBuffer("out of field index :").append(
            index).toString());
      }
    }
  }

  /**
   * Copies a raw field value from another instance by reference, so byte arrays, dates and the
   * member end up shared between the two objects.
   */
  protected final
      void dnCopyField(Authenticator obj, int index) {
    switch (index) {
      case 0:
        this.confidentialData = obj.confidentialData;
        return;
      case 1:
        this.created = obj.created;
        return;
      case 2:
        this.credentialId = obj.credentialId;
        return;
      case 3:
        this.id = obj.id;
        return;
      case 4:
        this.lastUsed = obj.lastUsed;
        return;
      case 5:
        this.member = obj.member;
        return;
      case 6:
        this.name = obj.name;
        return;
      case 7:
        this.parameters = obj.parameters;
        return;
      case 8:
        this.publicId = obj.publicId;
        return;
      case 9:
        this.publicKey = obj.publicKey;
        return;
      case 10:
        this.signCount = obj.signCount;
        return;
      case 11:
        this.type = obj.type;
        return;
      case 12:
        this.verified = obj.verified;
        return;
      default:
        throw new java.lang.IllegalArgumentException(new StringBuffer("out of field index :").append(
          index).toString());
    }
  }

  /**
   * Checks, in this order, that a manager is attached, the field list is non-null, obj is an
   * Authenticator and both objects share one manager; then copies the listed fields from last to
   * first.
   */
  public
      void dnCopyFields(java.lang.Object obj, int[] fieldNumbers) {
    if (this.dnStateManager == null) {
      throw new java.lang.IllegalStateException("state manager is null");
    } else if (fieldNumbers == null) {
      throw new java.lang.IllegalStateException("fieldNumbers is null");
    } else if (!(obj instanceof Authenticator)) {
      throw new java.lang.IllegalArgumentException(
        "object is not an object of type com.obvavik.db.model.Authenticator");
    } else {
      Authenticator other = (Authenticator) obj;

      // Reference comparison: two distinct manager instances are rejected.
      if (this.dnStateManager != other.dnStateManager) {
        throw new java.lang.IllegalArgumentException("state managers do not match");
      } else {
        int i = fieldNumbers.length - 1;
        if (i >= 0) {
          do {
            this.dnCopyField(other, fieldNumbers[i]);
          } while (--i >= 0);
        }
      }
    }
  }

  /**
   * Alphabetical: confidentialData is 0, id is 3, verified is 12.
   */
  private static final
      java.lang.String[] __dnFieldNamesInit() {
    return new java.lang.String[]{
      "confidentialData",
      "created",
      "credentialId",
      "id",
      "lastUsed",
      "member",
      "name",
      "parameters",
      "publicId",
      "publicKey",
      "signCount",
      "type",
      "verified"};
  }

  protected static
      int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Must equal the number of names in __dnFieldNamesInit and the number of cases in the switch
   * methods.
   */
  protected static
      int dnGetManagedFieldCount() {
    return 13;
  }

  /**
   * Turns a missing class into NoClassDefFoundError carrying the original message, so the
   * unchecked error propagates out of the static initialiser.
   */
  public static
      java.lang.Class ___dn$loadClass(java.lang.String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Asks the state manager only when managed and field 0 is not loaded yet; unlike the getters of
   * created, name and similar fields, this one does not look at dnFlags.
   */
  private static
      byte[] dnGetconfidentialData(Authenticator instance) {
    if (
      instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 0)
    ) {
      return (byte[]) instance.dnStateManager.getObjectField(
        instance,
        0,
        instance.confidentialData
      );
    } else {
      return instance.confidentialData;
    }
  }

  /**
   * Unmanaged objects take the value directly; otherwise setObjectField receives both the current
   * and the new value.
   */
  private static
      void dnSetconfidentialData(Authenticator instance, byte[] val) {
    if (instance.dnStateManager == null) {
      instance.confidentialData = val;
    } else {
      instance.dnStateManager.setObjectField(
        instance,
        0,
        instance.confidentialData,
        val
      );
    }
  }

  /**
   * Reads field 1 through the manager only when dnFlags is positive, a manager is attached and the
   * field is not loaded; otherwise the raw field is returned, which for a new object is its
   * construction time.
   */
  private static
      java.util.Date dnGetcreated(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        1
      )
    ) {
      java.util.Date result = (java.util.Date) instance.dnStateManager.getObjectField(
        instance,
        1,
        instance.created
      );
      return result;
    } else {
      return instance.created;
    }
  }

  /**
   * Goes through the manager only when dnFlags is non-zero and a manager exists; with dnFlags 0
   * the field is written directly even if managed.
   */
  private static
      void dnSetcreated(Authenticator instance, java.util.Date val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setObjectField(instance, 1, instance.created, val);
    } else {
      instance.created = val;
    }
  }

  /**
   * Same unflagged pattern as confidentialData, for field 2.
   */
  private static
      byte[] dnGetcredentialId(Authenticator instance) {
    if (
      instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 2)
    ) {
      return (byte[]) instance.dnStateManager.getObjectField(
        instance,
        2,
        instance.credentialId
      );
    } else {
      return instance.credentialId;
    }
  }

  private static
      void dnSetcredentialId(Authenticator instance, byte[] val) {
    if (instance.dnStateManager == null) {
      instance.credentialId = val;
    } else {
      instance.dnStateManager.setObjectField(
        instance,
        2,
        instance.credentialId,
        val
      );
    }
  }

  /**
   * Never asks the state manager, so id is whatever was last written into the field.
   */
  private static Long dnGetid(Authenticator instance) {
    return instance.id;
  }

  /**
   * Managed objects route through setObjectField for field 3 whatever dnFlags holds.
   */
  private static void dnSetid(Authenticator instance, Long val) {
    if (instance.dnStateManager == null) {
      instance.id = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 3, instance.id, val);
    }
  }

  /**
   * Same flag-checked read as created, for field 4; null while never set.
   */
  private static
      java.util.Date dnGetlastUsed(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        4
      )
    ) {
      java.util.Date result = (java.util.Date) instance.dnStateManager.getObjectField(
        instance,
        4,
        instance.lastUsed
      );
      return result;
    } else {
      return instance.lastUsed;
    }
  }

  private static
      void dnSetlastUsed(Authenticator instance, java.util.Date val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setObjectField(instance, 4, instance.lastUsed, val);
    } else {
      instance.lastUsed = val;
    }
  }

  /**
   * Fetches the member, field 5, through the manager when managed and not loaded, without a
   * dnFlags check.
   */
  private static Member dnGetmember(Authenticator instance) {
    if (
      instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 5)
    ) {
      return (Member) instance.dnStateManager.getObjectField(
        instance,
        5,
        instance.member
      );
    } else {
      return instance.member;
    }
  }

  private static
      void dnSetmember(Authenticator instance, Member val) {
    if (instance.dnStateManager == null) {
      instance.member = val;
    } else {
      instance.dnStateManager.setObjectField(instance, 5, instance.member, val);
    }
  }

  /**
   * Flag-checked read of field 6; public, like the publicId helpers below.
   */
  public static
      java.lang.String dnGetname(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        6
      )
    ) {
      java.lang.String result = instance.dnStateManager.getStringField(
        instance,
        6,
        instance.name
      );
      return result;
    } else {
      return instance.name;
    }
  }

  /**
   * Flag-checked write of field 6; setName calls it with this as instance.
   */
  public static
      void dnSetname(Authenticator instance, java.lang.String val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setStringField(instance, 6, instance.name, val);
    } else {
      instance.name = val;
    }
  }

  /**
   * Read by getParametersAsMap, so each parameter lookup on a managed object can ask the manager
   * for field 7.
   */
  private static
      java.lang.String dnGetparameters(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        7
      )
    ) {
      java.lang.String result = instance.dnStateManager.getStringField(
        instance,
        7,
        instance.parameters
      );
      return result;
    } else {
      return instance.parameters;
    }
  }

  /**
   * Used by setParameters, putParameter and removeParameter, each of which stores the complete
   * string.
   */
  private static
      void dnSetparameters(Authenticator instance, java.lang.String val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setStringField(instance, 7, instance.parameters, val);
    } else {
      instance.parameters = val;
    }
  }

  /**
   * Field 8; for a fresh object this returns the value set at construction.
   */
  public static
      java.lang.String dnGetpublicId(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        8
      )
    ) {
      java.lang.String result = instance.dnStateManager.getStringField(
        instance,
        8,
        instance.publicId
      );
      return result;
    } else {
      return instance.publicId;
    }
  }

  public static
      void dnSetpublicId(Authenticator instance, java.lang.String val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setStringField(instance, 8, instance.publicId, val);
    } else {
      instance.publicId = val;
    }
  }

  /**
   * Field 9; same unflagged pattern as the other byte-array getters.
   */
  private static
      byte[] dnGetpublicKey(Authenticator instance) {
    if (
      instance.dnStateManager != null && !instance.dnStateManager.isLoaded(instance, 9)
    ) {
      return (byte[]) instance.dnStateManager.getObjectField(
        instance,
        9,
        instance.publicKey
      );
    } else {
      return instance.publicKey;
    }
  }

  private static
      void dnSetpublicKey(Authenticator instance, byte[] val) {
    if (instance.dnStateManager == null) {
      instance.publicKey = val;
    } else {
      instance.dnStateManager.setObjectField(
        instance,
        9,
        instance.publicKey,
        val
      );
    }
  }

  /**
   * Field 10; may return null, which getSignCount turns into 0.
   */
  private static
      java.lang.Long dnGetsignCount(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        10
      )
    ) {
      java.lang.Long result = (java.lang.Long) instance.dnStateManager.getObjectField(
        instance,
        10,
        instance.signCount
      );
      return result;
    } else {
      return instance.signCount;
    }
  }

  private static
      void dnSetsignCount(Authenticator instance, java.lang.Long val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setObjectField(instance, 10, instance.signCount, val);
    } else {
      instance.signCount = val;
    }
  }

  /**
   * Field 11, feeding getType and toString.
   */
  private static
      java.lang.String dnGettype(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        11
      )
    ) {
      java.lang.String result = instance.dnStateManager.getStringField(
        instance,
        11,
        instance.type
      );
      return result;
    } else {
      return instance.type;
    }
  }

  private static
      void dnSettype(Authenticator instance, java.lang.String val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setStringField(instance, 11, instance.type, val);
    } else {
      instance.type = val;
    }
  }

  /**
   * Field 12; getBooleanField receives the current value, false until set.
   */
  private static
      boolean dnGetverified(Authenticator instance) {
    if (
      instance.dnFlags > 0 && instance.dnStateManager != null && !instance.dnStateManager.isLoaded(
        instance,
        12
      )
    ) {
      return instance.dnStateManager.getBooleanField(
        instance,
        12,
        instance.verified
      );
    } else {
      return instance.verified;
    }
  }

  /**
   * Managed writes with non-zero flags go through setBooleanField; otherwise the primitive field
   * is written directly.
   */
  private static
      void dnSetverified(Authenticator instance, boolean val) {
    if (instance.dnFlags != 0 && instance.dnStateManager != null) {
      instance.dnStateManager.setBooleanField(
        instance,
        12,
        instance.verified,
        val
      );
    } else {
      instance.verified = val;
    }
  }
}
