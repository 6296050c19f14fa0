/*
 * Holds an OAuth client registration kept in the database: a random 16-hex-digit identifier, a
 * hashed secret, one permitted grant type, an exact redirect URI, a space-separated scope string,
 * token lifetimes in seconds, dates and an owning member. Accessors for the persisted fields go
 * through private static dnGet/dnSet pairs. These either use the Java field directly or defer to
 * the attached StateManager, depending on dnFlags and on whether the field is loaded. The state
 * manager loads and saves by field index through dnProvideField, dnReplaceField and dnCopyField,
 * where indices 0 to 18 follow the order of dnFieldNames. A client is made with create, filled in
 * through setters and stored with insert.
 */
package com.obvavik.db.oauth;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Implements DataNucleus Persistable by hand, so every managed field must appear consistently in
 * dnFieldNames, the three index switches, its dnGet/dnSet pair and dnGetManagedFieldCount.
 */
public class Client extends DBObject implements Persistable {

  /**
   * Default number of seconds before an access token expires.
   *
   * <p>This is one hour.
   */
  public static final long DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS = TimeUnit.HOURS.toSeconds(1);

  /**
   * Default number of seconds before a refresh token expires.
   *
   * <p>This is 30 days.
   */
  public static final long DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS = TimeUnit.DAYS.toSeconds(30);

  /**
   * Only these three grants pass setGrant; any other GrantType value makes it throw, while the
   * field default of authorization_code is already in the set.
   */
  private static final EnumSet<@NonNull GrantType> ALLOWED_GRANT_TYPES = EnumSet.of(GrantType.authorization_code,
      GrantType.password, GrantType.client_credentials);

  /**
   * The JDO ID - primary key field
   */
  private Long id;

  /**
   * Assigned at construction and by setIdentifier; setIdentifier lower-cases it after checking it
   * is 16 hex characters.
   */
  private String identifier;

  /**
   * Holds the output of Passwords.hash, never the clear secret; isClientSecret compares candidates
   * against it.
   */
  private @Nullable String secretHash = null;

  /**
   * Not listed in dnFieldNames, so the state manager never provides or replaces it and it only
   * lives on this in-memory instance.
   */
  private @Nullable String actualSecret = null;

  private @Nullable String name = null;

  /**
   * URL of the client application.
   */
  private @Nullable String clientURI = null;

  /**
   * Index 8 in the persistence switches; changing it after construction goes through setGrant and
   * its allow-list.
   */
  private GrantType grant = GrantType.authorization_code;

  /**
   * An optional description.
   */
  private @Nullable String description = null;

  /**
   * isValidRedirectURI accepts a candidate only when it equals this string character for
   * character, so no prefix or normalised match is made.
   */
  private @Nullable String redirectURI = null;

  /**
   * A space separated list of scopes given to this client.
   */
  private @Nullable String scope = null;

  /**
   * The secret used for the web hook.
   */
  private @Nullable String webhookSecret = null;

  /**
   * The date that the client was created
   */
  private @Nullable Date dateCreated = null;

  /**
   * Written only through setDateModified; nothing in this class updates it automatically.
   */
  private @Nullable Date dateModified = null;

  /**
   * updateLastToken keeps this at the start of an hour and only ever moves it forward.
   */
  private @Nullable Date dateLastToken = null;

  private @Nullable String appName = null;

  // Settings
  private Boolean requiresConsent = Boolean.FALSE;

  /**
   * Defaults to TRUE; getConfidential returns the boxed value.
   */
  private Boolean confidential = Boolean.TRUE;

  /**
   * Stored in seconds whatever unit the caller used; the getters convert on the way out.
   */
  private Long accessTokenMaxAge = DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS;

  /**
   * Same seconds-based storage as the access token age, with a default of 2,592,000 seconds (30
   * days).
   */
  private Long refreshTokenMaxAge = DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS;

  /**
   * Unlike the other fields, its accessors decide by whether a state manager is attached rather
   * than by dnFlags.
   */
  private Member member;

  /**
   * Null while the instance is not managed; the dn query methods then report null or false instead
   * of asking it.
   */
  protected transient StateManager dnStateManager;

  /**
   * Zero means accessors read and write the Java fields directly; dnReplaceStateManager and
   * dnNewInstance set it to 1 when a manager is first attached, and dnReplaceFlags takes the
   * manager's value afterwards.
   */
  protected transient byte dnFlags;

  /**
   * Its positions define the field indices used everywhere, e.g. "grant" sits at position 8, so
   * case 8 in each switch and index 8 in dnGetgrant must refer to grant.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();

  /**
   * Zero because no managed fields come from the superclass, so local indices are also absolute
   * indices.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

  /**
   * Protected constructor.
   */
  protected Client() {
    // Client Identifier
    this.identifier = Passwords.randomBytes(8, BinaryFormat.HEX).toLowerCase();
    // Every instance, including prototypes and those the state manager builds before loading
    // stored values, starts with a fresh random identifier and the current time until replaced;
    // the hex form of eight bytes, at two digits per byte, gives the 16 characters
    // isValidIdentifier requires.
    this.dateCreated = new Date();
  }

  /**
   * Reads the key field directly, with no load check, so it returns null until the database has
   * assigned an id.
   */
  @Override
  public Long getId() {
    return dnGetid(this);
  }
  public String getIdentifier() {
    return dnGetidentifier(this);
  }
  /**
   * A null, short, long or non-hex value throws before anything changes; lower-casing means an
   * upper-case hex identifier is stored in lower case.
   */
  public void setIdentifier(String identifier) {
    if (!isValidIdentifier(identifier))
      throw new IllegalArgumentException("identifier");
    dnSetidentifier(this, identifier.toLowerCase());
  }
  public @Nullable String getClientURI() {
    return dnGetclientURI(this);
  }

  public void setClientURI(String uri) {
    dnSetclientURI(this, uri);
  }
  public @Nullable String getName() {
    return dnGetname(this);
  }
  public void setName(String name) {
    dnSetname(this, name);
  }
  public @Nullable String getDescription() {
    return dnGetdescription(this);
  }
  public void setDescription(String description) {
    dnSetdescription(this, description);
  }
  /**
   * The getter name differs from the setter setGrant; both use field index 8.
   */
  public GrantType getGrantType() {
    return dnGetgrant(this);
  }
  /**
   * Rejects grants outside ALLOWED_GRANT_TYPES with IllegalArgumentException, leaving the stored
   * grant unchanged.
   */
  public void setGrant(GrantType grant) {
    if (!ALLOWED_GRANT_TYPES.contains(grant))
      throw new IllegalArgumentException("Unsupported grant type for client: " + grant);
    dnSetgrant(this, grant);
  }
  public @Nullable String getAppName() {
    return dnGetappName(this);
  }
  public void setAppName(@Nullable String name) {
    dnSetappName(this, name);
  }
  public @Nullable Date getDateCreated() {
    return dnGetdateCreated(this);
  }
  public @Nullable Date getDateModified() {
    return dnGetdateModified(this);
  }
  public @Nullable Date getDateLastToken() {
    return dnGetdateLastToken(this);
  }
  public void setDateCreated(Date date) {
    dnSetdateCreated(this, date);
  }
  public void setDateModified(Date date) {
    dnSetdateModified(this, date);
  }
  public void setDateLastToken(Date date) {
    dnSetdateLastToken(this, date);
  }
  /**
   * Records token use at hour granularity: at 14:37 local time the truncated value is 14:00, which
   * is stored if the current value is null or earlier (say 13:00) and left alone if already 14:00.
   * Repeated calls within one hour therefore cause at most one write.
   */
  public void updateLastToken() {
    LocalDateTime now = LocalDateTime.now();
    LocalDateTime hours = now.truncatedTo(ChronoUnit.HOURS);

    // Converts through the system default zone, so the stored instant is the start of the local
    // hour on the server.
    Date datehours =  Date.from(hours.atZone(ZoneId.systemDefault()).toInstant());
    if (dnGetdateLastToken(this) == null || dnGetdateLastToken(this).before(datehours)) {
      dnSetdateLastToken(this, datehours);
    }
  }
  public void setWebhookSecret(@Nullable String secret) {
    dnSetwebhookSecret(this, secret);
  }
  public @Nullable String getWebhookSecret() {
    return dnGetwebhookSecret(this);
  }
  public Boolean getRequiresConsent() {
    return dnGetrequiresConsent(this);
  }
  public Boolean getConfidential() {
    return dnGetconfidential(this);
  }
  public @Nullable String getRedirectURI() {
    return dnGetredirectURI(this);
  }
  public void setRedirectURI(String redirectURI) {
    dnSetredirectURI(this, redirectURI);
  }
  public @Nullable String getSecretHash() {
    return dnGetsecretHash(this);
  }
  /**
   * Protected so outside callers set the secret through setActualSecret, which hashes it first.
   */
  protected void setSecretHash(String secret) {
    dnSetsecretHash(this, secret);
  }
  public void setRequiresConsent(boolean yes) {
    dnSetrequiresConsent(this, Boolean.valueOf(yes));
  }
  public void setConfidential(boolean confidential) {
    dnSetconfidential(this, Boolean.valueOf(confidential));
  }
  /**
   * Protected raw-seconds setter; public callers use the TimeUnit overload.
   */
  protected void setAccessTokenMaxAge(long seconds) {
    dnSetaccessTokenMaxAge(this, Long.valueOf(seconds));
  }
  protected void setRefreshTokenMaxAge(long seconds) {
    dnSetrefreshTokenMaxAge(this, Long.valueOf(seconds));
  }
  /**
   * Converts to seconds before storing: 2 HOURS becomes 7200. TimeUnit.toSeconds saturates at
   * Long.MAX_VALUE rather than overflowing.
   */
  public void setAccessTokenMaxAge(long duration, TimeUnit unit) {
    dnSetaccessTokenMaxAge(this, Long.valueOf(unit.toSeconds(duration)));
  }
  public void setRefreshTokenMaxAge(long duration, TimeUnit unit) {
    dnSetrefreshTokenMaxAge(this, Long.valueOf(unit.toSeconds(duration)));
  }
  /**
   * Converts stored seconds to the requested unit with truncation: 3600 seconds as MINUTES is 60,
   * and 90 seconds as MINUTES is 1.
   */
  public long getAccessTokenMaxAge(TimeUnit unit) {
    return unit.convert(dnGetaccessTokenMaxAge(this).longValue(), TimeUnit.SECONDS);
  }
  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(dnGetrefreshTokenMaxAge(this).longValue(), TimeUnit.SECONDS);
  }
  public @Nullable String getScope() {
    return dnGetscope(this);
  }
  public void setScope(String scope) {
    dnSetscope(this, scope);
  }
  public Member getMember() {
    return dnGetmember(this);
  }
  public void setMember(Member member) {
    dnSetmember(this, member);
  }

//-- Other ----------------------------------------------------

  public final void setActualSecret(String secret) {
    // Keeps the clear value on the instance and stores only its hash in the persisted field; a
    // null secret throws NullPointerException at toCharArray before the hash changes.
    this.actualSecret = secret;
    dnSetsecretHash(this, Passwords.hash(secret.toCharArray()));
  }

  /**
   * @return the client scopes.
   */
  public final Set<Scope> getScopes() {
    // Parses the stored delimited scope string on every call, so edits made through setScope show
    // up straight away.
    return Scope.fromDelimitedString(dnGetscope(this));
  }

  /**
   * Filter the given scopes for the current client.
   *
   * <p>This method will only return scopes that are both allowed for this client and are part of the accepted scopes.
   *
   * @param scopes Scopes accepted
   *
   * @return set of allowed scopes for this client
   */
  public final Set<Scope> filterScopes(Collection<Scope> scopes) {
    // When Strings.isEmpty reports the stored scope string empty, no requested scope can be
    // allowed and an empty set is returned without parsing.
    if (Strings.isEmpty(dnGetscope(this)))
      return Collections.emptySet();
    return Scope.filterScopes(scopes, getScopes());
  }

  /**
   * Filter the scopes for the current client.
   *
   * <p>This method will only return scopes that are both allowed for this client and are part of the accepted scopes.
   *
   * @param scope the scopes provided
   *
   * @return space separated lists of allowed scopes for this client
   */
  public final String filterScopes(String scope) {
    // Parses the requested string, filters it through the set-based overload, and joins the
    // survivors with a single space.
    return Scope.join(" ", filterScopes(Scope.fromDelimitedString(scope)));
  }

  /**
   * Validate the given clear text.
   *
   * @param secret the client's secret
   *
   * @return <code>true</code> if the secret matches the one stored;
   *         <code>false</code> otherwise.
   */
  public final boolean isClientSecret(String secret) {
    // A null candidate throws NullPointerException here; otherwise the comparison against the
    // stored hash is left to Passwords.match.
    char[] maybe = secret.toCharArray();
    return Passwords.match(maybe, dnGetsecretHash(this));
  }

  public final boolean isValidRedirectURI(@Nullable String uri) {
    if (uri == null || !uri.startsWith("https://") || dnGetredirectURI(this) == null || dnGetredirectURI(this).isEmpty())
      return false;

    // Parsing only screens out malformed URIs and non-empty fragments; a bare trailing "#" gives
    // an empty fragment and is not rejected here, but it still has to equal the stored string
    // exactly.
    try {
      // Verify that this is a valid URI
      URI url = new URI(uri);
      // Invalid if there is a fragment
      if (url.getFragment() != null && !url.getFragment().isEmpty())
        return false;
      // Otherwise compare to what we have
      return uri.equals(dnGetredirectURI(this));
    } catch (URISyntaxException ex) {
      // A malformed URI is treated as a non-match rather than passed on as an exception.
      return false;
    }
  }

  /**
   * Prints "client:null (...)" before the database assigns an id.
   */
  @Override
  public String toString() {
    return "client:"+dnGetid(this)+" ("+dnGetidentifier(this)+")";
  }

  /**
   * @param identifier The identifier to check.
   */
  public static boolean isValidIdentifier(@Nullable String identifier) {
    // Requires exactly 16 characters that Strings.isHex accepts; null returns false instead of
    // throwing.
    return identifier != null && identifier.length() == 16 && Strings.isHex(identifier);
  }

  /**
   * Returns a fresh, unstored client with a random identifier and creation time; nothing reaches
   * the database until insert is called on it.
   */
  public static Client create(Database db) {
    return new Client();
  }

  /**
   * Narrows the superclass result to Client so callers need no cast.
   */
  @Override
  public Client insert(Database db) throws InsertFailedException {
    return (Client) super.insert(db);
  }

  /**
   * Fills the key field through the consumer: the LongId's key is stored as field 9, the index of
   * id.
   */
  @Override
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
    if (fc == null) {
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    }
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
    }
    final LongId o = (LongId) oid;
    fc.storeObjectField(9, o.getKey());
  }

  /**
   * Sets id straight from a LongId key; dnNewInstance uses this to build an instance for a known
   * identity.
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    if (!(oid instanceof LongId)) {
      throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
    }
    final LongId o = (LongId) oid;
    this.id = o.getKey();
  }

  /**
   * Identity is a single Long wrapped in LongId, so there are no key fields to copy into an
   * identity object and this always throws.
   */
  @Override
  public void dnCopyKeyFieldsToObjectId(Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Always throws, for the same single-field identity reason as the overload above.
   */
  @Override
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
    throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }

  /**
   * Returns null for an instance with no state manager, for example one from create that has not
   * been inserted.
   */
  public final Object dnGetObjectId() {
    Object result = null;
    if (this.dnStateManager != null) {
      result = this.dnStateManager.getObjectId(this);
    }
    return result;
  }

  public final Object dnGetVersion() {
    Object result = null;
    if (this.dnStateManager != null) {
      result = this.dnStateManager.getVersion(this);
    }
    return result;
  }

  protected final void dnPreSerialize() {
    if (this.dnStateManager != null) {
      this.dnStateManager.preSerialize(this);
    }
  }

  public final ExecutionContextReference dnGetExecutionContext() {
    return (this.dnStateManager != null) ? this.dnStateManager.getExecutionContextReference() : null;
  }

  public final StateManager dnGetStateManager() {
    return this.dnStateManager;
  }

  public final Object dnGetTransactionalObjectId() {
    return (this.dnStateManager != null) ? this.dnStateManager.getTransactionalObjectId(this) : null;
  }

  /**
   * This and the other status checks below answer false when no state manager is attached.
   */
  public final boolean dnIsDeleted() {
    return (this.dnStateManager != null) ? this.dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty() {
    boolean result = false;
    if (this.dnStateManager != null) {
      result = this.dnStateManager.isDirty(this);
    }
    return result;
  }

  public final boolean dnIsNew() {
    return (this.dnStateManager != null) ? this.dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent() {
    return (this.dnStateManager != null) ? this.dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional() {
    return (this.dnStateManager != null) ? this.dnStateManager.isTransactional(this) : false;
  }

  /**
   * Silently does nothing on an unmanaged instance, since there is no change tracking to notify.
   */
  public void dnMakeDirty(String fieldName) {
    if (this.dnStateManager != null) {
      this.dnStateManager.makeDirty(this, fieldName);
    }
  }

  /**
   * Wraps the current id, which may still be null for an unsaved instance.
   */
  public Object dnNewObjectIdInstance() {
    return new LongId(this.getClass(), this.id);
  }

  /**
   * A String key is passed to the LongId string constructor; any other non-null key is cast to
   * Long, so an Integer key would throw ClassCastException.
   */
  public Object dnNewObjectIdInstance(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key is null");
    }
    if (!(key instanceof String)) {
      return new LongId(this.getClass(), (Long)key);
    }
    return new LongId(this.getClass(), (String)key);
  }

  /**
   * Walks the indices from last to first; an empty array does nothing and null throws.
   */
  public final void dnProvideFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argment is null");
    }
    int i = indices.length - 1;
    if (i >= 0) do {
        dnProvideField(indices[i]);
    } while (--i >= 0);
  }

  /**
   * Walks the indices from first to last, the opposite order to dnProvideFields.
   */
  public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
      throw new IllegalArgumentException("argument is null");
    }
    int i = 0;
    int c = indices.length;
    if (c > 0) do {
        dnReplaceField(indices[i]);
    } while (++i < c);
  }

  public final void dnReplaceFlags() {
    if (this.dnStateManager != null) {
      this.dnFlags = this.dnStateManager.replacingFlags(this);
    }
  }

  /**
   * Synchronized so two threads cannot attach managers at once; a first attachment sets dnFlags to
   * 1, and later ones let the current manager decide the replacement.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (this.dnStateManager != null) {
      this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
    } else {
      this.dnStateManager = sm;
      this.dnFlags = 1;
    }
  }

  /**
   * Detachment is not supported by this class, so the answer is fixed.
   */
  public boolean dnIsDetached() {
    return false;
  }

  /**
   * Runs the normal constructor, so the new instance briefly has a random identifier and current
   * date until the manager replaces its fields.
   */
  public Persistable dnNewInstance(StateManager sm) {
    final Client result = new Client();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object obj) {
    final Client result = new Client();
    result.dnFlags = 1;
    result.dnStateManager = sm;
    // Seeds id from the given LongId so the object knows its identity before other fields load; a
    // non-LongId throws ClassCastException.
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
  }

  /**
   * Pulls the manager's value for one field into the Java field; each case number must match the
   * field's position in dnFieldNames.
   */
  public void dnReplaceField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
      this.accessTokenMaxAge = ((Long)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 1:
      this.appName = this.dnStateManager.replacingStringField(this, index);
      return;
      case 2:
      this.clientURI = this.dnStateManager.replacingStringField(this, index);
      return;
      case 3:
      this.confidential = ((Boolean)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 4:
      this.dateCreated = ((Date)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 5:
      this.dateLastToken = ((Date)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 6:
      this.dateModified = ((Date)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 7:
      this.description = this.dnStateManager.replacingStringField(this, index);
      return;
      case 8:
      this.grant = ((GrantType)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 9:
      this.id = ((Long)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 10:
      this.identifier = this.dnStateManager.replacingStringField(this, index);
      return;
      case 11:
      this.member = ((Member)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 12:
      this.name = this.dnStateManager.replacingStringField(this, index);
      return;
      case 13:
      this.redirectURI = this.dnStateManager.replacingStringField(this, index);
      return;
      case 14:
      this.refreshTokenMaxAge = ((Long)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 15:
      this.requiresConsent = ((Boolean)this.dnStateManager.replacingObjectField(this, index));
      return;
      case 16:
      this.scope = this.dnStateManager.replacingStringField(this, index);
      return;
      case 17:
      this.secretHash = this.dnStateManager.replacingStringField(this, index);
      return;
      case 18:
      this.webhookSecret = this.dnStateManager.replacingStringField(this, index);
      return;
    }
    // Any index outside 0 to 18 reaches here, so a field added without a matching case fails
    // loudly instead of being skipped.
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Hands the current Java field value to the manager, the reverse direction of dnReplaceField,
   * using the same index mapping.
   */
  public void dnProvideField(int index) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    switch (index) {
      case 0:
      this.dnStateManager.providedObjectField(this, index, this.accessTokenMaxAge);
      return;
      case 1:
      this.dnStateManager.providedStringField(this, index, this.appName);
      return;
      case 2:
      this.dnStateManager.providedStringField(this, index, this.clientURI);
      return;
      case 3:
      this.dnStateManager.providedObjectField(this, index, this.confidential);
      return;
      case 4:
      this.dnStateManager.providedObjectField(this, index, this.dateCreated);
      return;
      case 5:
      this.dnStateManager.providedObjectField(this, index, this.dateLastToken);
      return;
      case 6:
      this.dnStateManager.providedObjectField(this, index, this.dateModified);
      return;
      case 7:
      this.dnStateManager.providedStringField(this, index, this.description);
      return;
      case 8:
      this.dnStateManager.providedObjectField(this, index, this.grant);
      return;
      case 9:
      this.dnStateManager.providedObjectField(this, index, this.id);
      return;
      case 10:
      this.dnStateManager.providedStringField(this, index, this.identifier);
      return;
      case 11:
      this.dnStateManager.providedObjectField(this, index, this.member);
      return;
      case 12:
      this.dnStateManager.providedStringField(this, index, this.name);
      return;
      case 13:
      this.dnStateManager.providedStringField(this, index, this.redirectURI);
      return;
      case 14:
      this.dnStateManager.providedObjectField(this, index, this.refreshTokenMaxAge);
      return;
      case 15:
      this.dnStateManager.providedObjectField(this, index, this.requiresConsent);
      return;
      case 16:
      this.dnStateManager.providedStringField(this, index, this.scope);
      return;
      case 17:
      this.dnStateManager.providedStringField(this, index, this.secretHash);
      return;
      case 18:
      this.dnStateManager.providedStringField(this, index, this.webhookSecret);
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Copies raw field values from another Client with no manager calls; references such as dates
   * and member are shared, not cloned.
   */
  protected final void dnCopyField(Client obj, int index) {
    switch (index) {
      case 0:
      this.accessTokenMaxAge = obj.accessTokenMaxAge;
      return;
      case 1:
      this.appName = obj.appName;
      return;
      case 2:
      this.clientURI = obj.clientURI;
      return;
      case 3:
      this.confidential = obj.confidential;
      return;
      case 4:
      this.dateCreated = obj.dateCreated;
      return;
      case 5:
      this.dateLastToken = obj.dateLastToken;
      return;
      case 6:
      this.dateModified = obj.dateModified;
      return;
      case 7:
      this.description = obj.description;
      return;
      case 8:
      this.grant = obj.grant;
      return;
      case 9:
      this.id = obj.id;
      return;
      case 10:
      this.identifier = obj.identifier;
      return;
      case 11:
      this.member = obj.member;
      return;
      case 12:
      this.name = obj.name;
      return;
      case 13:
      this.redirectURI = obj.redirectURI;
      return;
      case 14:
      this.refreshTokenMaxAge = obj.refreshTokenMaxAge;
      return;
      case 15:
      this.requiresConsent = obj.requiresConsent;
      return;
      case 16:
      this.scope = obj.scope;
      return;
      case 17:
      this.secretHash = obj.secretHash;
      return;
      case 18:
      this.webhookSecret = obj.webhookSecret;
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());
  }

  /**
   * Copies only between instances owned by the same manager; checks run in order, so a null
   * manager throws before the indices or type are looked at.
   */
  public void dnCopyFields(Object obj, int[] indices) {
    if (this.dnStateManager == null) {
      throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
      throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof Client)) {
      throw new IllegalArgumentException("object is not an object of type com.obvavik.db.oauth.Client");
    }
    Client other = (Client)obj;
    if (this.dnStateManager != other.dnStateManager) {
      throw new IllegalArgumentException("state managers do not match");
    }
    // Copies from the last index down, matching the order used by dnProvideFields.
    int i = indices.length - 1;
    if (i >= 0) do {
        dnCopyField(other, indices[i]);
    } while (--i >= 0);
  }

  private static final String[] __dnFieldNamesInit() {
    return new String[]{"accessTokenMaxAge", "appName", "clientURI", "confidential", "dateCreated", "dateLastToken", "dateModified", "description", "grant", "id", "identifier", "member", "name", "redirectURI", "refreshTokenMaxAge", "requiresConsent", "scope", "secretHash", "webhookSecret"};
  }

  protected static int __dnGetInheritedFieldCount() {
    return 0;
  }

  /**
   * Must equal the length of dnFieldNames, which holds 19 names.
   */
  protected static int dnGetManagedFieldCount() {
    return 19;
  }

  static {
    // Registers the class with a prototype instance; it runs after the static field-name array and
    // inherited count above, since static initialisers execute in textual order.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.oauth.Client"), new Client());
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error, so static initialisation fails
   * rather than continuing without registration.
   */
  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Reads the Java field unless the instance has nonzero flags, an attached manager, and field 0
   * not yet loaded, in which case the manager supplies the value. The other dnGet methods follow
   * the same pattern with their own index.
   */
  private static Long dnGetaccessTokenMaxAge(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 0))) {
        return ((Long)objPC.dnStateManager.getObjectField(objPC, 0, objPC.accessTokenMaxAge));
      }
    }
    return objPC.accessTokenMaxAge;
  }

  /**
   * With dnFlags at zero, or with no manager attached, writes the field directly; otherwise it
   * passes old and new values to the manager for field 0 so the change is tracked. The other dnSet
   * methods follow this pattern.
   */
  private static void dnSetaccessTokenMaxAge(Client objPC, Long val) {
    if (objPC.dnFlags == 0) {
      objPC.accessTokenMaxAge = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 0, objPC.accessTokenMaxAge, val);
      } else {
        objPC.accessTokenMaxAge = val;
      }
    }
  }

  private static String dnGetappName(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 1))) {
        return objPC.dnStateManager.getStringField(objPC, 1, objPC.appName);
      }
    }
    return objPC.appName;
  }

  private static void dnSetappName(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.appName = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 1, objPC.appName, val);
      } else {
        objPC.appName = val;
      }
    }
  }

  private static String dnGetclientURI(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 2))) {
        return objPC.dnStateManager.getStringField(objPC, 2, objPC.clientURI);
      }
    }
    return objPC.clientURI;
  }

  private static void dnSetclientURI(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.clientURI = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 2, objPC.clientURI, val);
      } else {
        objPC.clientURI = val;
      }
    }
  }

  private static Boolean dnGetconfidential(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 3))) {
        return ((Boolean)objPC.dnStateManager.getObjectField(objPC, 3, objPC.confidential));
      }
    }
    return objPC.confidential;
  }

  private static void dnSetconfidential(Client objPC, Boolean val) {
    if (objPC.dnFlags == 0) {
      objPC.confidential = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 3, objPC.confidential, val);
      } else {
        objPC.confidential = val;
      }
    }
  }

  private static Date dnGetdateCreated(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 4))) {
        return ((Date)objPC.dnStateManager.getObjectField(objPC, 4, objPC.dateCreated));
      }
    }
    return objPC.dateCreated;
  }

  private static void dnSetdateCreated(Client objPC, Date val) {
    if (objPC.dnFlags == 0) {
      objPC.dateCreated = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 4, objPC.dateCreated, val);
      } else {
        objPC.dateCreated = val;
      }
    }
  }

  private static Date dnGetdateLastToken(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 5))) {
        return ((Date)objPC.dnStateManager.getObjectField(objPC, 5, objPC.dateLastToken));
      }
    }
    return objPC.dateLastToken;
  }

  private static void dnSetdateLastToken(Client objPC, Date val) {
    if (objPC.dnFlags == 0) {
      objPC.dateLastToken = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 5, objPC.dateLastToken, val);
      } else {
        objPC.dateLastToken = val;
      }
    }
  }

  private static Date dnGetdateModified(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 6))) {
        return ((Date)objPC.dnStateManager.getObjectField(objPC, 6, objPC.dateModified));
      }
    }
    return objPC.dateModified;
  }

  private static void dnSetdateModified(Client objPC, Date val) {
    if (objPC.dnFlags == 0) {
      objPC.dateModified = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 6, objPC.dateModified, val);
      } else {
        objPC.dateModified = val;
      }
    }
  }

  private static String dnGetdescription(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 7))) {
        return objPC.dnStateManager.getStringField(objPC, 7, objPC.description);
      }
    }
    return objPC.description;
  }

  private static void dnSetdescription(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.description = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 7, objPC.description, val);
      } else {
        objPC.description = val;
      }
    }
  }

  private static GrantType dnGetgrant(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 8))) {
        return ((GrantType)objPC.dnStateManager.getObjectField(objPC, 8, objPC.grant));
      }
    }
    return objPC.grant;
  }

  private static void dnSetgrant(Client objPC, GrantType val) {
    if (objPC.dnFlags == 0) {
      objPC.grant = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 8, objPC.grant, val);
      } else {
        objPC.grant = val;
      }
    }
  }

  /**
   * The key is read straight from the field with no load check, unlike the other getters.
   */
  private static Long dnGetid(Client objPC) {
    return objPC.id;
  }

  /**
   * Chooses direct write versus manager by whether a manager is attached, not by dnFlags.
   */
  private static void dnSetid(Client objPC, Long val) {
    if (objPC.dnStateManager == null) {
      objPC.id = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 9, objPC.id, val);
    }
  }

  private static String dnGetidentifier(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 10))) {
        return objPC.dnStateManager.getStringField(objPC, 10, objPC.identifier);
      }
    }
    return objPC.identifier;
  }

  private static void dnSetidentifier(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.identifier = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 10, objPC.identifier, val);
      } else {
        objPC.identifier = val;
      }
    }
  }

  /**
   * Checks for an attached manager instead of dnFlags before asking whether field 11 is loaded.
   */
  private static Member dnGetmember(Client objPC) {
    if (objPC.dnStateManager != null) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 11))) {
        return ((Member)objPC.dnStateManager.getObjectField(objPC, 11, objPC.member));
      }
    }
    return objPC.member;
  }

  /**
   * Writes directly only when no manager is attached; with one attached, every change to member
   * goes through it regardless of dnFlags.
   */
  private static void dnSetmember(Client objPC, Member val) {
    if (objPC.dnStateManager == null) {
      objPC.member = val;
    } else {
      objPC.dnStateManager.setObjectField(objPC, 11, objPC.member, val);
    }
  }

  private static String dnGetname(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 12))) {
        return objPC.dnStateManager.getStringField(objPC, 12, objPC.name);
      }
    }
    return objPC.name;
  }

  private static void dnSetname(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.name = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 12, objPC.name, val);
      } else {
        objPC.name = val;
      }
    }
  }

  private static String dnGetredirectURI(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 13))) {
        return objPC.dnStateManager.getStringField(objPC, 13, objPC.redirectURI);
      }
    }
    return objPC.redirectURI;
  }

  private static void dnSetredirectURI(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.redirectURI = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 13, objPC.redirectURI, val);
      } else {
        objPC.redirectURI = val;
      }
    }
  }

  private static Long dnGetrefreshTokenMaxAge(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 14))) {
        return ((Long)objPC.dnStateManager.getObjectField(objPC, 14, objPC.refreshTokenMaxAge));
      }
    }
    return objPC.refreshTokenMaxAge;
  }

  private static void dnSetrefreshTokenMaxAge(Client objPC, Long val) {
    if (objPC.dnFlags == 0) {
      objPC.refreshTokenMaxAge = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 14, objPC.refreshTokenMaxAge, val);
      } else {
        objPC.refreshTokenMaxAge = val;
      }
    }
  }

  private static Boolean dnGetrequiresConsent(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 15))) {
        return ((Boolean)objPC.dnStateManager.getObjectField(objPC, 15, objPC.requiresConsent));
      }
    }
    return objPC.requiresConsent;
  }

  private static void dnSetrequiresConsent(Client objPC, Boolean val) {
    if (objPC.dnFlags == 0) {
      objPC.requiresConsent = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setObjectField(objPC, 15, objPC.requiresConsent, val);
      } else {
        objPC.requiresConsent = val;
      }
    }
  }

  private static String dnGetscope(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 16))) {
        return objPC.dnStateManager.getStringField(objPC, 16, objPC.scope);
      }
    }
    return objPC.scope;
  }

  private static void dnSetscope(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.scope = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 16, objPC.scope, val);
      } else {
        objPC.scope = val;
      }
    }
  }

  /**
   * Lazily loads field 17 like the others, so isClientSecret on a managed instance may trigger a
   * fetch of the hash.
   */
  private static String dnGetsecretHash(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 17))) {
        return objPC.dnStateManager.getStringField(objPC, 17, objPC.secretHash);
      }
    }
    return objPC.secretHash;
  }

  private static void dnSetsecretHash(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.secretHash = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 17, objPC.secretHash, val);
      } else {
        objPC.secretHash = val;
      }
    }
  }

  private static String dnGetwebhookSecret(Client objPC) {
    if (objPC.dnFlags > 0) {
      StateManager sm = objPC.dnStateManager;
      if ((sm != null) && (!sm.isLoaded(objPC, 18))) {
        return objPC.dnStateManager.getStringField(objPC, 18, objPC.webhookSecret);
      }
    }
    return objPC.webhookSecret;
  }

  /**
   * Field 18 is the last index, matching the final entry of dnFieldNames and the last case in each
   * switch.
   */
  private static void dnSetwebhookSecret(Client objPC, String val) {
    if (objPC.dnFlags == 0) {
      objPC.webhookSecret = val;
    } else {
      StateManager sm = objPC.dnStateManager;
      if (sm != null) {
        objPC.dnStateManager.setStringField(objPC, 18, objPC.webhookSecret, val);
      } else {
        objPC.webhookSecret = val;
      }
    }
  }
}
