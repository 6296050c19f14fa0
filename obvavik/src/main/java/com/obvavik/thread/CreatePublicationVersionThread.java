/*
 * Creates a version on every document reachable from a publication's root document, then queues
 * the new versions for indexing, all as one background process. process loads the author, group
 * and root URI from the ids held in Version. It walks the root's cross references through
 * findDescendants to collect the documents, creates a version XLink on each with periodic commits,
 * and records every created version in a single ChangesManager batch. Progress is kept in total
 * and current, which process writes and the two serialisation methods read. Problems are reported
 * through fail, and each run that opened the database ends in complete from the finally block.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Creates a version on each of the publication XML documents.
 *
 */
public final class CreatePublicationVersionThread extends ProcessThread {

  /**
   * Default for the maxVersionNotifications setting; above this many documents, notification is
   * turned off for the whole run.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  private final Version version;
  /**
   * Set to twice the number of documents, since each document advances current once when its
   * version is created and once when it is queued for indexing. Volatile, so a thread reading
   * progress sees the values process writes.
   */
  private volatile int total = 0;
  private volatile int current = 0;
  private final Publication publication;

  /**
   * Only the publication and Version are kept; database objects are looked up again inside process
   * through its own connection.
   */
  public CreatePublicationVersionThread(String username, Group group, Publication pub, Version v) {
    super(username, "Creating version for publication " + pub.getId(), group);
    this.publication = pub;
    this.version = v;
  }

  /**
   * Once the database is open, every exit passes through the finally block, which closes the
   * database and calls complete with a count of versions. An early return for an invalid author,
   * group or root therefore ends with "No versions were created." after the fail message.
   */
  @Override
  public void process() {
    Database db;
    try {
      // If the database cannot be opened there is nothing to close, so complete is called here
      // directly with an empty message.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents to process");
    Transaction tr = new Transaction(db);
    boolean withWarnings = false;
    int nbcreated = 0;
    try {
      tr.begin();
      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      // A missing author id and an id that matches no member both give null and end the process.
      Member author = this.version.authorid == null ? null : DatabaseQuery.getMemberById(db, this.version.authorid);
      if (author == null) {
        fail("Version has no valid author.");
        return;
      }
      Group wgroup = this.version.groupid == null ? null : DatabaseQuery.getGroupById(db, this.version.groupid);
      if (wgroup == null) {
        fail("Version has no valid group.");
        return;
      }
      URI rootURI = DatabaseQuery.getURIById(db, this.publication.getRootURIId());
      if (rootURI == null) {
        fail("Publication root URI " + this.publication.getRootURIId() + " is not a valid URI.");
        return;
      }
      // The group used to follow cross references is derived from the root URI together with the
      // publication's default group.
      Group pubGroup = PublicationManager.getDocumentGroup(db, rootURI, DatabaseQuery.getGroupById(db, this.publication.getDefaultGroupId()));
      // The root itself is not among the descendants, so it is added after the count is reported.
      // A null result means findDescendants has already called fail.
      Collection<URI> uris = findDescendants(db, rootURI, pubGroup, null, new ArrayList<>(), new ArrayList<>());
      if (uris == null) return;
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents.");
      uris.add(rootURI);
      XLink pubXLink = DatabaseQuery.getXLinkById(db, this.publication.getXLinkId());
      // Check notifications
      int maxURIs = GlobalSettings.get("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
      // Example: with the default limit of 20 and 25 documents, notify is forced to SILENT and a
      // warning is recorded; with exactly 20 documents the chosen notify is kept.
      if (uris.size() > maxURIs && this.version.notify != Notify.SILENT) {
        this.version.notify = Notify.SILENT;
        updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxURIs+" versions to create.");
        withWarnings = true;
      }
      // Example: 10 documents give total 20; the creation loop brings current to 10, and the
      // indexing loop brings it to 20 when every version was created.
      this.total = uris.size()*2;
      this.current = 0;
      // Maps each document id to the id of its new version XLink, so the indexing pass can reload
      // both after the commit.
      Map<Long, Long> created = new HashMap<>();
      for (URI psml : uris) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Creating version for URI "+psml.getDecodedPath());
        XLink xl = null;
        // An EmailException means the version was already stored and only the notification failed;
        // the exception then holds the version, so the document is still counted and indexed.
        try {
          xl = XLinkRule.createVersionXLink(db, psml, this.version.version, pubXLink, author, this.version.createdate, this.version.labels, this.version.content, wgroup, this.version.notify, this.version.is_reviewer, false);
        } catch (EmailException ex) {
          xl = ex.getXLink();
          updateStatus(ProcessStage.Status.WARNING, "The version has been added, however it could not be emailed to other group members. Error: "+ex.getMessage());
          withWarnings = true;
        } catch (FoundationException ex) {
          updateStatus(ProcessStage.Status.ERROR, RuleUtils.defaultValue(ex.getMessage(), "Failed to create version"));
          withWarnings = true;
        }
        // A FoundationException leaves xl null, so that document logs a second error here as well.
        if (xl != null) {
          created.put(psml.getId(), xl.getId());
        } else {
          withWarnings = true;
          updateStatus(ProcessStage.Status.ERROR, "Failed to create version");
        }
        // Check cancelled
        if (wasCancelled()) {
          tr.abort();
          return;
        }
        // The test runs before the increment, so this commits after the 1st, 1001st and 2001st
        // documents, and so on, keeping each transaction bounded.
        // The count follows each commit, so a cancel reports the versions already committed.
        if (this.current++ % 1000 == 0) {
          tr.commitAndStart();
          nbcreated = created.size();
        }
      }
      // Check cancelled
      if (wasCancelled()) {
        tr.abort();
        return;
      }
      // Commits the documents since the last periodic commit, so every created version is stored
      // before indexing starts.
      tr.commitAndStart();
      nbcreated = created.size();

      //now add all the versions to the indexing queue
      updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");
      ChangesManager changes = ChangesManager.getInstance();

      // The batch name ties all queued changes of this run together; startBatch must come before
      // the createVersion calls and completeBatch after them.
      String batch = "Bulk version on publication "+this.publication.getId();
      changes.startBatch(db, batch);
      for (Long uriid : created.keySet()) {
        URI psml = DatabaseQuery.getURIById(db, uriid);
        XLink xl = DatabaseQuery.getXLinkById(db, created.get(uriid));
        // Edit groups are computed for each document from the thread's group, not from the
        // version's group.
        changes.createVersion(db, batch, psml, xl, GroupRule.getEditGroups(db, group, psml));
        this.current++;
      }
      changes.completeBatch(db, batch);
      tr.commit();
      // Forces progress to complete; without it current stays below total when some documents got
      // no version and were never queued.
      this.current = this.total;
    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      db.close();
      // Example: nbcreated of 1 gives "1 version was successfully created." and 0 gives "No
      // versions were created."
      String msg;
      if (nbcreated == 0)
        msg = "No versions were created";
      else if (nbcreated == 1)
        msg = "1 version was successfully created";
      else
        msg = nbcreated + " versions were successfully created - they will be available after indexing is completed";
      // With warnings, the summary is also reported through fail before complete, so the run is
      // flagged even when versions were created.
      if (withWarnings) {
        fail(msg + " and there were some warnings and/or errors, see logs for more details.");
      }
      complete(msg+'.');
    }
  }

  /**
   * Depth-first walk of forward cross references from root, limited to pubGroup and the given
   * fragment, which is null for the default fragment. Each target is added once to descendants,
   * which is shared across the whole walk, but only embed and transclude references are followed
   * further. ancestors holds the URI and fragment pairs on the current path, so a reference back
   * to one of them is reported as a loop. Returns descendants, or null after calling fail on a
   * loop or a database error.
   */
  private Collection<URI> findDescendants(Database db, URI root, Group pubGroup, String fragment,
      Collection<DatabaseQuery.URIFragmentPair> ancestors, Collection<URI> descendants) {

    ancestors.add(new DatabaseQuery.URIFragmentPair(root.getId(), fragment));
    try {
      Collection<XLink> xrefs = DatabaseQuery.getXRefsForwardURIGroupFragment(db, root, pubGroup, fragment);
      for (XLink xl : xrefs) {
        XRef xref = new XRef(xl);
        URI target = xref.getTargetURI();
        if (target == null) continue;
        if (!descendants.contains(target)) descendants.add(target);
        // recursive search
        if ("embed".equals(xref.getType()) || "transclude".equals(xref.getType())) {
          String frag = xref.getTargetFragment();
          // The "default" fragment is turned into null, so it compares equal to the null fragment
          // used for the root pair and is passed to the query in the same form.
          if ("default".equals(frag)) frag = null;
          DatabaseQuery.URIFragmentPair targetPair = new DatabaseQuery.URIFragmentPair(target.getId(), frag);
          if (ancestors.contains(targetPair)) {
            fail("XRef loop detected with URI " + target.getId() + " and fragment " + (frag == null ? "default" : frag));
            return null;
          }
          // Each branch gets its own copy of the ancestors, so a document transcluded twice by
          // siblings is not mistaken for a loop. A null recursive result means a failure was
          // already reported deeper down, so it is passed up.
          if (findDescendants(db, target, pubGroup, frag, new ArrayList<>(ancestors), descendants) == null) return null;
        }
      }
      return descendants;
    } catch (DatabaseException ex) {
      fail("Failed to load publication documents: "+ex.getMessage());
      return null;
    }
  }

  /**
   * Writes progress as a progress element with total and current attributes.
   */
  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    xml.attribute("total", this.total);
    xml.attribute("current", this.current);
    xml.closeElement();
  }

  /**
   * Writes the same total and current progress values as a progress object.
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * Holds the values of the version to create. Author and group are kept as ids, so the
   * constructor needs non-null a and grp, and process reloads both. notify is not final because
   * process may force it to SILENT.
   */
  public static final class Version {
    private final String version;
    private final Long authorid;
    private Date createdate;
    private String[] labels;
    private final boolean is_reviewer;
    private final Long groupid;
    private final String content;
    private Notify notify;
    public Version(String v, Member a, Date cd, boolean isr, Group grp, String c, String[] l, Notify n) {
      this.authorid = a.getId();
      this.createdate = cd;
      this.notify = n;
      this.is_reviewer = isr;
      this.content = c;
      this.groupid = grp.getId();
      this.labels = l;
      this.version = v;
    }
  }

}
