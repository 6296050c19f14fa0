/*
 * Stores an issued token as a persistable record that keeps only a SHA-256 hash of a random code,
 * together with issue and expiry times, a scope string, an optional client, member and free-form
 * data. The two static issue methods generate the code, keep it in the transient actualToken so
 * the caller can return it once, hash it, fill the fields on an unattached instance and insert it.
 * Every public accessor goes through a private static dnGet/dnSet helper. Each helper uses the
 * DataNucleus StateManager when one is attached and the field would otherwise be read or written
 * directly. Managed fields are numbered 0 to 7 in the order of dnFieldNames, and that numbering
 * must agree across the replace, provide, copy and helper methods.
 */
package com.obvavik.db.oauth;

import com.obvavik.common.UnforeseenException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.Base64;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

public final class PersistentToken extends DBObject implements Persistable {

  /**
   * Number of random bytes drawn for each new token code before it is encoded.
   */
  private static final int ENTROPY_BYTES = 24;

  /**
   * Primary key, managed field index 3; unlike the other fields it is read directly, without
   * consulting the state manager.
   */
  private Long id;


  /**
   * The hash of the token issued to the client.
   *
   * <p>The hash is used to compare the token presented by the Client.
   *
   * <p>Note the token is only returned to the client once, and cannot be retrieved later.
   *
   * @see #getActualToken()
   */
  private @Nullable String tokenHash;

  /**
   * The time this token was issued by the server.
   */
  private @Nullable Date issuedAt;

  /**
   * The time this token expires.
   */
  private @Nullable Date expires;

  /**
   * The scope of the token.
   */
  private @Nullable String scope;

  // Associations
  private @Nullable Client client;

  /**
   * Managed field index 5; issuePSToken always sets it, while issueRefreshToken may set it to
   * null.
   */
  private @Nullable Member member;

  /**
   * Additional data associated with the token.
   */
  private @Nullable String data;

  /**
   * The token supplied by the server when issuing it, not stored in database.
   */
  private @Nullable String actualToken;

  /**
   * Attached by the persistence layer; while it is null, for example right after create, every dn
   * helper reads and writes the plain field.
   */
  protected transient StateManager dnStateManager;

  /**
   * Set to LOAD_REQUIRED when a state manager is attached; the getters for data, expires,
   * issuedAt, scope and tokenHash skip the state manager when this is zero or negative, and their
   * setters skip it when it is exactly zero.
   */
  protected transient byte dnFlags;

  /**
   * Fixed lifetime and scope per kind of member token; the scope string is what gets stored in the
   * scope field and later matched by hasPurpose.
   */
  public static enum Purpose {
    remember_me(90L, TimeUnit.DAYS, "ps:remember-me"),
    activate_member(2L, TimeUnit.DAYS, "ps:activate-member"),
    change_email(12L, TimeUnit.HOURS, "ps:change-email"),
    reset_password(12L, TimeUnit.HOURS, "ps:reset-password"),
    ;
    private final long lifetimeMillis;

    private final String scope;

    private Purpose(long duration, TimeUnit unit, String scope) {
      // Converted once to milliseconds, e.g. remember_me is 90 days = 7,776,000,000 ms.
      this.lifetimeMillis = unit.toMillis(duration);
      this.scope = scope;
    }

    public long lifetime(TimeUnit unit) {
      // TimeUnit.convert truncates, so change_email (12 hours) asked for in DAYS gives 0.
      return unit.convert(this.lifetimeMillis, TimeUnit.MILLISECONDS);
    }

    public String scope() {
      return this.scope;
    }
  }

  /**
   * Instances come only from create, dnNewInstance or the registration prototype.
   */
  private PersistentToken(){}

  @Override
  public Long getId() {
    return dnGetid(this);
  }

  public @Nullable Client getClient() {
    return dnGetclient(this);
  }

  protected void setClient(@Nullable Client client) {
    dnSetclient(this, client);
  }

  public @Nullable Member getMember() {
    return dnGetmember(this);
  }

  protected void setMember(@Nullable Member member) {
    dnSetmember(this, member);
  }

  protected @Nullable String getTokenHash() {
    return dnGettokenHash(this);
  }

  /**
   * Use {@link #hash(String)} to obtain the hash
   */
  protected void setTokenHash(String token) {
    dnSettokenHash(this, token);
  }

  public @Nullable Date getIssuedAt() {
    return dnGetissuedAt(this);
  }

  protected void setIssuedAt(Date issuedAt) {
    dnSetissuedAt(this, issuedAt);
  }

  public @Nullable Date getExpires() {
    return dnGetexpires(this);
  }

  protected void setExpires(Date expires) {
    dnSetexpires(this, expires);
  }


  public @Nullable String getScope() {
    return dnGetscope(this);
  }

  protected void setScope(@Nullable String scope) {
    dnSetscope(this, scope);
  }

  public void setData(@Nullable String data) {
    dnSetdata(this, data);
  }

  public @Nullable String getData() {
    return dnGetdata(this);
  }

  /**
   * Throws NullPointerException when issuedAt is unset; with expires unset, returns
   * Integer.MAX_VALUE unconverted in any unit. Example: a 90-day token in SECONDS gives 7,776,000.
   */
  public long maxAge(TimeUnit unit) {
    if (dnGetissuedAt(this) == null)
      throw new NullPointerException();

    if (dnGetexpires(this) == null)
      return Integer.MAX_VALUE;

    long lifetime = dnGetexpires(this).getTime() - dnGetissuedAt(this).getTime();
    return unit.convert(lifetime, TimeUnit.MILLISECONDS);
  }

  public boolean hasExpired() {
    return hasExpiredAt(new Date());
  }

  /**
   * A token without expiry never expires; Date.after is strict, so a time equal to expires still
   * counts as not expired.
   */
  public boolean hasExpiredAt(Date time) {
    if (dnGetexpires(this) == null)
      return false;

    return time.after(dnGetexpires(this));
  }

  /**
   * Null for tokens issued by issuePSToken, which store no client.
   */
  public @Nullable String getClientId() {
    Client c = getClient();
    return c != null ? c.getIdentifier() : null;
  }

  public @Nullable Long getMemberId() {
    Member m = getMember();
    return m != null ? m.getId() : null;
  }

  /**
   * @see #issueRefreshToken(Database, Client, Member, String)
   * @see #issuePSToken(Database, Member, com.obvavik.db.oauth.PersistentToken.Purpose, String, Duration)
   */
  private void setActualToken(String token) {
    // actualToken is not in dnFieldNames, so it is never stored; only the two issue methods set
    // it, which is why loaded tokens return null.
    this.actualToken = token;
  }

  /**
   * @return The plain token to send to the client;
   * null if token is loaded from database.
   */
  public @Nullable String getActualToken() {
    return this.actualToken;
  }


  public boolean hasPurpose(Purpose purpose) {
    // Compares scope strings; a token with a null scope matches no purpose.
    return purpose.scope().equals(dnGetscope(this));
  }

  /**
   * The new refresh token will be returned by {@link #getActualToken()}.
   *
   * @param member the member
   * @param scope  the scope
   *
   * @return The refresh token.
   *
   * @throws DatabaseException should anything go wrong.
   */
  public static PersistentToken issueRefreshToken(Database db, Client client, @Nullable Member member, @Nullable String scope) throws DatabaseException {
    // Captured once so issuedAt and the expiry base are the same instant; e.g. a client max age of
    // 30 days puts expires 2,592,000,000 ms after issuedAt.
    long now = System.currentTimeMillis();
    long expires = now + client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS);
    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);

    // All setters below run before insert, while no state manager is attached, so they write the
    // fields directly.
    PersistentToken token = create(db);
    token.setActualToken(code);
    // Only the hash is persisted; the plain code survives only in this instance's actualToken.
    token.setTokenHash(hash(code));
    token.setIssuedAt(new Date(now));
    token.setExpires(new Date(expires));
    token.setClient(client);
    token.setMember(member);
    token.setScope(scope);

    token.insert(db);
    // Runs only after insert has returned without throwing.
    client.updateLastToken();

    return token;
  }

  /**
   * Issues a token to a member for a specific purpose.
   * Can only be used for members, cannot be used for clients.
   *
   * @param member      the member
   * @param purpose     the purpose of the token
   * @param data        the data to associate with the token
   * @param expiration  the expiration of the token
   *
   * @return The PS Token
   *
   * @throws DatabaseException should anything go wrong.
   */
  public static PersistentToken issuePSToken(Database db, Member member, Purpose purpose, @Nullable String data, @Nullable Duration expiration) throws DatabaseException {
    long now = System.currentTimeMillis();

    Date expiresDate;
    // An explicit Duration overrides the purpose lifetime, measured from a second clock read, so
    // it may be a few milliseconds after issuedAt; e.g. null with reset_password gives now +
    // 43,200,000 ms.
    if (expiration != null) {
      expiresDate = Date.from(Instant.now().plus(expiration));
    } else {
      long expires = now + purpose.lifetime(TimeUnit.MILLISECONDS);
      expiresDate = new Date(expires);
    }

    String code = Passwords.randomBytes(ENTROPY_BYTES, BinaryFormat.BASE_64_URL);

    PersistentToken token = create(db);
    token.setActualToken(code);
    token.setTokenHash(hash(code));
    token.setIssuedAt(new Date(now));
    token.setExpires(expiresDate);
    // Member tokens carry no client, so getClientId returns null for them.
    token.setClient(null);
    token.setMember(member);
    // Storing the purpose's scope is what lets hasPurpose recognise this token later.
    token.setScope(purpose.scope());
    token.setData(data);

    token.insert(db);

    return token;
  }

  @Override
  public String toString() {
    // Shows the hash, not the plain code.
    return "persistent-token:"+getId()+" ("+getTokenHash()+")";
  }

  /**
   * Requires issuedAt and expires to be set, since both are dereferenced and maxAge needs
   * issuedAt; the lifetime attribute is in seconds, and the plain token is written only for a
   * freshly issued instance when includeToken is true.
   */
  public void toXMLAttributes(XMLWriter xml, boolean includeToken) throws IOException {
    if (dnGetid(this) != null)
      xml.attribute("id", Long.toString(dnGetid(this)));
    xml.attribute("scope",    dnGetscope(this));
    xml.attribute("lifetime", Long.toString(maxAge(TimeUnit.SECONDS)));
    xml.attribute("issued",   ISO8601.format(dnGetissuedAt(this).getTime(), ISO8601.DATETIME));
    xml.attribute("expires",  ISO8601.format(dnGetexpires(this).getTime(), ISO8601.DATETIME));
    xml.attribute("expired",  Boolean.toString(hasExpired()));

    if (this.actualToken != null && includeToken)
      xml.attribute("token", this.actualToken);
    if (dnGetdata(this) != null) {
      xml.attribute("data", dnGetdata(this));
    }
  }

  /**
   * Deterministic SHA-256 over the UTF-8 bytes, giving a 32-byte digest that is then
   * Base64-encoded, so the same code always yields the same stored hash.
   */
  public static String hash(String token) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(token.getBytes(StandardCharsets.UTF_8));
      return new String(Base64.encode(hash));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform is required to provide SHA-256, so this branch only wraps an
      // unexpected failure.
      throw new UnforeseenException(ex);
    }
  }

  /**
   * Create a new {@link PersistentToken}
   * @param db  the database
   *
   * @return the new token
   */
  public static PersistentToken create(Database db) throws CreateFailedException {
    // The database argument is not used; the result has no state manager until it is inserted.
    return new PersistentToken();
  }

  @Override
  public PersistentToken insert(Database db) throws InsertFailedException {
    // Narrows the inherited insert result to this type for callers.
    return (PersistentToken)super.insert(db);
  }

  static {
    // Registers a prototype instance with the DataNucleus helper so that the persistence layer can
    // create instances through dnNewInstance.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.oauth.PersistentToken"), new PersistentToken());
  }


  /**
   * Hands the key of a LongId identity to the consumer as field 3, the id.
   */
  public void dnCopyKeyFieldsFromObjectId(final Persistable.ObjectIdFieldConsumer fc, final Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }

    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }

    final LongId o = (LongId) oid;
    // 3 is the index of the "id" field
    fc.storeObjectField(3, o.getKey());
  }

  /**
   * Writes the LongId key straight into id; any other identity type raises ClassCastException.
   */
  protected void dnCopyKeyFieldsFromObjectId(final Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }

    final LongId o = (LongId) oid;
    id = ((Long) o.getKey());
  }

  public void dnCopyKeyFieldsToObjectId(Object paramObject) {
    // Identity is the single id field, so key copying runs only from the identity into the object.
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier paramObjectIdFieldSupplier, Object paramObject) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * These state queries return null or false whenever no state manager is attached, i.e. for a
   * transient instance.
   */
  public final Object dnGetObjectId() {
    return dnStateManager != null ? dnStateManager.getObjectId(this) : null;
  }

  public final Object dnGetVersion() {
    return dnStateManager != null ? dnStateManager.getVersion(this) : null;
  }

  protected final void dnPreSerialize() {
    if (dnStateManager != null) {
      dnStateManager.preSerialize(this);
    }
  }

  public final ExecutionContextReference dnGetExecutionContext() {
    return dnStateManager != null ? dnStateManager.getExecutionContextReference() : null;
  }

  public final StateManager dnGetStateManager() {
    return dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty() {
    return dnStateManager != null ? dnStateManager.isDirty(this) : false;
  }

  public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  public void dnMakeDirty(String fieldName) {
    if (dnStateManager != null) {
      dnStateManager.makeDirty(this, fieldName);
    }
  }

  public Object dnNewObjectIdInstance() {
    // Wraps the current id, which is still null before the token is stored.
    return new LongId(getClass(), this.id);
  }

  public Object dnNewObjectIdInstance(final Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }

    // String keys go to LongId's String constructor; any other non-null key is cast to Long and
    // throws ClassCastException if it is not one.
    return (!(key instanceof String)) ? new LongId(getClass(), ((Long) key)) : new LongId(getClass(), ((String) key));
  }

  public final void dnProvideFields(final int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }

    // Provides the requested fields from the last index in the array to the first.
    for (int i = indices.length - 1; i >= 0; --i) {
      dnProvideField(indices[i]);
    }
  }

  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }

    for (int i = 0, n = indices.length; i < n; ++i) {
      dnReplaceField(indices[i]);
    }
  }

  public final void dnReplaceFlags() {
    if (dnStateManager != null) {
      dnFlags = dnStateManager.replacingFlags(this);
    }
  }

  /**
   * The first attachment stores the manager and sets LOAD_REQUIRED; later ones let the current
   * manager decide what replaces it.
   */
  public final synchronized void dnReplaceStateManager(final StateManager sm) {
    if (dnStateManager != null) {
      dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
      dnStateManager = sm;
      dnFlags = LOAD_REQUIRED;
    }
  }

  public boolean dnIsDetached() {
    // No detached state is kept, so an instance never reports itself detached.
    return false;
  }

  public Persistable dnNewInstance(final StateManager sm) {
    final PersistentToken result = new PersistentToken();
    result.dnFlags = LOAD_REQUIRED;
    result.dnStateManager = sm;
    return result;
  }

  /**
   * Like the single-argument form, but it also copies the id from obj, which must be a LongId.
   */
  public Persistable dnNewInstance(final StateManager sm, final Object obj) {
    final PersistentToken result = new PersistentToken();
    result.dnFlags = LOAD_REQUIRED;
    result.dnStateManager = sm;
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  // DB dnReplaceField
  public void dnReplaceField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }

    // Cases follow the index order of dnFieldNames: 0 client, 1 data, 2 expires, 3 id, 4 issuedAt,
    // 5 member, 6 scope, 7 tokenHash.
    switch (index) {
      case 0: {
        this.client = ((Client) dnStateManager.replacingObjectField(this, index));
        return;
      }
      case 1: {
        this.data = dnStateManager.replacingStringField(this, index);
        return;
      }
      case 2: {
        this.expires = ((Date) dnStateManager.replacingObjectField(this, index));
        return;
      }
      case 3: {
        this.id = ((Long) dnStateManager.replacingObjectField(this, index));
        return;
      }
      case 4: {
        this.issuedAt = ((Date) dnStateManager.replacingObjectField(this, index));
        return;
      }
      case 5: {
        this.member = ((Member) dnStateManager.replacingObjectField(this, index));
        return;
      }
      case 6: {
        this.scope = dnStateManager.replacingStringField(this, index);
        return;
      }
      case 7: {
        this.tokenHash = dnStateManager.replacingStringField(this, index);
        return;
      }
    }
    // Any index outside 0 to 7 ends here.
    throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
  }


  // DB dnProvideField
  public void dnProvideField(int index) {
    if (dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }

    switch (index) {
      case 0: {
        dnStateManager.providedObjectField(this, index, this.client);
        return;
      }
      case 1: {
        dnStateManager.providedStringField(this, index, this.data);
        return;
      }
      case 2: {
        dnStateManager.providedObjectField(this, index, this.expires);
        return;
      }
      case 3: {
        dnStateManager.providedObjectField(this, index, this.id);
        return;
      }
      case 4: {
        dnStateManager.providedObjectField(this, index, this.issuedAt);
        return;
      }
      case 5: {
        dnStateManager.providedObjectField(this, index, this.member);
        return;
      }
      case 6: {
        dnStateManager.providedStringField(this, index, this.scope);
        return;
      }
      case 7: {
        dnStateManager.providedStringField(this, index, this.tokenHash);
        return;
      }
    }
    throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
  }


  // DB dnCopyField
  protected final void dnCopyField(final PersistentToken obj, final int index) {
    // Plain field copy with no state-manager involvement; the caller dnCopyFields checks that both
    // objects share one manager.
    switch (index) {
      case 0: {
        this.client = obj.client;
        break;
      }
      case 1: {
        this.data = obj.data;
        break;
      }
      case 2: {
        this.expires = obj.expires;
        break;
      }
      case 3: {
        this.id = obj.id;
        break;
      }
      case 4: {
        this.issuedAt = obj.issuedAt;
        break;
      }
      case 5: {
        this.member = obj.member;
        break;
      }
      case 6: {
        this.scope = obj.scope;
        break;
      }
      case 7: {
        this.tokenHash = obj.tokenHash;
        break;
      }
      default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
  }


  // DB dnCopyFields
  public void dnCopyFields(final Object obj, int[] fieldNumbers) {
    // A null fieldNumbers raises IllegalStateException here, not IllegalArgumentException.
    if (dnStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (fieldNumbers == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof PersistentToken))
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.oauth.PersistentToken");
    final PersistentToken other = (PersistentToken) obj;
    if (dnStateManager != other.dnStateManager)
      throw new IllegalArgumentException("state managers do not match");
    for (int i = fieldNumbers.length - 1; i >= 0; --i) {
      dnCopyField(other, fieldNumbers[i]);
    }
  }


  // DB dnFieldNames
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  private static final String[] __dnFieldNamesInit() {
    // Array position defines each field's index, so reordering these names would break every
    // switch below.
    return new String[]{"client", "data", "expires", "id", "issuedAt", "member", "scope", "tokenHash"};
  }


  //DB dnGetInheritedFieldCount
  protected static int __dnGetInheritedFieldCount() {
    // Zero inherited fields, so the indices here are used as they are.
    return 0;
  }


  // DB dnGetManagedFieldCount
  protected static int dnGetManagedFieldCount() {
    // Must equal the length of dnFieldNames and the number of switch cases.
    return 8;
  }


  public static Class ___dn$loadClass(String className) {
    try {
      // A ClassNotFoundException is rethrown as NoClassDefFoundError.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  private static final int dnInheritedFieldCount = PersistentToken.__dnGetInheritedFieldCount();

  // DB fields
  private static Client dnGetclient(final PersistentToken objPC) {
    // Association fields ignore dnFlags: whenever a manager is attached and the field is not
    // loaded, the value comes from the manager.
    if (objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 0)) {
      return objPC.client;
    }

    return (Client) objPC.dnStateManager.getObjectField(objPC, 0, objPC.client);
  }

  private static void dnSetclient(final PersistentToken objPC, final Client val) {
    if (objPC.dnStateManager == null) {
      objPC.client = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 0, objPC.client, val);
    }
  }

  private static String dnGetdata(final PersistentToken objPC) {
    // A dnFlags value of zero or less means the field can be read as held.
    if (objPC.dnFlags <= 0 || objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 1)) {
      return objPC.data;
    }

    return objPC.dnStateManager.getStringField(objPC, 1, objPC.data);
  }

  private static void dnSetdata(final PersistentToken objPC, final String val) {
    // Writes directly only with zero flags or no manager; otherwise the manager records the old
    // and new values.
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.data = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 1, objPC.data, val);
    }
  }

  private static Date dnGetexpires(final PersistentToken objPC) {
    if (objPC.dnFlags <= 0 || objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 2)) {
      return objPC.expires;
    }

    return (Date) objPC.dnStateManager.getObjectField(objPC, 2, objPC.expires);
  }

  private static void dnSetexpires(final PersistentToken objPC, final Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.expires = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 2, objPC.expires, val);
    }
  }

  private static Long dnGetid(final PersistentToken objPC) {
    // Always the raw field, even when a state manager is attached.
    return objPC.id;
  }

  private static void dnSetid(final PersistentToken objPC, final Long val) {
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 3, objPC.id, val);
    }
  }

  private static Date dnGetissuedAt(final PersistentToken objPC) {
    if (objPC.dnFlags <= 0 || objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 4)) {
      return objPC.issuedAt;
    }

    return (Date) objPC.dnStateManager.getObjectField(objPC, 4, objPC.issuedAt);
  }

  private static void dnSetissuedAt(final PersistentToken objPC, final Date val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.issuedAt = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 4, objPC.issuedAt, val);
    }
  }

  private static Member dnGetmember(final PersistentToken objPC) {
    if (objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 5)) {
      return objPC.member;
    }

    return (Member) objPC.dnStateManager.getObjectField(objPC, 5, objPC.member);
  }

  private static void dnSetmember(final PersistentToken objPC, final Member val) {
    if (objPC.dnStateManager == null) {
      objPC.member = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 5, objPC.member, val);
    }
  }

  private static String dnGetscope(final PersistentToken objPC) {
    if (objPC.dnFlags <= 0 || objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 6)) {
      return objPC.scope;
    }

    return objPC.dnStateManager.getStringField(objPC, 6, objPC.scope);
  }

  private static void dnSetscope(final PersistentToken objPC, final String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.scope = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 6, objPC.scope, val);
    }
  }

  private static String dnGettokenHash(final PersistentToken objPC) {
    if (objPC.dnFlags <= 0 || objPC.dnStateManager == null || objPC.dnStateManager.isLoaded(objPC, 7)) {
      return objPC.tokenHash;
    }

    return objPC.dnStateManager.getStringField(objPC, 7, objPC.tokenHash);
  }

  private static void dnSettokenHash(final PersistentToken objPC, final String val) {
    if (objPC.dnFlags == 0 || objPC.dnStateManager == null) {
      objPC.tokenHash = val;
    } else {
      objPC.dnStateManager.setStringField(objPC, 7, objPC.tokenHash, val);
    }
  }
}
