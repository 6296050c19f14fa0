/*
 * Recomputes which groups can see a group's shared documents and the edit, version, property,
 * publication and XRef links attached to them, after the group's sharing options change. process
 * reads the two sharing properties and picks one scope: an owned GroupURI, a non-default GroupURI,
 * a non-default URI, or the whole group folder. It locks that folder's canonical path, then runs
 * applyShareEdits and, except for non-default scopes, applyShareXRefs inside one transaction that
 * is committed and restarted every MAX_XLINKS_PER_COMMIT changed links. URIs whose links changed
 * are gathered in one list and sent to the changes manager as a single batch after the final
 * commit.
 */
package com.obvavik.thread;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.uri.URILocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Changes applicable documents/XRefs so that they can be seen by other groups.
 */
public final class ApplySharingThread extends ProcessThread {

  /**
   * Counts only XLinks whose groups were actually changed; once this many have changed, the
   * transaction is committed and restarted, so a later abort rolls back only the changes made
   * since the last intermediate commit.
   */
  private static final int MAX_XLINKS_PER_COMMIT = 1000;
  /**
   * total and current are read by addThreadElements and writeThreadElements to report progress;
   * volatile makes writes from the processing thread visible to any thread that reads them.
   */
  private volatile int total = 0;
  private volatile int current = 0;
  /**
   * process checks these IDs in the order owned, non-default GroupURI, non-default URI. If several
   * are set, only the first non-null one is used, and with all null the whole group folder is
   * processed, so they must be set before process runs.
   */
  private Long ownGuriId = null;
  private Long guriId = null;
  private Long uriId = null;

  public void setOwnedGuri(Long id) {
    this.ownGuriId = id;
  }

  public void setNonDefaultGuri(Long id) {
    this.guriId = id;
  }

  public void setNonDefaultUri(Long id) {
    this.uriId = id;
  }
  /**
   * Creates a new thread to process the changes in the sharing options.
   */
  private ApplySharingThread(String username, Group group) {
    super(username, "Applying sharing", group);
  }
  
  @Override
  public void process() {
    // Get DB connection
    Database db;
    // If the database cannot be opened, the thread is failed and completed at once, because no
    // transaction or lock exists yet.
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      this.fail("Failed to open database: "+ex.getMessage());
      this.complete("");
      return;
    }
    
    Transaction tr = new Transaction(db);
    // Stays null until the canonical path is resolved, so the finally block unlocks only after a
    // path was found.
    String spath = null;
    
    List<URI> toIndex;

    try {
      tr.begin();
      
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      toIndex = new ArrayList<URI>();
      
      // Do this first, because if there is an error, we will abort the transaction without "touching" anything.
      boolean shareEdits;
      // The comparison is case-sensitive and a missing property defaults to "false", so any value
      // other than exactly "true" means not shared. Both properties are read before anything is
      // changed.
      try {
        shareEdits = "true".equals(GroupProperties.get(db, group).getProperty("shareDocumentEdits", "false"));
      } catch (IOException e) {
        fail("Failed to find value of group property shareDocumentEdits: "+e.getMessage());
        tr.abort();
        return;
      }
      boolean shareWithTarget;
      try {
        shareWithTarget = "true".equals(GroupProperties.get(db, group).getProperty("shareXrefsWithTarget", "false"));
      } catch (IOException e) {
        fail("Failed to find value of group property shareXrefsWithTarget: "+e.getMessage());
        tr.abort();
        return;
      }
      
      GroupURI own_guri = null;
      GroupURI non_default_guri = null;
      URI non_default_uri = null;
      String path = null;
      // Example: with ownGuriId 5 and guriId 7 both set, only GroupURI 5 is loaded and guriId is
      // ignored.
      if (this.ownGuriId != null) {
        own_guri = DatabaseQuery.getGroupURIById(db, this.ownGuriId);
        if (own_guri == null) {
          this.fail("Failed to find GroupURI with ID: "+this.ownGuriId);
          tr.abort();
          return;
        }
        path = GroupURIs.truncatePath(own_guri.getPath());
      } else if (this.guriId != null) {
        non_default_guri = DatabaseQuery.getGroupURIById(db, this.guriId);
        if (non_default_guri == null) {
          this.fail("Failed to find GroupURI with ID: "+this.guriId);
          tr.abort();
          return;
        }
        // A non-default GroupURI must not lie in any group's default folder; if a default group is
        // found, the run is refused before any change.
        Group def_group = GroupURIRule.getDefaultGroup(db, non_default_guri);
        if (def_group != null) {
          this.fail("GroupURI with ID: "+this.guriId+" is in the default GroupURI for group: "+def_group.getName());
          tr.abort();
          return;
        }
        path = GroupURIs.truncatePath(non_default_guri.getPath());
      } else if (this.uriId != null) {
        non_default_uri = DatabaseQuery.getURIById(db, this.uriId);
        if (non_default_uri == null) {
          this.fail("Failed to find URI with ID: "+this.uriId);
          tr.abort();
          return;
        }
        Group def_group = URIRule.getDefaultGroupForURI(non_default_uri);
        if (def_group != null) {
          this.fail("URI with ID: "+this.uriId+" is in the default GroupURI for group: "+def_group.getName());
          tr.abort();
          return;
        }
        path = non_default_uri.getPath();
      } else {
        // With no ID set, the path is the site prefix plus the group name with hyphens turned into
        // slashes, e.g. a group "team-docs" gives prefix + "/team/docs".
        path = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-','/');
      }
      // The canonical form of the real file path is the lock key, so two spellings of the same
      // folder share one lock.
      File sourceFile = new File(URIRule.getRealPath(Settings.getContextPath(), path));
      // check if file is locked
      String otherThreadID = null;
      try {
        spath = sourceFile.getCanonicalPath();
        otherThreadID = URILocker.getLocker(spath);
      } catch (IOException ex) {
        // A failure to check the lock only logs a warning, and the run goes on.
        this.updateStatus(ProcessStage.Status.WARNING, "Failed to check if file "+path+" is locked: "+ex.getMessage());
      }
      // A lock held by another thread stops the run with an ERROR status and aborts before
      // anything is written.
      if (otherThreadID != null) {
        this.updateStatus(ProcessStage.Status.ERROR, "There is already a move/archive/share action running within this context ("+path+").");
        tr.abort();
        return;
      }
      URILocker.lock(spath, this.getThreadID()); // will be removed in finally
      
      // A false return means the run was cancelled or the default folder was missing; aborting
      // rolls back only the work since the last intermediate commit.
      if (!applyShareEdits(db, tr, group, own_guri, non_default_guri, non_default_uri, shareEdits, shareWithTarget, toIndex)) {
        tr.abort();
        return;
      }
      
      if (this.wasCancelled()) { tr.abort();return; }
      
      // Not done for a non-default URI or GroupURI.
      if (non_default_guri == null && non_default_uri == null && !applyShareXRefs(db, tr, group, shareEdits, shareWithTarget, toIndex))
        { tr.abort();return; }
      
      // The link changes are committed first, so the reindex batch below is recorded in a fresh
      // transaction.
      tr.commitAndStart();
      
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "Applying share options on group "+group.getName();
      changes.startBatch(db, batch);
      // Reindex URIs that changed groups 
      for (URI u : toIndex) {
        // Each URI appears at most once, because every add to toIndex checks contains first.
        changes.modifyURI(db, batch, u);
      }
      changes.completeBatch(db, batch);
      
      tr.commit();
    } catch (StartTransactionException e) {
      this.fail("Failed to start transaction");
      tr.abort();
      return;
    } catch (DatabaseException e) {
      this.fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
      return;
    } finally {
      // finally runs on every return inside the try, including early aborts, so the database is
      // always closed and the lock released, and complete is called each time.
      db.close();
      db = null;
      if (spath != null) // release the lock taken above
        URILocker.unlock(spath);
      
      this.complete("Successfully applied sharing options");
    }
  }
  
  /**
   * Updates shared documents/XRefs so that they follow the new sharing options.
   * 
   */
  private boolean applyShareEdits(Database db, Transaction tr, Group group, GroupURI own_guri, GroupURI guri, URI uri, boolean shareEdits, boolean shareXRefs, List<URI> toIndex) throws DatabaseException {
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Computing shared documents");
    
    // The documents depend on the scope: the PSML URIs of the given GroupURI, the single URI, or
    // the group's shared PSML under its default GroupURI.
    Collection<URI> uris = null;
    if (own_guri != null) {
      uris = DatabaseQuery.getURIsByGroupURIPSML(db, own_guri);
    } else if (guri != null) {
      uris = DatabaseQuery.getURIsByGroupURIPSML(db, guri);
    } else if (uri != null) {
      uris = new ArrayList<URI>();
      uris.add(uri);
    } else {
      GroupURI dguri = GroupURIRule.getDefaultGroupURI(group);
      if (dguri == null) {
        this.fail("Failed to load default Group Folder");
        return false;
      }
      uris = DatabaseQuery.getURIsByGroupURISharedPSML(db, dguri, group);
    }
    
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+uris.size()+" shared document"+plural(uris.size()));
    
    // For shared documents update all edits/versions/properties and the XRefs linked to them.
    this.total = uris.size();
    // An XLink between two shared documents is met once for each of them. On the second visit its
    // current groups are kept and added to, so groups set on the first visit are not dropped.
    Collection<Long> processed_xls = new ArrayList<Long>();
    int xlink_count = 0;
    // current is not reset here; it starts from its field value, and applyShareXRefs resets it for
    // its own pass.
    for (URI u : uris) {this.current++;
      Collection<XLink> xlinks = null;
      // For the group-wide or owned scope, internal incoming XRefs are also fetched; for a
      // non-default scope, only the group's edits and outgoing XRefs are fetched.
      if (guri == null && uri == null) {
        xlinks = DatabaseQuery.getXLinksByURIGroupEditsOutgoingXRefsAndInternalIncomingXRefs(db, u, group);
      } else {
        xlinks = DatabaseQuery.getXLinksByURIGroupEditsOutgoingXRefs(db, u, group);
      }
      // Get properties and publications as well
      XLink cxl = u.getXLink();
      if (cxl != null) {
        // Adds the document's own properties link and its replies that are properties, plus
        // publication replies that belong to this group.
        if ("uri-properties".equals(cxl.getContentRole())) {
          xlinks.add(cxl);
        }

        Collection<XLink> replies = cxl.getRepliesCol();
        for (XLink reply : replies) {
          if ("uri-properties".equals(reply.getContentRole()))
            xlinks.add(reply);
          else if ("publication".equals(reply.getContentRole()) && XLinkRule.belongsToGroup(reply, group)) {
            xlinks.add(reply);
          }
        }
      }
      
      if (this.wasCancelled()) return false;
      
      String plural = xlinks.size() == 1 ? "" : "s";
      String log = xlinks.isEmpty() ? "No edits/versions/xrefs/properties to update for URI "+u.getId() :
        "Updating "+xlinks.size()+" edit"+plural+"/version"+plural+"/XRef"+plural+"/properties for URI "+u.getId();
      this.updateStatus(ProcessStage.Status.INPROGRESS, log);
      
      for (XLink xl : xlinks) {
        URI u2 = null;
        // Links without a content role are left as they are and are not marked as processed.
        if (xl.getContentRole() == null)
          continue;

        Collection<Group> newGroups = new ArrayList<Group>();
        
        // Always include the admin group
        newGroups.add(DatabaseQuery.getGroupByName(db, "admin"));
        
        if (xl.getContentRole().equals("uri-properties")){
          newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId())); // XLinks with content role uri-properties are always in the document's groups
        }
        else if (xl.getContentRole().startsWith("Documentation") || xl.getContentRole().equals("publication")) {
          if (shareEdits) {
            newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
          } else {
            newGroups.add(group);
          }
        } else { // an XRef
          // For an XRef, the locator on the other document is kept as u2. Only in a non-default
          // scope with XRef sharing on are that document's groups added.
          for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {
            URI locator_uri = lfx.getLocator().getURI();
            if (!u.equals(locator_uri)) { // other locator
              u2 = locator_uri;
              // Only for a non-default URI or GroupURI
              if ((guri != null || uri != null) && shareXRefs && u2 != null)
                newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u2.getId()));
              continue;
            }
            // It is the document we are currently sharing
            if (lfx.getRole().startsWith("xref-source")) { // XRef source
              // Share as much as source wants
              if (shareEdits) {
                newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
              } else newGroups.add(group);
            } else { // XRef target
              if (shareXRefs) // Share as much as other side wants
                newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, u.getId()));
              else newGroups.add(group); // Share only with current group
            }
          }
        }

        if (this.wasCancelled()) return false;
        
        // If the XLink was already modified for another document, or only a non-default
        // URI or GroupURI is updated, keep the groups already attached to it.
        Collection<Group> oldGroups = XLinkRule.getGroups(xl);
        // Merging the old groups means a second visit, or a non-default scope, can only widen
        // access, never narrow it.
        if (processed_xls.contains(xl.getId()) || (guri != null || uri != null))
          newGroups.addAll(oldGroups);
        
        // Always at least current group/admin
        if (!newGroups.isEmpty() && GroupRule.areGroupsDifferent(newGroups, oldGroups)) {
          xlink_count++;
          
          XLinkRule.modifyGroups(db, xl, newGroups);
          
          // Replies follow their parent's new groups, except under a properties link.
          if (!xl.getContentRole().equals("uri-properties")) {
            Collection<XLink> replies = xl.getRepliesCol();
            for (XLink reply : replies){
              XLinkRule.modifyGroups(db, reply, newGroups);
            }
          }
          
          // Both ends get the same timestamp, but only the current document is queued for
          // reindexing.
          Date change_date = new Date();
          u.setLastModified(change_date);
          if (!toIndex.contains(u)) {
            toIndex.add(u);
          }
          if (u2 != null)
            u2.setLastModified(change_date);
          
          if (this.wasCancelled()) return false;
        }
        
        // The link is recorded as processed whether or not its groups changed.
        processed_xls.add(xl.getId());
        
        // Commit if hit limit
        if (xlink_count >= MAX_XLINKS_PER_COMMIT) {
          this.updateStatus(ProcessStage.Status.INPROGRESS, "Committing modifications to database");
          tr.commitAndStart();
          xlink_count = 0;
        }
      }
      
      if (this.wasCancelled()) return false;
    }
    return true;
  }
  
  /**
   * If shared documents are to share their XRefs the XLinks which are shared but not marked as having their XRefs shared,
   * should be shared for this side as well.
   * 
   * @throws DatabaseException Should an error occur while querying the database
   */
  private boolean applyShareXRefs(Database db, Transaction tr, Group group, boolean shareEdits, boolean shareXRefs, List<URI> toIndex) throws DatabaseException {
    // We can do either
    // share own -> get xrefs target/source is a document this group is sharing
    // or
    // shared by other -> get xlinks that have other group as target/source (or both)
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Computing XRefs to share");
    
    // Only links that still hold the current group are changed below; the others are skipped.
    Collection<XLink> xrefs = DatabaseQuery.getXLinksByGroupSharedXRefs(db, group);
    if (this.wasCancelled()) return false;
    
    int size = xrefs.size();
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+size+" XRef"+plural(size)+" to "+(shareXRefs ? "" : "un")+"share");
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    this.total = xrefs.size();
    this.current = 0;
    int xlink_count = 0;
    for (XLink xl : xrefs) {this.current++;
      
      Collection<Group> oldGroups = XLinkRule.getGroups(xl);
      if (!GroupRule.containsGroup(oldGroups, group)) continue; // If doesn't have this group -> skip
      
      Collection<Group> newGroups = new ArrayList<Group>();
      URI source = null;
      URI target = null;
      for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {
        // The source side gives the source document's groups when edits are shared, otherwise the
        // current group. The target side adds its groups only when XRefs are shared. Example:
        // current group A, source in {A,B}, target in {C}, shareEdits false, shareXRefs true gives
        // {A,C,admin}.
        if (lfx.getRole().startsWith("xref-source")) { // XRef source
          source = lfx.getLocator().getURI();
          // Share as much as source wants
          if (shareEdits && source != null) {
            newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, source.getId()));
          } else newGroups.add(group);
        } else { // XRef target
          target = lfx.getLocator().getURI();
          if (shareXRefs && target != null) { // Share as much as other side wants
            newGroups.addAll(DatabaseQuery.getGroupsByURIIdCol(db, target.getId()));
          }
        }
      }
      // If not there yet - should always be there
      if (!newGroups.contains(admin)) newGroups.add(admin);
      
      if (GroupRule.areGroupsDifferent(oldGroups, newGroups)) {
        xlink_count++;
        size = newGroups.size();
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Setting "+size+" group"+plural(size)+" for XRef "+xl.getId());
        
        if (this.wasCancelled()) return false;
        
        XLinkRule.modifyGroups(db, xl, newGroups);
        
        // Both endpoints are timestamped and queued for reindexing, unlike applyShareEdits, which
        // queues only the current document.
        if (source != null) {
          source.setLastModified(new Date());
          if (!toIndex.contains(source)) {
            toIndex.add(source);
          }
        }
        if (target != null) {
          target.setLastModified(new Date());
          if (!toIndex.contains(target)) {
            toIndex.add(target);
          }
        }
      }
      if (this.wasCancelled()) return false;
      
      // Commit if hit limit
      if (xlink_count >= MAX_XLINKS_PER_COMMIT) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Committing modifications to database");
        tr.commitAndStart();
        xlink_count = 0;
      }
    }
    
    return true;
  }
  
  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Writes an empty progress element, e.g. total 40 and current 12 while the 12th item of 40 is
    // being handled.
    xml.openElement("progress", false);
    xml.attribute("total", this.total);
    xml.attribute("current", this.current);
    xml.closeElement();
  }
  
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total",   this.total);
    out.field("current", this.current);
    out.endObject();
  }
  
  /**
   * The constructor is private, so threads are built only here; the scope setters must then be
   * called before the thread runs.
   */
  public static ApplySharingThread newInstance(String username, Group group){
    return new ApplySharingThread(username, group);
  }
  
  /**
   * Returns "s" for every count except 1, so a count of 0 reads "0 documents".
   */
  private static String plural(int size) {
    return size == 1 ? "" : "s";
  }
  
}
