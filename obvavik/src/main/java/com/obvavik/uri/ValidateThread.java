/*
 * Process thread that validates a list of URI ids against a schematron and writes one XML report
 * file into the member's temporary folder for the group. Callers obtain an instance from
 * newInstance, then queue ids, set report attributes, the failures-only flag and the output name
 * before it runs. process makes run open its own database and transaction, while run can also use
 * a pair supplied by the caller. While it runs, the progress counters feed addThreadElements and
 * writeThreadElements. Report writing stops once the estimated accumulated output size passes
 * MAX_OUTPUT_SIZE.
 */
package com.obvavik.uri;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.utils.MemberTempFiles;
import com.obvavik.validation.SchematronValidationManager;
import com.obvavik.validation.ValidationResults;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This class runs a schematron validation process for documents in a group.
 */
public final class ValidateThread extends ProcessThread {

  private static final String OUTPUT_FILE_NAME = "validation_output.xml";

  /**
   * Upper bound on the estimated report size that doValidate accumulates in outputSize; exceeding
   * it stops the run.
   */
  private static final int MAX_OUTPUT_SIZE = 10000000;

  private int outputSize = 0;

  /**
   * The name of the report file, OUTPUT_FILE_NAME unless set for a shared report.
   */
  private String outputFilename = OUTPUT_FILE_NAME;

  /**
   * An insertion-ordered list of ids, so documents are validated in the order they were added.
   */
  private List<Long>urisToValidate = new ArrayList<Long>();
  /**
   * Passed to updateStatus only for failure and write-error statuses.
   */
  private boolean logMessages = true;
  private boolean failuresOnly = false;
  private final String schematron;
  /**
   * Volatile so that status output built outside the validating thread sees the latest count.
   */
  private volatile int currentProgress = 0;

  /**
   * Report attributes.
   */
  private final Map<String, String> attributes = new HashMap<String, String>();

  private ValidateThread(String membername, Group group, String sch) {
    super(membername, "Validation thread for group "+group.getName(), group);
    this.schematron = sch;
    // The date and schema attributes are set at construction, so every report carries them;
    // setReportAttribute with the same names overwrites them.
    attributes.put("date", ISO8601.format(new Date().getTime(), ISO8601.DATETIME));
    attributes.put("schema", this.schematron);
  }

  public void setLogMessages(boolean logmessages) {
    this.logMessages = logmessages;
  }

  /**
   * The file is opened at the start of run, so the name must be set before the thread runs.
   */
  public void setOutputFilename(String filename) {
    this.outputFilename = filename;
  }

  public void setFailuresOnly(boolean failuresonly) {
    this.failuresOnly = failuresonly;
  }

  /**
   * Add an uriid to the list of documents to be validated.
   * @param uriid The ID of the URI to validate.
   */
  public void addURIToValidate(Long uriid) {
    // The list lookup keeps ids unique, at a cost that grows linearly with the number queued.
    if (!this.urisToValidate.contains(uriid))
      this.urisToValidate.add(uriid);
  }


  /**
   * Set an attribute for the XML report.
   * The name and value of the attribute will be added as is with no processing.
   * If a value is null, the attribute will be ignored.
   * Calling this method again with the same name will overwrite the previous value.
   *
   * @param name The name of the attribute.
   * @param value The value of the attribute.
   */
  public void setReportAttribute(String name, String value) {
    if (name != null && value != null) {
      this.attributes.put(name, value);
    }
  }

  // abstract methods
  // --------------------------------------------------------------------------------------------

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    // total is the number of queued ids and current counts the documents started so far, from 0 up
    // to total.
    xml.attribute("total", this.urisToValidate.size());
    xml.attribute("current", currentProgress);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", this.urisToValidate.size());
    out.field("current", currentProgress);
    out.endObject();
  }

  @Override
  public void process() {
    // Passing two nulls makes run open, begin, commit and close its own database and transaction.
    run(null, null);
  }

  /**
   * Validates the documents, opening a new database and transaction if none are given.
   */
  @Override
  public boolean run(Database database, Transaction transaction) {

    if (this.urisToValidate.isEmpty()) {
      fail("No documents to validate!");
      return false;
    }

    Transaction tr = transaction;
    Database db = database;

    boolean newTransaction = false;
    XMLWriter output = null;
    // A new database and transaction are created only when both arguments are null; a caller's
    // transaction is never begun, committed or closed here.
    if (db == null && tr == null) {
      try {
        db = Database.open();
        tr = new Transaction(db);
        newTransaction = true;
      } catch (OpenDatabaseException e) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database", this.logMessages);
        return false;
      }
    }

    try {
      if (newTransaction) {
        tr.begin();
      }

      Group group = DatabaseQuery.getGroupById(db, getGroupID());
      Member mem = DatabaseQuery.getMemberByUsername(db, getUsername());
      try {
        // The report file is opened without appending, so an existing report of the same name is
        // overwritten.
        output = new XMLWriterImpl(newSchematronOutput(mem, group), true);
        output.openElement("validation-report", true);
        output.attribute("documents", this.urisToValidate.size());
        // Attributes come from a HashMap, so their order in the report element is not fixed.
        for (String name : this.attributes.keySet()) {
          output.attribute(name, this.attributes.get(name));
        }
      } catch (IOException ex) {
        fail("Failed to create validation output: "+ex.getMessage());
        if (newTransaction)
          tr.abort();
        return false;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.urisToValidate.size()+" documents to validate.");

      boolean hasErrors = false;
      for (Long uriid : this.urisToValidate) {

        // check for cancellation
        if (wasCancelled())
          break;

        // The counter is increased before the URI is loaded, so a cancellation right after this
        // point still leaves the document counted in current.
        currentProgress ++;

        URI uri = DatabaseQuery.getURIById(db, uriid);

        // check for cancellation
        if (wasCancelled())
          break;

        // now validate the uri
        boolean ok = doValidate(db, group, uri, mem, output);

        // The document that pushed the size over the limit has already had a limitreached element
        // written, and its validity is no longer recorded.
        if (this.outputSize > MAX_OUTPUT_SIZE) {
          break;
        }

        if (!ok)
          hasErrors = true;

      }

      // close validation-report element
      try {
        output.closeElement();
        output.close();
        // Setting output to null keeps the finally block from closing the writer a second time.
        output = null;
      } catch (IOException e) {
        fail("Failed to close output writer");
      }

      if (hasErrors) {
        // The status message carries the report file name after an "OUTPUT:" prefix.
        fail("OUTPUT:"+this.outputFilename);
      }
      complete("OUTPUT:"+this.outputFilename);

      if (newTransaction)
        tr.commit();

    } catch (StartTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to start transaction", this.logMessages);
      if (newTransaction)
        tr.abort();
    } catch (QueryFailedException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to run database query: "+e.getMessage(), this.logMessages);
      if (newTransaction)
        tr.abort();
    } catch (CommitTransactionException e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to commit transaction", this.logMessages);
      if (newTransaction)
        tr.abort();
    } catch (Throwable e) {
      updateStatus(ProcessStage.Status.FAILED, "Failed to validate: "+e.getMessage(), this.logMessages);
      if (newTransaction)
        tr.abort();
    } finally {
      if (output != null)
        output.close();
      if (newTransaction) {
        db.close();
        db = null;
      }
    }
    // The result comes from the process's recorded error state, not from the hasErrors flag of the
    // loop.
    return !hasError();
  }

  public static ValidateThread newInstance(String username, Group group, String schema) {
    return new ValidateThread(username, group, schema);
  }

  /**
   * Validates one document and appends its SVRL to the report; it returns false only when the
   * document is invalid and was reported within the size limit.
   */
  private boolean doValidate(Database db, Group group, URI uri, Member mem, XMLWriter output) {
    SchematronValidationManager validator = SchematronValidationManager.getInstance();

    ValidationResults results;
    // The default schema uses the validation manager's own lookup; any other name is resolved to a
    // schema file for this group and URI.
    if (isDefaultSchema()) {
      results = validator.getValidationResults(group, uri, mem, db);
    } else {
      File schema = Validators.findSchema(group, uri, this.schematron);
      results = validator.validate(group, uri, schema, mem, db);
    }

    boolean ok = true;

    if (results.wasSchemaNotFound()) {
      updateStatus(ProcessStage.Status.WARNING, "No "+schematron+" found for document "+uri.getDecodedPath());
    } else {

      String svrl = results.getSVRLResults();
      // The estimate is the SVRL length plus the path length plus 30, so a 5000-character SVRL for
      // a 20-character path adds 5050.
      this.outputSize = this.outputSize + svrl.length() + uri.getDecodedPath().length() + 30;
      try {

        if (this.outputSize > MAX_OUTPUT_SIZE) {
          output.emptyElement("limitreached");

        } else {

          if (!results.isValid()) {
            ok = false;
            updateStatus(ProcessStage.Status.ERROR, "Document "+uri.getDecodedPath()+" is invalid");

          } else {
            updateStatus(ProcessStage.Status.INPROGRESS, "Document "+uri.getDecodedPath()+" is valid.");
          }

          // With failuresOnly set, valid documents are counted but leave no uri element in the
          // report.
          if (results.isValid() && this.failuresOnly) {
            // do nothing
          } else {
            output.openElement("uri", true);
            output.attribute("id", uri.getId().toString());
            output.attribute("path", uri.getDecodedPath());
            if (uri.getDocID() != null)
              output.attribute("docid", uri.getDocID());
            output.writeXML(svrl);
            output.closeElement();
          }
        }
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.ERROR, "Failed to write output for document "+uri.getDecodedPath()+": "+ex.getMessage(), this.logMessages);
      }
    }
    return ok;
  }

  private boolean isDefaultSchema() {
    return "default".equals(this.schematron)||
        "default.sch".equals(this.schematron);
  }

  private FileWriterWithEncoding newSchematronOutput(Member member, Group group) throws IOException {
    File output = new File(MemberTempFiles.getTempFolder(member, group), this.outputFilename);
    // A missing file is created first; if that fails, run catches the IOException, fails the
    // process and aborts its own transaction.
    if (!output.exists() && !output.createNewFile())
      throw new IOException("Failed to create output document "+output.getAbsolutePath());
    return new FileWriterWithEncoding(output, StandardCharsets.UTF_8);
  }

}
