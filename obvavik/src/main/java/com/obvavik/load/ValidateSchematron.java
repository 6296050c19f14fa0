/*
 * Runs Schematron validation on the PSML files of an upload, using the group, uploader and URI
 * records read from the database inside one transaction. For each file, it sends the findings from
 * SchematronValidationManager to the parent thread as status messages. Findings are reported as
 * warnings and never fail the upload. The cancel flag is checked after the transaction begins and
 * after each file is validated. The current and total counters written by print and toXML show how
 * far the run has got.
 */
package com.obvavik.load;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;

import java.io.IOException;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;

public final class ValidateSchematron implements LoadingThreadAction {

  /**
   * The thread for the upload this action works on.
   */
  private final LoadingThread parent;

  /**
   * The total files.
   */
  private int total = 0;

  /**
   * The number of files dealt with.
   */
  private int alreadyDone = 0;

  /**
   * Cancel processing.
   */
  private volatile boolean cancelled = false;

  /**
   * Create the action.
   *
   * @param dad The thread using this action
   */
  public ValidateSchematron(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public String name() {
    return "ValidateSchematron";
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Validate files in the list of incoming files.
   */
  public void run(Collection<IncomingFile> files) {
    // Total counts every incoming file, including the non-PSML ones skipped below.
    this.total = files.size();
    Database db = null;
    try {
      // If the database can't be opened, the parent thread fails and the method returns before any
      // transaction exists.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      this.parent.fail("Failed to open the database:"+ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // Cancellation is checked after begin, so the transaction is aborted rather than left open.
      if (this.cancelled) {
        tr.abort();
        return;
      }

      // The group and uploader are looked up once and reused for every file in the loop.
      Group group = DatabaseQuery.getGroupById(db, this.parent.getGroupID());
      Member uploader = DatabaseQuery.getMemberByUsername(db, this.parent.getUsername());

      SchematronValidationManager validator = SchematronValidationManager.getInstance();
      for (IncomingFile file : files) {
        // The counter moves before the PSML check, so skipped files still count toward progress.
        this.alreadyDone++;
        URI uri = DatabaseQuery.getURIById(db, file.getUriID());
        if (URIRule.isPSML(uri)) {
          // Try and validate the file
          ValidationResults results = validator.getValidationResults(group, uri, uploader, db);

          // Cancelling aborts the transaction and returns; the finally block still closes the
          // database.
          if (this.cancelled) {
            tr.abort();
            return;
          }

          // Only report when a schema was found for the file
          if (!results.wasSchemaNotFound()) {
            // The count is worded by number, for example 1 gives "Found 1 error" and 3 gives
            // "Found 3 errors".
            Collection<String> errors = results.getErrorMessages();
            this.parent.updateStatus(ProcessStage.Status.INPROGRESS,
                "Found "+errors.size()+" error"+(errors.size() == 1 ? "" : "s")+
                " validating "+file.getPath()+
                " with default schematron (URIID "+uri.getId()+")");
            for (String error : errors) {
              // Errors are reported as warnings
              this.parent.updateStatus(ProcessStage.Status.WARNING, error);
            }
          }

        }
      }
      // The commit is reached only when every file has been processed without cancellation.
      tr.commit();
    } catch (DatabaseException ex) {
      // Database errors are reported as a warning and do not fail the upload; the transaction is
      // aborted instead.
      this.parent.updateStatus(ProcessStage.Status.WARNING, "Failed to perform schematron validation: " + ex.getMessage());
      tr.abort();
    } finally {
      // This runs on every exit after a successful open, including the early returns on
      // cancellation.
      db.close();
      db = null;
    }
  }

}
