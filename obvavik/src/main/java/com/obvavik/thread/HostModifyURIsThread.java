package com.obvavik.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * <p>Modifies GroupURI's and URI's by changing the scheme and/or port.  The host name
 * remains unchanged.
 * </p>
 */
public class HostModifyURIsThread extends ProcessThread {

  /**
   * Will output a message to the logger
   */
  private boolean logMessages = true;

  /**
   * The new scheme to use.  If null then the scheme is left unchanged.
   */
  private String newScheme = null;

  /**
   * The host to be updated.  The Host is never changed.
   */
  private final String host;

  /**
   * The new port to be set.  If null then the port is left unchanged.
   */
  private Integer newPort = null;

  /**
   * Sum of the group URIs and URIs found, e.g. 40 group URIs and 25 URIs give 65; reported by the
   * progress output.
   */
  private volatile int total = 0;

  /**
   * Counts objects updated so far, across both loops, against total.
   */
  private volatile int currentProgress = 0;

  /**
   * Creates a new thread to update the GroupURI and URI for the specified host.
   * 
   * @param membername The member name of the user starting and using this thread.
   * @param hostname   The name of the host to make changes to.
   */
  public HostModifyURIsThread(String membername, String hostname) {
    super(membername, "Modifying URIs thread for host "+hostname, null);
    this.host = hostname;
  }

  /**
   * Sets whether or not to output messages to the log.  These should be true for low levels (&lt;100)
   * of modifications.  Otherwise these will flood the log file if there is a large amount of changes
   * being made.
   * <p>By default this is true.
   *
   * @param logmessages   whether or not to log messages
   */
  public final void setLogMessages(boolean logmessages) {
    this.logMessages = logmessages;
  }

  /**
   * Set the new scheme the URIs should use.
   * <p>If a scheme is not set, or it left as null then the scheme will not be changed.
   * 
   * @param scheme   The new scheme to use.
   */
  public final void setNewScheme(String scheme) {
    this.newScheme = scheme;
  }

  /**
   * Set the new port the URIs should use. 
   * <p>If a port is not set, the port will not be changed.
   * 
   * @param port   The port no. to use.
   */
  public final void setNewPort(int port) {
    this.newPort = port;
  }

  /**
   * The specific thread elements for whatever specific thread is extending this.
   * e.g., the number of objects to process and the number which have been processed.
   *
   * @param xml   The XMLWriter
   *
   * @throws IOException If an I/O exception occurs.
   */
  @Override
  public final void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    xml.attribute("total", this.total);
    xml.attribute("current", this.currentProgress);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.currentProgress);
    out.endObject();
  }

  /**
   * Updates the scheme and/or port of the GroupURIs and URIs of the host in a single transaction.
   * <p>
   * The {@link #complete(String)} method is called when this function is finished.
   * <p>
   * {@link #wasCancelled()} is checked every 30 URIs.
   */
  public final void process() {

    // At least one of scheme or port must be given, otherwise there is nothing to change.
    if (newPort == null && newScheme == null) {
      fail("No scheme or port specified!");
      complete("Failed");
      return;
    }

    Database db = null;
    try {
      // Create database connection
      db = Database.open();
    } catch (OpenDatabaseException e) {
      fail("Failed to open database");
      complete("Failed");
      return;
    }
    // Every update below runs in this one transaction, so cancelling or a failure before commit
    // leaves all URIs unchanged.
    Transaction tr = new Transaction(db);
    boolean committed = false;

    try {

      tr.begin();

      // Get Host for ID
      Host host = DatabaseQuery.getHostByName(db, this.host);
      if (host == null) {
        fail("Invalid Host specified: "+this.host);
        // Returns inside the try, so the finally block still closes the database and calls
        // complete.
        return;
      }


      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to modify", logMessages);
      Collection<GroupURI> guris = DatabaseQuery.getGroupURIsByHostNotSchemeOrNotPort(db, host, newScheme, newPort);
      // Total is set before the cancel check so progress output reflects the group URIs found even
      // if the run stops here.
      total = guris.size();

      // Stop if there is an error or the thread was cancelled
      if (hasError() || wasCancelled()) {
        tr.abort();
        return;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+guris.size()+" Group URIs", logMessages);
      Collection<URI> uris = DatabaseQuery.getURIsByHostNotSchemeOrNotPort(db, host, newScheme, newPort);
      total += uris.size();

      // Stop if there is an error or the thread was cancelled
      if (hasError() || wasCancelled()) {
        tr.abort();
        return;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+uris.size()+" URIs", logMessages);

      // Update
      for (GroupURI guri : guris) {
        // A null scheme or port keeps the current value.
        if (newScheme != null) guri.setScheme(newScheme);
        if (newPort != null) guri.setPort(newPort);
        // update progress
        currentProgress++;
      }

      // Stop if there is an error or the thread was cancelled
      if (hasError() || wasCancelled()) {
        tr.abort();
        return;
      }

      for (URI uri : uris) {
        if (newScheme != null) uri.setScheme(newScheme);
        if (newPort != null) uri.setPort(newPort);
        // Update progress
        currentProgress++;
        // check for errors every 30 iterations
        if (currentProgress % 30 == 0 && (hasError() || wasCancelled())) {
          tr.abort();
          return;
        }
      }

      // Only reached when neither an error nor a cancel was seen, so commit happens at most once.
      tr.commit();
      committed = true;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (QueryFailedException e) {
      fail("Failed to run database query: "+e.getMessage());
      tr.abort();
    } catch (CommitTransactionException e) {
      fail("Failed to commit transaction");
      tr.abort();
    } finally {
      // Always runs, including after early returns and failures, so the connection is never left
      // open.
      db.close();
      db = null;

      // Called on every path through the try, including aborts and failures; the success message
      // and total are only reported after a commit.
      if (committed) {
        complete("Successfully modified "+total+" objects.");
      } else if (!hasError() && wasCancelled()) {
        complete("Cancelled");
      } else {
        complete("Failed");
      }
    }
  }

}
