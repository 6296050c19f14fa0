/*
 * Persistent record of one URI (scheme, host, port and path) with its metadata, group links and
 * locators, stored through DataNucleus JDO. Every public getter and setter goes through a private
 * static dnGet/dnSet helper. Once a StateManager is attached and dnFlags is nonzero, the helper
 * asks the manager to load or record the field by its number; otherwise it reads or writes the
 * field itself. Field numbers are positions in dnFieldNames (0 archived through 22 xlink), and
 * dnReplaceField, dnProvideField, dnCopyField and the helpers must all use that same numbering.
 * setPath derives parentPath and pathHash, and setType inspects the path, so the path should be
 * set before the type and after whatever URIs.isExternal reads.
 */
package com.obvavik.db.model;

import com.obvavik.common.net.URLCoder;
import com.obvavik.common.util.Rules;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.PSQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.util.URIs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalInternalException;

import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.LongId;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URI extends DBObject implements Persistable {

  /**
   * setType compares against this value: a path ending in ".psml" given this type is stored with
   * PSML_MEDIA_TYPE instead.
   */
  private final static String BINARY_MEDIA_TYPE = "application/octet-stream";

  private final static String PSML_MEDIA_TYPE = "application/vnd.obvavik.psml+xml";

  private final static Logger LOGGER = LoggerFactory.getLogger(URI.class);

  /**
   * Identity key, field number 10. It is the only field copied from a LongId object id, and
   * dnGetid reads it without asking the state manager.
   */
  private Long id;

  private @Nullable String docID;

  private @Nullable String scheme;

  /**
   * Held in the form Rules.uriEncodedPathToDBPath returns. getPath converts it back to encoded
   * form, while getDecodedPath URL-decodes the stored value directly.
   */
  private String path;

  /**
   * Written only by setPath, as the stored path up to its last '/', and by the state manager
   * during field replacement.
   */
  private String parentPath;

  /**
   * Starts as an empty HashSet, so an equal GroupURI added twice is kept once. The public getters
   * hand out copies or query results; only addGroupURIs and removeGroupURIs change it.
   */
  private Collection<GroupURI> groupURIs = new HashSet<GroupURI>();

  /**
   * Same handling as groupURIs. getLocators(Object) does not read this set; it queries Locator
   * rows by this URI's id.
   */
  private Collection<Locator> locators = new HashSet<Locator>();

  private Integer port;

  private Host host;

  private @Nullable String labels;

  private @Nullable Long size;

  /**
   * A null value reads as not archived through isArchived, but getArchived returns the null as is.
   */
  private Boolean archived;

  private @Nullable Boolean folder;

  private @Nullable String behavior;

  /**
   * When null, getLastModified reports dateCreated instead.
   */
  private @Nullable Date lastModified;

  private @Nullable String description;

  /**
   * Stamped with the current time by create; setDateCreated can overwrite it.
   */
  private Date dateCreated;

  private @Nullable Date dateArchived;

  private XLink xlink;

  private XLink draftEdit;

  /**
   * User-defined title
   */
  private @Nullable String userTitle;

  private String type;

  /**
   * SHA-256 hash of the path for external URIs
   */
  private @Nullable byte[] pathHash;

  /**
   * Reads the id field directly through dnGetid, so it returns null until the id has been
   * assigned.
   */
  @Override
  public final Long getId() {
    return dnGetid(this);
  }

  /**
   * The db argument is not used. The new object only gets a creation date, and nothing is written
   * to storage until insert is called.
   */
  public static URI create(Database db) throws CreateFailedException {
    URI uri = new URI();
    uri.setDateCreated(new Date());
    return uri;
  }

  /**
   * Delegates to DBObject.insert and narrows the result to URI, so callers can keep chaining URI
   * methods.
   */
  @Override
  public final URI insert(Database db) throws InsertFailedException {
    return (URI) super.insert(db);
  }

  public final @Nullable String getDocID() {
    return dnGetdocID(this);
  }

  public final Boolean getArchived() {
    return dnGetarchived(this);
  }

  /**
   * Tests by identity against Boolean.TRUE, so a null or FALSE value gives false.
   */
  public final boolean isArchived() {
    return dnGetarchived(this) == Boolean.TRUE;
  }

  public final Boolean getFolder() {
    return dnGetfolder(this);
  }

  /**
   * Null counts as not a folder; setType("folder") is the path in this class that sets it true.
   */
  public final boolean isFolder() {
    return dnGetfolder(this) == Boolean.TRUE;
  }

  public final @Nullable Long getSize() {
    return dnGetsize(this);
  }

  public final String getScheme() {
    return dnGetscheme(this);
  }

  /**
   * Decodes the raw stored path with URLCoder, without the Rules conversion that getPath applies.
   */
  public final String getDecodedPath() {
    return URLCoder.decode(dnGetpath(this));
  }

  /**
   * Removes a single trailing comma, so "draft,review," becomes "draft,review" and "a,," becomes
   * "a,". A null value stays null.
   */
  public final @Nullable String getLabels() {
    if (dnGetlabels(this) != null) {
      return dnGetlabels(this).endsWith(",") ? dnGetlabels(this).substring(0, dnGetlabels(this).length() - 1) : dnGetlabels(this);
    }
    return null;
  }

  public final void setLabels(@Nullable String labels) {
    dnSetlabels(this, labels);
  }

  /**
   * Converts the stored form back to the encoded form that setPath accepts, so getPath and setPath
   * round-trip through the Rules pair.
   */
  public final String getPath() {
    return Rules.uriDBPathToEncodedPath(dnGetpath(this));
  }

  public final String getParentPath() {
    return Rules.uriDBPathToEncodedPath(dnGetparentPath(this));
  }

  public final Integer getPort() {
    return dnGetport(this);
  }

  public final @Nullable String getBehavior() {
    return dnGetbehavior(this);
  }

  /**
   * For example, a record created and never given a lastModified date reports its creation date
   * here.
   */
  public final Date getLastModified() {
    if (dnGetlastModified(this) == null)
      return dnGetdateCreated(this);
    else
      return dnGetlastModified(this);
  }

  public final @Nullable String getDescription() {
    return dnGetdescription(this);
  }

  public final Date getDateCreated() {
    return dnGetdateCreated(this);
  }

  public final @Nullable Date getDateArchived() {
    return dnGetdateArchived(this);
  }

  public final @Nullable String getUserTitle() {
    return dnGetuserTitle(this);
  }

  /**
   * Picks the title in this order: a userTitle that is not blank after trimming, then the decoded
   * full URI string for external URIs, then the last segment of the decoded path.
   */
  public final String getDisplayTitle() {
    if (dnGetuserTitle(this) != null && !dnGetuserTitle(this).trim().isEmpty())
      return dnGetuserTitle(this);
    else if (URIs.isExternal(this)) {
      return URLCoder.decode(URIs.getURIString(this));
    } else {
      // Example: the stored path "/docs/a%20b.psml" decodes to "/docs/a b.psml", and the text
      // after the last '/' gives "a b.psml". A path with no '/' is returned whole.
      String apath = getDecodedPath();
      if (apath.indexOf('/') == -1)
        return apath;
      else
        return apath.substring(apath.lastIndexOf('/') + 1);
    }
  }

  public final String getType() {
    return dnGettype(this);
  }

  public final void setPort(Integer newPort) {
    dnSetport(this, newPort);
  }

  public final void setSize(Long newsize) {
    dnSetsize(this, newsize);
  }

  public final void setArchived(Boolean isArchived) {
    dnSetarchived(this, isArchived);
  }

  public final void setFolder(@Nullable Boolean isFolder) {
    dnSetfolder(this, isFolder);
  }

  public final void setDateCreated(Date newDateCreated) {
    dnSetdateCreated(this, newDateCreated);
  }

  public final void setDateArchived(@Nullable Date newDateArchived) {
    dnSetdateArchived(this, newDateArchived);
  }

  /**
   * docID, scheme, behavior, description, userTitle and type all pass through
   * Helper.ensureNotEmpty before being stored; the other setters store their argument unchanged.
   */
  public final void setDocID(@Nullable String docID) {
    dnSetdocID(this, Helper.ensureNotEmpty(docID));
  }

  public final void setScheme(String newScheme) {
    dnSetscheme(this, Helper.ensureNotEmpty(newScheme));
  }

  /**
   * An empty or null path is stored as "/"; any other value is converted with
   * Rules.uriEncodedPathToDBPath before being stored.
   */
  public final void setPath(@Nullable String newPath) {
    if (newPath == null || newPath.isEmpty()) {
      dnSetpath(this, "/");
    } else {
      dnSetpath(this, Rules.uriEncodedPathToDBPath(newPath));
    }
    // The parent is everything before the last '/': a stored "/docs/a.psml" gives "/docs". A path
    // with no '/' becomes its own parent.
    int i = dnGetpath(this).lastIndexOf('/');
    if (i != -1) {
      dnSetparentPath(this, dnGetpath(this).substring(0, i));
    } else
      dnSetparentPath(this, dnGetpath(this));
    // URIs.isExternal is evaluated against this object's current state, so the hash depends on
    // what was set before this call. A later change that flips isExternal does not recompute the
    // hash until setPath runs again.
    if (URIs.isExternal(this)) {
      MessageDigest md;
      try {
        // Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked
        // instead of being declared.
        md = MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException ex) {
        throw new IllegalStateException("Failed to generate path hash", ex);
      }
      // Stores the 32-byte SHA-256 digest of the stored path's US-ASCII bytes; the bytes from
      // getPath or getDecodedPath would give a different digest.
      dnSetpathHash(this, md.digest(dnGetpath(this).getBytes(StandardCharsets.US_ASCII)));
    } else {
      // Placeholder hash for internal URIs
      dnSetpathHash(this, new byte[] { 0x00 });
    }
  }

  public final void setBehavior(@Nullable String newBehavior) {
    dnSetbehavior(this, Helper.ensureNotEmpty(newBehavior));
  }

  public final void setLastModified(Date newLastModified) {
    dnSetlastModified(this, newLastModified);
  }

  public final void setDescription(String description) {
    dnSetdescription(this, Helper.ensureNotEmpty(description));
  }

  public final void setUserTitle(String userTitle) {
    dnSetuserTitle(this, Helper.ensureNotEmpty(userTitle));
  }

  /**
   * The PSML check below reads the stored path, so setPath must run first for the substitution to
   * happen.
   */
  public final void setType(String newType) {
    // check type
    if (BINARY_MEDIA_TYPE.equals(newType) && dnGetpath(this) != null && dnGetpath(this).toLowerCase().endsWith(".psml")) {
      LOGGER.warn("Setting media type of URI {} to {} instead of {}", dnGetpath(this), PSML_MEDIA_TYPE, BINARY_MEDIA_TYPE);
      newType = PSML_MEDIA_TYPE;
    }
    dnSettype(this, Helper.ensureNotEmpty(newType));
    // Tested after any substitution. The exact string "folder" sets the folder flag to true, but
    // no other type clears it.
    if ("folder".equals(newType)) {
      this.setFolder(Boolean.TRUE);
    }
  }
  /**
   * host, draftEdit, xlink, pathHash and both collections use helpers that consult an attached
   * state manager without checking dnFlags.
   */
  public final Host getHost() {
    return dnGethost(this);
  }

  public final @Nullable XLink getXLink() {
    return dnGetxlink(this);
  }

  public final XLink getDraftEdit() {
    return dnGetdraftEdit(this);
  }

  public final void setHost(Host newhost) {
    dnSethost(this, newhost);
  }

  public final void setDraftEdit(XLink newXLink) {
    dnSetdraftEdit(this, newXLink);
  }

  public final void setXLink(XLink newXLink) {
    dnSetxlink(this, newXLink);
  }

  /**
   * Computed on each call by URIs.isExternal; no external flag is stored on this object.
   */
  public final boolean isExternal() {
    return URIs.isExternal(this);
  }

  public final Boolean getExternal() {
    return URIs.isExternal(this);
  }
  /**
   * Iterates over a copy from getGroupURIsCol, so Iterator.remove does not change the stored set.
   */
  public final Iterator<GroupURI> getGroupURIs() {
    return getGroupURIsCol().iterator();
  }
  public final Iterator<Locator> getLocators() {
    return getLocatorsCol().iterator();
  }

  /*
   * Methods to support querying
   */

  public final Iterator<GroupURI> getGroupURIs(Object predicate) {
    // Delegates to getGroupURIsCol(Object), which can return null when the query fails; a null
    // result makes this call throw NullPointerException.
    return getGroupURIsCol(predicate).iterator();
  }
  public final Iterator<Locator> getLocators(Object predicate) {
    return getLocatorsCol(predicate).iterator();
  }
  /**
   * Builds a new ArrayList each time, so callers can change the result without touching the
   * managed set.
   */
  public final Collection<GroupURI> getGroupURIsCol() {
    return new ArrayList<GroupURI>(dnGetgroupURIs(this));
  }
  public final Collection<Locator> getLocatorsCol() {
    return new ArrayList<Locator>(dnGetlocators(this));
  }
  public final Collection<GroupURI> getGroupURIsCol(Object predicate) {
    // Any argument that is not a Predicate, or a Predicate with a null clause, skips the query and
    // returns the live set itself rather than a copy.
    if (predicate instanceof Predicate) {
      if (((Predicate) predicate).getClause() == null)
        return dnGetgroupURIs(this);
      try {
        // Selects GroupURI rows contained in the groupURIs of the URI bound as parameter u,
        // further narrowed by the predicate.
        PSQuery<GroupURI> pq = new PSQuery<GroupURI>(GroupURI.class, "u.groupURIs.contains(this)", predicate);
        pq.addParameter("com.obvavik.db.model.URI u", this);
        return pq.execute();
      } catch (QueryFailedException e) {
        DatabaseQuery.logDatabaseException(e);
        // A failed query is logged and null is returned, so callers must check for null here as
        // well as for an empty result.
        return null;
      }
    }
    return dnGetgroupURIs(this);
  }
  /**
   * The predicate goes to PSQuery without the type check used for group URIs. Locators are matched
   * by their uri field's id, not read from the locators set.
   */
  public final List<Locator> getLocatorsList(Object predicate) {
    try {
      final PSQuery<Locator> pq = new PSQuery<Locator>(Locator.class, "this.uri.id == uriid", predicate);
      // Binds this URI's id, read through getId, to the uriid parameter of the filter.
      pq.addParameter("long uriid", getId());
      return pq.execute();
    } catch (QueryFailedException e) {
      DatabaseQuery.logDatabaseException(e);
      return null;
    }
  }
  public final Collection<Locator> getLocatorsCol(Object predicate) {
    // Returns the same List that getLocatorsList returns, including its null result on query
    // failure.
    return getLocatorsList(predicate);
  }

  public final void addGroupURIs(GroupURI newGroupURIs) {
    // Adds to the collection dnGetgroupURIs returns. When a state manager is attached, that is the
    // collection the manager supplies for field 8.
    dnGetgroupURIs(this).add(newGroupURIs);
  }
  public final void addLocators(Locator newLocators) {
    dnGetlocators(this).add(newLocators);
  }

  public final void removeGroupURIs(GroupURI oldGroupURIs) {
    // Removes by equality from the same collection that addGroupURIs adds to; a missing element
    // leaves it unchanged.
    dnGetgroupURIs(this).remove(oldGroupURIs);
  }

  public final void removeLocators(Locator oldLocators) {
    dnGetlocators(this).remove(oldLocators);
  }

  /*
   * DataNucleus Generated methods
   */

  @Override
  public String toString() {
    // Uses the raw stored path and id, so it prints the DB form, for example "uri:42
    // (/docs/a.psml)".
    return "uri:" + dnGetid(this) + " (" + dnGetpath(this) + ")";
  }
  /**
   * Each array position is the field number that the switch statements and dn helpers use, so
   * names and numbers must change together.
   */
  private static final String[] dnFieldNames = __dnFieldNamesInit();
  /**
   * No persistent fields come from a superclass, so local field numbers start at 0.
   */
  private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
  static {
    // Runs once when the class loads and registers a new URI instance with EnhancementHelper under
    // this class.
    EnhancementHelper.registerClass(___dn$loadClass("com.obvavik.db.model.URI"), new URI());
  }
  /**
   * Null while the object is not managed. Every dn helper checks it before delegating, and it is
   * replaced only through dnReplaceStateManager.
   */
  protected transient StateManager dnStateManager;
  /**
   * Zero sends reads and writes of fields whose helpers check the flag straight to the fields.
   * dnNewInstance and the first dnReplaceStateManager set it to 1, and dnReplaceFlags takes the
   * manager's value.
   */
  protected transient byte dnFlags;
  protected static int dnGetManagedFieldCount() {
     // Must equal the length of dnFieldNames: 23 fields, numbered 0 to 22.
     return 23;
  }
  protected static int __dnGetInheritedFieldCount() {
     return 0;
  }
  public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer consumer, Object oid) {
     if(consumer == null) {
        throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
     } else if(!(oid instanceof LongId)) {
        throw new ClassCastException("oid is not instanceof org.datanucleus.identity.LongId");
     } else {
        LongId longId = (LongId)oid;
        // Hands the LongId key to the consumer as field 10, the id.
        consumer.storeObjectField(10, longId.getKey());
     }
  }
  /**
   * Writes id directly, without the state manager, because it is used while building a fresh
   * instance in dnNewInstance(sm, oid).
   */
  protected void dnCopyKeyFieldsFromObjectId(Object oid) {
     if(!(oid instanceof LongId)) {
        throw new ClassCastException("key class is not org.datanucleus.identity.LongId or null");
     } else {
        LongId longId = (LongId)oid;
        this.id = longId.getKey();
     }
  }
  public void dnCopyKeyFieldsToObjectId(Object oid) {
     // Identity is a single Long field, so a key cannot be copied into an existing id object; both
     // overloads throw.
     throw new JDOFatalInternalException("It\'s illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier supplier, Object oid) {
     throw new JDOFatalInternalException("It\'s illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
  }
  public final Object dnGetObjectId() {
     // Without a state manager there is no object id, so null is returned.
     return this.dnStateManager != null?this.dnStateManager.getObjectId(this):null;
  }
  public final Object dnGetVersion() {
     return this.dnStateManager != null?this.dnStateManager.getVersion(this):null;
  }
  protected final void dnPreSerialize() {
     if(this.dnStateManager != null) {
        this.dnStateManager.preSerialize(this);
     }
  }
  public final ExecutionContextReference dnGetExecutionContext() {
     return this.dnStateManager != null?this.dnStateManager.getExecutionContextReference():null;
  }
  public final StateManager dnGetStateManager() {
     return this.dnStateManager;
  }
  public final Object dnGetTransactionalObjectId() {
     return this.dnStateManager != null?this.dnStateManager.getTransactionalObjectId(this):null;
  }
  public final boolean dnIsDeleted() {
     // The dnIs* queries answer false while no state manager is attached and otherwise pass the
     // question to it.
     return this.dnStateManager != null?this.dnStateManager.isDeleted(this):false;
  }
  public final boolean dnIsDirty() {
     return this.dnStateManager != null?this.dnStateManager.isDirty(this):false;
  }
  public final boolean dnIsNew() {
     return this.dnStateManager != null?this.dnStateManager.isNew(this):false;
  }
  public final boolean dnIsPersistent() {
     return this.dnStateManager != null?this.dnStateManager.isPersistent(this):false;
  }
  public final boolean dnIsTransactional() {
     return this.dnStateManager != null?this.dnStateManager.isTransactional(this):false;
  }
  /**
   * Ignored when no state manager is attached.
   */
  public void dnMakeDirty(String fieldName) {
     if(this.dnStateManager != null) {
        this.dnStateManager.makeDirty(this, fieldName);
     }
  }
  public Object dnNewObjectIdInstance() {
     // Wraps the current id, which may be null before insertion, in a LongId for this class.
     return new LongId(this.getClass(), this.id);
  }
  public Object dnNewObjectIdInstance(Object key) {
     if(key == null) {
        throw new IllegalArgumentException("key is null");
     } else {
        // A String key is passed to LongId's String constructor and any other key is cast to Long,
        // so a key of another type throws ClassCastException.
        return !(key instanceof String)?new LongId(this.getClass(), (Long)key):new LongId(this.getClass(), (String)key);
     }
  }
  public final void dnProvideFields(int[] fieldNumbers) {
     if(fieldNumbers == null) {
        throw new IllegalArgumentException("argment is null");
     } else {
        // Walks the numbers from last to first; a zero-length array does nothing, while null
        // throws.
        int i = fieldNumbers.length - 1;
        if(i >= 0) {
           do {
              this.dnProvideField(fieldNumbers[i]);
           } while(--i >= 0);
        }
     }
  }
  public final void dnReplaceFields(int[] fieldNumbers) {
     if(fieldNumbers == null) {
        throw new IllegalArgumentException("argument is null");
     } else {
        // Unlike dnProvideFields, replaces the fields in array order, first to last.
        int count = fieldNumbers.length;
        if(count > 0) {
           int i = 0;

           do {
              this.dnReplaceField(fieldNumbers[i]);
           } while(++i < count);

        }
     }
  }
  public final void dnReplaceFlags() {
     if(this.dnStateManager != null) {
        this.dnFlags = this.dnStateManager.replacingFlags(this);
     }
  }
  /**
   * Synchronized so two threads cannot attach managers at once. With a manager already attached,
   * that manager decides the result; a first attachment sets dnFlags to 1.
   */
  public final synchronized void dnReplaceStateManager(StateManager sm) {
     if(this.dnStateManager != null) {
        this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
     } else {
        this.dnStateManager = sm;
        this.dnFlags = 1;
     }
  }
  public boolean dnIsDetached() {
     // Always reports not detached.
     return false;
  }
  public Persistable dnNewInstance(StateManager sm) {
     // Marks the new instance as managed by sm without loading any field values.
     URI result = new URI();
     result.dnFlags = 1;
     result.dnStateManager = sm;
     return result;
  }
  public Persistable dnNewInstance(StateManager sm, Object oid) {
     URI result = new URI();
     result.dnFlags = 1;
     result.dnStateManager = sm;
     // Sets the id from oid; anything but a LongId throws ClassCastException.
     result.dnCopyKeyFieldsFromObjectId(oid);
     return result;
  }
  public void dnReplaceField(int fieldNumber) {
     if(this.dnStateManager == null) {
        // Field replacement needs an attached state manager and throws otherwise.
        throw new IllegalStateException("state manager is null");
     } else {
        switch(fieldNumber) {
        // Each case pulls the manager's value for that field number into the raw field; numbers
        // outside 0 to 22 throw IllegalArgumentException.
        case 0:
           this.archived = (Boolean)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 1:
           this.behavior = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 2:
           this.dateArchived = (Date)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 3:
           this.dateCreated = (Date)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 4:
           this.description = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 5:
           this.docID = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 6:
           this.draftEdit = (XLink)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 7:
           this.folder = (Boolean)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 8:
           this.groupURIs = (Collection)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 9:
           this.host = (Host)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 10:
           this.id = (Long)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 11:
           this.labels = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 12:
           this.lastModified = (Date)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 13:
           this.locators = (Collection)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 14:
           this.parentPath = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 15:
           this.path = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 16:
           this.pathHash = (byte[])this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 17:
           this.port = (Integer)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 18:
           this.scheme = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 19:
           this.size = (Long)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        case 20:
           this.type = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 21:
           this.userTitle = this.dnStateManager.replacingStringField(this, fieldNumber);
           break;
        case 22:
           this.xlink = (XLink)this.dnStateManager.replacingObjectField(this, fieldNumber);
           break;
        default:
           throw new IllegalArgumentException(new StringBuffer("out of field index :").append(fieldNumber).toString());
        }

     }
  }
  public void dnProvideField(int fieldNumber) {
     // Like dnReplaceField, this needs an attached state manager.
     if(this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
     } else {
        switch(fieldNumber) {
        // Each case hands the raw field value to the manager under the same numbering as
        // dnFieldNames.
        case 0:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.archived);
           break;
        case 1:
           this.dnStateManager.providedStringField(this, fieldNumber, this.behavior);
           break;
        case 2:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.dateArchived);
           break;
        case 3:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.dateCreated);
           break;
        case 4:
           this.dnStateManager.providedStringField(this, fieldNumber, this.description);
           break;
        case 5:
           this.dnStateManager.providedStringField(this, fieldNumber, this.docID);
           break;
        case 6:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.draftEdit);
           break;
        case 7:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.folder);
           break;
        case 8:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.groupURIs);
           break;
        case 9:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.host);
           break;
        case 10:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.id);
           break;
        case 11:
           this.dnStateManager.providedStringField(this, fieldNumber, this.labels);
           break;
        case 12:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.lastModified);
           break;
        case 13:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.locators);
           break;
        case 14:
           this.dnStateManager.providedStringField(this, fieldNumber, this.parentPath);
           break;
        case 15:
           this.dnStateManager.providedStringField(this, fieldNumber, this.path);
           break;
        case 16:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.pathHash);
           break;
        case 17:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.port);
           break;
        case 18:
           this.dnStateManager.providedStringField(this, fieldNumber, this.scheme);
           break;
        case 19:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.size);
           break;
        case 20:
           this.dnStateManager.providedStringField(this, fieldNumber, this.type);
           break;
        case 21:
           this.dnStateManager.providedStringField(this, fieldNumber, this.userTitle);
           break;
        case 22:
           this.dnStateManager.providedObjectField(this, fieldNumber, this.xlink);
           break;
        default:
           throw new IllegalArgumentException(new StringBuffer("out of field index :").append(fieldNumber).toString());
        }

     }
  }
  protected final void dnCopyField(URI source, int fieldNumber) {
     // Copies references, not contents, so after copying field 8 or 13 both objects share one
     // collection, and after copying 16 they share one byte array.
     switch(fieldNumber) {
     case 0:
        this.archived = source.archived;
        break;
     case 1:
        this.behavior = source.behavior;
        break;
     case 2:
        this.dateArchived = source.dateArchived;
        break;
     case 3:
        this.dateCreated = source.dateCreated;
        break;
     case 4:
        this.description = source.description;
        break;
     case 5:
        this.docID = source.docID;
        break;
     case 6:
        this.draftEdit = source.draftEdit;
        break;
     case 7:
        this.folder = source.folder;
        break;
     case 8:
        this.groupURIs = source.groupURIs;
        break;
     case 9:
        this.host = source.host;
        break;
     case 10:
        this.id = source.id;
        break;
     case 11:
        this.labels = source.labels;
        break;
     case 12:
        this.lastModified = source.lastModified;
        break;
     case 13:
        this.locators = source.locators;
        break;
     case 14:
        this.parentPath = source.parentPath;
        break;
     case 15:
        this.path = source.path;
        break;
     case 16:
        this.pathHash = source.pathHash;
        break;
     case 17:
        this.port = source.port;
        break;
     case 18:
        this.scheme = source.scheme;
        break;
     case 19:
        this.size = source.size;
        break;
     case 20:
        this.type = source.type;
        break;
     case 21:
        this.userTitle = source.userTitle;
        break;
     case 22:
        this.xlink = source.xlink;
        break;
     default:
        throw new IllegalArgumentException(new StringBuffer("out of field index :").append(fieldNumber).toString());
     }
  }
  /**
   * Both objects must share the same state manager, and this one must have one. Fields are copied
   * from the last listed number to the first.
   */
  public void dnCopyFields(Object obj, int[] fieldNumbers) {
     if(this.dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
     } else if(fieldNumbers == null) {
        throw new IllegalStateException("fieldNumbers is null");
     } else if(!(obj instanceof URI)) {
        throw new IllegalArgumentException("object is not an object of type com.obvavik.db.model.URI");
     } else {
        URI other = (URI)obj;
        if(this.dnStateManager != other.dnStateManager) {
           throw new IllegalArgumentException("state managers do not match");
        } else {
           int i = fieldNumbers.length - 1;
           if(i >= 0) {
              do {
                 this.dnCopyField(other, fieldNumbers[i]);
              } while(--i >= 0);
           }

        }
     }
  }
  /**
   * Names are listed alphabetically, which fixes the field numbers used throughout the class.
   */
  private static final String[] __dnFieldNamesInit() {
     return new String[]{"archived", "behavior", "dateArchived", "dateCreated", "description", "docID", "draftEdit", "folder", "groupURIs", "host", "id", "labels", "lastModified", "locators", "parentPath", "path", "pathHash", "port", "scheme", "size", "type", "userTitle", "xlink"};
  }
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a failure in the static block
   * surfaces as a linkage error.
   */
  public static Class ___dn$loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  private static Boolean dnGetarchived(URI uri) {
     // Asks the manager only when the object is flagged as managed and field 0 is not loaded;
     // otherwise the raw field is returned.
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 0)) {
        return (Boolean)uri.dnStateManager.getObjectField(uri, 0, uri.archived);
     } else {
        return uri.archived;
     }
  }
  private static void dnSetarchived(URI uri, Boolean value) {
     // With dnFlags at 0 or no manager, the value is written straight to the field; otherwise the
     // manager receives both the old and the new value to record the change.
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.archived = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 0, uri.archived, value);
     }
  }
  private static String dnGetbehavior(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 1)) {
        return uri.dnStateManager.getStringField(uri, 1, uri.behavior);
     } else {
        return uri.behavior;
     }
  }
  private static void dnSetbehavior(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.behavior = value;
     } else {
        uri.dnStateManager.setStringField(uri, 1, uri.behavior, value);
     }
  }
  private static Date dnGetdateArchived(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 2)) {
        return (Date)uri.dnStateManager.getObjectField(uri, 2, uri.dateArchived);
     } else {
        return uri.dateArchived;
     }
  }
  private static void dnSetdateArchived(URI uri, Date value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.dateArchived = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 2, uri.dateArchived, value);
     }
  }
  private static Date dnGetdateCreated(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 3)) {
        return (Date)uri.dnStateManager.getObjectField(uri, 3, uri.dateCreated);
     } else {
        return uri.dateCreated;
     }
  }
  private static void dnSetdateCreated(URI uri, Date value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.dateCreated = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 3, uri.dateCreated, value);
     }
  }
  private static String dnGetdescription(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 4)) {
        return uri.dnStateManager.getStringField(uri, 4, uri.description);
     } else {
        return uri.description;
     }
  }
  private static void dnSetdescription(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.description = value;
     } else {
        uri.dnStateManager.setStringField(uri, 4, uri.description, value);
     }
  }
  private static String dnGetdocID(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 5)) {
        return uri.dnStateManager.getStringField(uri, 5, uri.docID);
     } else {
        return uri.docID;
     }
  }
  private static void dnSetdocID(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.docID = value;
     } else {
        uri.dnStateManager.setStringField(uri, 5, uri.docID, value);
     }
  }
  private static XLink dnGetdraftEdit(URI uri) {
     // Unlike the archived helpers, this checks only for a state manager and ignores dnFlags, so
     // an unloaded draftEdit is fetched even when dnFlags is 0.
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 6)) {
        return (XLink)uri.dnStateManager.getObjectField(uri, 6, uri.draftEdit);
     } else {
        return uri.draftEdit;
     }
  }
  private static void dnSetdraftEdit(URI uri, XLink value) {
     if(uri.dnStateManager == null) {
        uri.draftEdit = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 6, uri.draftEdit, value);
     }
  }
  private static Boolean dnGetfolder(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 7)) {
        return (Boolean)uri.dnStateManager.getObjectField(uri, 7, uri.folder);
     } else {
        return uri.folder;
     }
  }
  private static void dnSetfolder(URI uri, Boolean value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.folder = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 7, uri.folder, value);
     }
  }
  private static Collection dnGetgroupURIs(URI uri) {
     // The same rule applies to groupURIs: an attached manager is asked whenever field 8 is not
     // loaded.
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 8)) {
        return (Collection)uri.dnStateManager.getObjectField(uri, 8, uri.groupURIs);
     } else {
        return uri.groupURIs;
     }
  }
  private static void dnSetgroupURIs(URI uri, Collection value) {
     if(uri.dnStateManager == null) {
        uri.groupURIs = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 8, uri.groupURIs, value);
     }
  }
  private static Host dnGethost(URI uri) {
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 9)) {
        return (Host)uri.dnStateManager.getObjectField(uri, 9, uri.host);
     } else {
        return uri.host;
     }
  }
  private static void dnSethost(URI uri, Host value) {
     if(uri.dnStateManager == null) {
        uri.host = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 9, uri.host, value);
     }
  }
  private static Long dnGetid(URI uri) {
     // Never consults the state manager, so an id the manager holds but has not yet written into
     // the field is not seen here.
     return uri.id;
  }
  private static void dnSetid(URI uri, Long value) {
     // Stores the id directly only when the object is not managed; otherwise the manager records
     // the change for field 10.
     if(uri.dnStateManager == null) {
        uri.id = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 10, uri.id, value);
     }
  }
  private static String dnGetlabels(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 11)) {
        return uri.dnStateManager.getStringField(uri, 11, uri.labels);
     } else {
        return uri.labels;
     }
  }
  private static void dnSetlabels(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.labels = value;
     } else {
        uri.dnStateManager.setStringField(uri, 11, uri.labels, value);
     }
  }
  private static Date dnGetlastModified(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 12)) {
        return (Date)uri.dnStateManager.getObjectField(uri, 12, uri.lastModified);
     } else {
        return uri.lastModified;
     }
  }
  private static void dnSetlastModified(URI uri, Date value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.lastModified = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 12, uri.lastModified, value);
     }
  }
  private static Collection dnGetlocators(URI uri) {
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 13)) {
        return (Collection)uri.dnStateManager.getObjectField(uri, 13, uri.locators);
     } else {
        return uri.locators;
     }
  }
  private static void dnSetlocators(URI uri, Collection value) {
     if(uri.dnStateManager == null) {
        uri.locators = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 13, uri.locators, value);
     }
  }
  private static String dnGetparentPath(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 14)) {
        return uri.dnStateManager.getStringField(uri, 14, uri.parentPath);
     } else {
        return uri.parentPath;
     }
  }
  private static void dnSetparentPath(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.parentPath = value;
     } else {
        uri.dnStateManager.setStringField(uri, 14, uri.parentPath, value);
     }
  }
  private static String dnGetpath(URI uri) {
     // getPath, getDecodedPath, setPath, setType and toString all read the path through this
     // check.
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 15)) {
        return uri.dnStateManager.getStringField(uri, 15, uri.path);
     } else {
        return uri.path;
     }
  }
  private static void dnSetpath(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.path = value;
     } else {
        uri.dnStateManager.setStringField(uri, 15, uri.path, value);
     }
  }
  private static byte[] dnGetpathHash(URI uri) {
     // pathHash, like the relation fields, ignores dnFlags and depends only on whether field 16 is
     // loaded.
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 16)) {
        return (byte[])uri.dnStateManager.getObjectField(uri, 16, uri.pathHash);
     } else {
        return uri.pathHash;
     }
  }
  private static void dnSetpathHash(URI uri, byte[] value) {
     // setPath writes the digest or the fixed one-byte internal value through here.
     if(uri.dnStateManager == null) {
        uri.pathHash = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 16, uri.pathHash, value);
     }
  }
  private static Integer dnGetport(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 17)) {
        return (Integer)uri.dnStateManager.getObjectField(uri, 17, uri.port);
     } else {
        return uri.port;
     }
  }
  private static void dnSetport(URI uri, Integer value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.port = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 17, uri.port, value);
     }
  }
  private static String dnGetscheme(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 18)) {
        return uri.dnStateManager.getStringField(uri, 18, uri.scheme);
     } else {
        return uri.scheme;
     }
  }
  private static void dnSetscheme(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.scheme = value;
     } else {
        uri.dnStateManager.setStringField(uri, 18, uri.scheme, value);
     }
  }
  private static Long dnGetsize(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 19)) {
        return (Long)uri.dnStateManager.getObjectField(uri, 19, uri.size);
     } else {
        return uri.size;
     }
  }
  private static void dnSetsize(URI uri, Long value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.size = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 19, uri.size, value);
     }
  }
  private static String dnGettype(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 20)) {
        return uri.dnStateManager.getStringField(uri, 20, uri.type);
     } else {
        return uri.type;
     }
  }
  private static void dnSettype(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.type = value;
     } else {
        uri.dnStateManager.setStringField(uri, 20, uri.type, value);
     }
  }
  private static String dnGetuserTitle(URI uri) {
     if(uri.dnFlags > 0 && uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 21)) {
        return uri.dnStateManager.getStringField(uri, 21, uri.userTitle);
     } else {
        return uri.userTitle;
     }
  }
  private static void dnSetuserTitle(URI uri, String value) {
     if(uri.dnFlags == 0 || uri.dnStateManager == null) {
        uri.userTitle = value;
     } else {
        uri.dnStateManager.setStringField(uri, 21, uri.userTitle, value);
     }
  }
  private static XLink dnGetxlink(URI uri) {
     // xlink, field 22, is the last number; it follows the same rule as draftEdit.
     if(uri.dnStateManager != null && !uri.dnStateManager.isLoaded(uri, 22)) {
        return (XLink)uri.dnStateManager.getObjectField(uri, 22, uri.xlink);
     } else {
        return uri.xlink;
     }
  }
  private static void dnSetxlink(URI uri, XLink value) {
     // Without a state manager the new link is stored directly; otherwise the manager records the
     // change for field 22.
     if(uri.dnStateManager == null) {
        uri.xlink = value;
     } else {
        uri.dnStateManager.setObjectField(uri, 22, uri.xlink, value);
     }
  }
}
