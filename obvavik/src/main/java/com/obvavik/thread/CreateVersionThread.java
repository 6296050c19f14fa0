/*
 * Creates a version on each document found under a folder, then queues the new versions for
 * indexing in one background process. process reloads the author and group from the ids held in
 * Version, checks that the URI is a folder, lists its documents and, if asked, resolves a
 * publication to link each version to. Versions are created one at a time with periodic commits
 * and then recorded in a single ChangesManager batch. total and current carry progress from
 * process to the two serialisation methods, and every run ends with complete.
 */
package com.obvavik.thread;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.RuleUtils;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Creates a version on each of the documents in a folder.
 *
 */
public final class CreateVersionThread extends ProcessThread {

  /**
   * Default for the maxVersionNotifications setting, the number of documents above which
   * notification is switched off.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  private final Version version;
  /**
   * Set to twice the document count: current advances once per document while versions are created
   * and once per version queued for indexing. Volatile, so progress readers see what process
   * writes.
   */
  private volatile int total = 0;
  private volatile int current = 0;
  private final long uriid;

  public CreateVersionThread(String username, Group group, URI uri, Version v) {
    super(username, "Creating version for folder " + uri.getDisplayTitle(), group);
    this.uriid = uri.getId();
    this.version = v;
  }

  @Override
  public void process() {
    Database db;
    try {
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
      URI folder = DatabaseQuery.getURIById(db, this.uriid);
      // A missing URI and a URI of any other type end the process the same way; the finally block
      // still closes the database and reports that no versions were created.
      if (folder == null || !"folder".equals(folder.getType())) {
        fail("URI " + this.uriid + " is not a valid folder URI.");
        return;
      }
      Collection<URI> psmls = DatabaseQuery.getURIsBySchemeHostPortSubpath(db, folder.getScheme(), folder.getHost().getName(), folder.getPort(), folder.getPath()+'/', false);
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + psmls.size() + " documents.");
      //a specific publication on a host has been specified to version against
      XLink pubXLink = null;
      // The publication is looked up on the host of the first document. If no id was given, there
      // are no documents, or the publication is not found, pubXLink stays null and null is passed
      // for it to each version.
      if (version.publicationid != null && !psmls.isEmpty()) {
        Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, version.publicationid, psmls.iterator().next().getHost());
        pubXLink = publication == null ? null : DatabaseQuery.getXLinkById(db, publication.getXLinkId());
      }
      int maxPSML = GlobalSettings.get("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
      // Example: 21 documents with the default limit of 20 force notify to SILENT and record a
      // warning.
      if (psmls.size() > maxPSML && this.version.notify != Notify.SILENT) {
        this.version.notify = Notify.SILENT;
        updateStatus(ProcessStage.Status.WARNING, "The notify parameter will be ignored as there were more than "+maxPSML+" versions to create.");
        withWarnings = true;
      }
      this.total = psmls.size()*2;
      this.current = 0;
      Map<Long, Long> created = new HashMap<>();
      for (URI psml : psmls) {
        updateStatus(ProcessStage.Status.INPROGRESS, "Creating version for URI "+psml.getDecodedPath());
        XLink xl = null;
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
        // When createVersionXLink threw a FoundationException, this branch logs a second error for
        // the same document.
        if (xl != null) {
          created.put(psml.getId(), xl.getId());
        } else {
          withWarnings = true;
          updateStatus(ProcessStage.Status.ERROR, "Failed to create version");
        }
        // Check cancelled
        if (wasCancelled()) {
          // Aborting drops only uncommitted work; versions committed at earlier periodic commits
          // remain and are counted in the summary, but none are queued for indexing.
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
      // Final commit before indexing, so the ids in created refer to stored rows when they are
      // reloaded below.
      tr.commitAndStart();
      nbcreated = created.size();

      //now add all the versions to the indexing queue
      updateStatus(ProcessStage.Status.INPROGRESS, "Adding documents to index queue.");
      ChangesManager changes = ChangesManager.getInstance();

      // Every change of this run shares this batch name between startBatch and completeBatch.
      String batch = "Bulk version on folder "+folder.getDecodedPath();
      changes.startBatch(db, batch);
      for (Long uriid : created.keySet()) {
        URI psml = DatabaseQuery.getURIById(db, uriid);
        XLink xl = DatabaseQuery.getXLinkById(db, created.get(uriid));
        // Edit groups come from the thread's group for each document, not from the version's
        // group.
        changes.createVersion(db, batch, psml, xl, GroupRule.getEditGroups(db, group, psml));
        this.current++;
      }
      changes.completeBatch(db, batch);
      tr.commit();
      // Forces progress to complete; without it current stays below total when some documents got
      // no version.
      this.current = this.total;
    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      // Runs on every path after the database opened, including the early returns above, so the
      // summary always reaches complete.
      db.close(); db = null;
      String msg;
      if (nbcreated == 0)
        msg = "No versions were created";
      else if (nbcreated == 1)
        msg = "1 version was successfully created";
      else
        msg = nbcreated + " versions were successfully created - they will be available after indexing is completed";
      if (withWarnings) {
        fail(msg + " and there were some warnings and/or errors, see logs for more details.");
      }
      complete(msg+'.');
    }
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    xml.attribute("total", this.total);
    xml.attribute("current", this.current);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * Version values for the run. Author and group are held as ids and reloaded in process, so a and
   * grp must be non-null here. publicationid may be null, and then no publication is looked up.
   * notify stays mutable because process may force it to SILENT.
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
    private final String publicationid;
    public Version(String v, Member a, Date cd, boolean isr, Group grp, String c, String[] l, Notify n, String p) {
      this.authorid = a.getId();
      this.createdate = cd;
      this.notify = n;
      this.is_reviewer = isr;
      this.content = c;
      this.groupid = grp.getId();
      this.labels = l;
      this.version = v;
      this.publicationid = p;//set this against a specified publication (optional)
    }
  }

}
