/*
 * Runs a background job that, for one group folder (optionally narrowed to a sub path), loads each
 * psml document and asks XRefMediator to create cross-references from its content. A commit
 * follows each document that gained cross-references. Those documents are then queued for
 * reindexing in one ChangesManager batch before a final commit. The counters total and current are
 * written by process and read by addThreadElements and writeThreadElements to report progress.
 * Instances come from newInstance, and setSubPath only narrows the run if called before process.
 */
package com.obvavik.thread;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A thread that uses the XRef mediator to resolve XRefs for
 * all documents in a folder.
 *
 */
public final class ResolveXRefsThread extends ProcessThread {

  /**
   * The formats xrefs will be resolved
   */
  public static final String[] URI_FORMATS = new String[] {"psml"};

  /**
   * Total items to parse
   */
  private volatile long total = 0;

  /**
   * Current Item parsed
   */
  private volatile int current = 0;

  /**
   * If any, the sub path we want to restrict the
   * resolution to.
   */
  private String subpath = null;

  /**
   * The ID of the GroupURI
   */
  private final Long guriid;

  /**
   * Creates an empty thread.
   *
   * @param username
   * @param group
   * @param guriid
   */
  private ResolveXRefsThread(String username, Group group, Long guriid) {
    // The thread name starts out naming the group; setSubPath replaces it with the folder path.
    super(username, "Resolving XRefs for group "+group.getName(), group);
    this.guriid = guriid;
  }

  /**
   * Set the path to resolve XRefs in as a sub path.
   *
   * @param path the path to resolve XRefs in.
   */
  public void setSubPath(String path) {
    this.subpath = path;
    setName("Resolving XRefs in folder "+path);
  }

  @Override
  public void process() {
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: "+ex.getMessage());
      // Completion is reported here because the open attempt sits outside the try block whose
      // finally would otherwise report it.
      complete("");
      return;
    }

    int xrefsCreated = 0;
    boolean withWarnings = false;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member author = DatabaseQuery.getMemberByUsername(db, getUsername());
      GroupURI guri = DatabaseQuery.getGroupURIById(db, this.guriid);

      // Returning here still runs the finally block, so the database is closed and completion
      // reports zero cross-references.
      if (guri == null) {
        fail("Failed to load Group Folder with ID "+this.guriid);
        tr.abort();
        return;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents number");
      Collection<Long> uris = DatabaseQuery.getURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, this.subpath, URI_FORMATS);
      // The total is set before the loop so progress readers have a denominator while documents
      // are processed.
      total = uris.size();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+total+" documents to parse");

      Collection<Long> toindex = new ArrayList<Long>();

      for (Long uid : uris) {

        // The counter is raised at the start of each document, so while the third document is
        // processed current already reads 3.
        current++;
        URI u = DatabaseQuery.getURIById(db, uid);
        Date now = new Date();
        XRefMediator mediator = new XRefMediator(group, u, author, null, now, db);
        mediator.setCreateEdit(true);
        mediator.setFailOnFirstError(false); // so we can catch all errors
        DocumentContentResolver resolver = new DocumentContentResolver(u.getId(), group.getName());
        // Content and mediation failures become warnings, so the loop goes on to the next document
        // and the created count is still read below.
        try {
          mediator.mediateNewDocument(resolver.getContent(db));
        } catch (XRefException ex) {
          withWarnings = true;
          updateStatus(ProcessStage.Status.WARNING, "Failed to load XRefs for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
        } catch (URIException ex) {
          withWarnings = true;
          updateStatus(ProcessStage.Status.WARNING, "Failed to load content for "+u.getDecodedPath()+": "+ex.getMessage()+" (URIID "+u.getId()+")");
        }

        int nb = mediator.getNbOfXrefsCreated();
        xrefsCreated += nb;
        if (nb > 0) {
          updateStatus(ProcessStage.Status.INPROGRESS, "Created "+nb+" cross-references for document "+u.getDecodedPath()+" (URIID "+u.getId()+")");
          // The last-modified time matches the timestamp given to the mediator for this document.
          u.setLastModified(now);
          toindex.add(uid);
          // Committing after each changed document means a later abort on cancel only discards
          // work done since the last such commit.
          tr.commitAndStart();
        }

        List<String> warnings = mediator.getWarnings();
        if (warnings != null && !warnings.isEmpty()) {
          withWarnings = true;
          for (String err : warnings) {
            updateStatus(ProcessStage.Status.WARNING, "Warning for "+u.getDecodedPath()+": "+err);
          }
        }

        List<String> errors = mediator.getErrors();
        if (errors != null && !errors.isEmpty()) {
          withWarnings = true;
          for (String err : errors) {
            updateStatus(ProcessStage.Status.WARNING, "Error for "+u.getDecodedPath()+": "+err+" (URIID "+u.getId()+")");
          }
        }

        // Cancellation is checked once per document, after that document's results have been
        // reported.
        if (this.wasCancelled()) {
          tr.abort();
          return;
        }
      }

      // reindex
      ChangesManager changes = ChangesManager.getInstance();
      String batch = "XRefs resolve for group "+group.getName();
      // All changed documents share one batch named after the group, and each URI is reloaded by
      // ID before being marked modified.
      changes.startBatch(db, batch);
      for (Long uid : toindex) {
        changes.modifyURI(db, batch, DatabaseQuery.getURIById(db, uid), group);
      }
      changes.completeBatch(db, batch);

      // A second cancellation check keeps a cancel that arrives during reindexing from reaching
      // the final commit.
      if (this.wasCancelled()) {
        tr.abort();
        return;
      }

      tr.commit();

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: "+e.getMessage());
      tr.abort();
    } finally {
      db.close();
      db = null;
      // The suffix is added when any document raised an exception, warning or error.
      String warnings = withWarnings ? " and there were some errors, see logs for more details." : "";
      // The message is worded by count: 0 gives "No cross-references", 1 the singular, and 5 gives
      // "5 cross-references were created".
      if (xrefsCreated == 0)
        complete("No cross-references were created"+warnings);
      else if (xrefsCreated == 1)
        complete("1 cross-reference was created"+warnings);
      else
        complete(xrefsCreated+" cross-references were created"+warnings);
    }
  } // end process

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    // The total is a long and is turned into a string, while current is passed to the writer as an
    // int.
    xml.attribute("total", String.valueOf(this.total));
    xml.attribute("current", this.current);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    // The same two counters are written in the printer's object form.
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * The constructor is private, so this factory is the only way to create the thread.
   */
  public static ResolveXRefsThread newInstance(String username, Group group, Long groupfolderid) {
    return new ResolveXRefsThread(username, group, groupfolderid);
  }
}
