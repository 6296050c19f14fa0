package com.obvavik.uri;

import com.obvavik.base.document.URIException;
import com.obvavik.base.document.XMLContentResolver;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread to resolve all URIs in the standard format
 * 
 * <p>The standard output format in XML
 *
 */
public final class ResolveStandardThread extends ProcessThread {

  /**
   * Logger for this class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(ResolveStandardThread.class);

  /**
   * Total number of documents to be converted
   */
  private volatile long total = 0;

  /**
   * Current document being converted
   */
  private volatile int current = 0;

  /**
   * Create new thread
   * 
   * @param username of the user running this thread
   */
  private ResolveStandardThread(String username) {
    // Starts the process under the given user; the progress counters stay at zero until processing
    // begins.
    super(username, "Resolving all PS standard documents", null);
  }

  /**
   * Set the total number of documents
   * 
   * Necessary to show progress
   * 
   * @param total_docs The total number of documents
   */
  public void setTotalDocuments(long total_docs) {
    // This value is only reported in the progress output. It is never derived from the query, so
    // it stays 0 unless a caller sets it.
    this.total = total_docs;
  }

  /**
   * Resolve all ObvaVik standard URI.
   * 
   */
  @Override
  public void process() {
    // We open a new connection
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // The database was never opened, so the method returns without closing it. The empty
      // completion message ends the process.
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }

    final Transaction tr = new Transaction(db);

    // Results
    int total_docs = 0;
    boolean withErrors = false;
    ConversionResult result;

    try {
      result = resolveAll(db);
      // Save changes.
      if (!result.getAborted()) {
        if (result.getErrors()) {
          withErrors = true;
        }
        // This count includes documents whose resolution threw. For example, 10 URIs with 2
        // failures reports "10 document(s) resolved".
        total_docs += result.getTotalDocuments();
        tr.commit();
      }

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: " + e.getMessage());
      tr.abort();
    } catch (Exception e) {
      fail("Failed unexpectedly: " + e.getMessage());
      tr.abort();
    } finally {
      // This always runs, so the database is closed and a completion status is reported on every
      // outcome, including after a failure.
      db.close();
      db = null;
      if (withErrors) {
        fail(total_docs + " document(s) resolved and there were some errors, see logs for more details. ");
        complete(null);
      } else {
        complete(total_docs + " document(s) resolved. ");
      }
    }
  }

  /**
   * Resolve all the ObvaVik standard documents.
   * 
   * @param db DB connection
   * @return count of conversion result
   * @throws QueryFailedException
   * @throws GetCollectionException
   * @throws DatabaseException
   */
  private ConversionResult resolveAll(Database db)
      throws QueryFailedException, GetCollectionException, DatabaseException {

    boolean withErrors = false;
    // Fetch all URIs in standard format for processing
    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents");
    // The IDs are all loaded before the loop so the total can be reported up front.
    Collection<Long> uris = DatabaseQuery.getURIsStandardFormat(db);
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents to resolve");

    // The counter is incremented before the work, so progress counts attempted documents, failed
    // ones included.
    for (Long uid : uris) {
      // Process
      current++;

      // This lookup is outside the per-document try, so a failure here ends the whole run through
      // the handlers in process.
      URI uri = DatabaseQuery.getURIById(db, uid);

      updateStatus(ProcessStage.Status.INPROGRESS,
          "Resolving PS standard document " + uri.getDecodedPath() + " (URIID " + uri.getId() + ")");

      LOGGER.debug("Resolving PS standard document {} (URIID {})", uri.getDecodedPath(), uri.getId());

      // Errors for a single document are reported and the run moves on to the next one.
      try {
        Group group = URIRule.getGroupForURI(db, uri.getId());
        resolve(db, group, uri);

      } catch (Exception ex) {
        updateStatus(ProcessStage.Status.ERROR,
            "Unable to resolve PS standard document: " + ex.getMessage() + " (URIID " + uri.getId() + ")");
        withErrors = true;
        // Skipping ahead also skips the cancel check below, so a cancel is noticed at the next
        // successful document or after the loop.
        continue;
      }

      if (wasCancelled())
        return new ConversionResult(current, withErrors, true);
    }

    // This catches a cancel requested after the last document, or after a document that failed.
    if (wasCancelled())
      return new ConversionResult(current, withErrors, true);

    return new ConversionResult(current, withErrors, false);
  }

  /**
   * Actually do the resolution of the PS standard document.
   * 
   * @param db db connection
   * @param group group of the URI
   * @param uri URI to be resolved
   * @throws URIException
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void resolve(Database db, Group group, URI uri)
      throws URIException, FileNotFoundException, IOException {

    String uristring = URIRule.getURIString(uri);
    URL url = new URL(uristring);
    // The target file is derived from the file part of the URI's URL, resolved against the context
    // path.
    String real_path = URIRule.getRealPath(Settings.getContextPath(), url.getFile());
    File file = new File(real_path);

    // Set up resolver
    URIFetcher fetcher = new InternalURIFetcher(uristring, null);
    // The fetcher must be loaded and checked before the resolver reads from it.
    fetcher.getDocument(); // Just load content into memory
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
      throw new URIException("URI Fetcher error: " + fetcher.getStatus() + " - "
          + fetcher.getStatusMessage());
    }

    XMLContentResolver resolver = new XMLContentResolver(db, uri, fetcher, group.getName());
    resolver.setDocumentInfo(true);
    resolver.setFragmentInfo(true);
    resolver.setReverseXRefs(true);
    resolver.setUnresolvedXRefs(true);

    // Generate
    InputStream is = resolver.getContent();
    String standard = null;
    try {
      // The whole output is read into memory before the file is opened. Opening a FileOutputStream
      // truncates the file, so a failure in generation leaves the existing file untouched.
      standard = IOUtils.toString(is, StandardCharsets.UTF_8);
    } finally {
      is.close();
    }

    // This overwrites any existing file at the real path.
    OutputStream fout = new FileOutputStream(file);
    try {
      IOUtils.write(standard, fout, StandardCharsets.UTF_8);
    } finally {
      fout.close();
    }
  }

  /**
   * Add the total, current.
   * 
   * {@inheritDoc}
   */
  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {

    xml.openElement("progress", false);
    xml.attribute("total", String.valueOf(this.total));
    xml.attribute("current", this.current);
    xml.closeElement();
  }

  /**
   * Add the total, current.
   * 
   * {@inheritDoc}
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  public static ResolveStandardThread newInstance(String username) {
    return new ResolveStandardThread(username);
  }

  /**
   * Store the result
   *
   */
  private class ConversionResult {

    private final int totalDocuments;
    private final boolean errors;
    private final boolean aborted;

    public ConversionResult(int total, boolean withErrors, boolean abort) {
      this.totalDocuments = total;
      this.errors = withErrors;
      this.aborted = abort;
    }

    public int getTotalDocuments() {
      return totalDocuments;
    }

    public boolean getErrors() {
      return errors;
    }

    public boolean getAborted() {
      return aborted;
    }
  }

}
