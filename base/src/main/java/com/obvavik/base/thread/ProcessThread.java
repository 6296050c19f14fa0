package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background process (move, delete, export, indexing...) run by the {@link ProcessManager}.
 *
 * <p>Subclasses implement {@link #process()} and report their progress with
 * {@link #updateStatus(ProcessStage.Status, String)}, {@link #fail(String)} and {@link #complete(String)};
 * they check {@link #wasCancelled()} to stop when cancelled.
 */
public abstract class ProcessThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

  private final String _id = Long.toString(COUNTER.incrementAndGet(), 36);

  private final String _username;

  private final @Nullable Long _groupid;

  private final @Nullable String _groupname;

  private volatile String _name;

  private final List<ProcessStage> _stages = new ArrayList<>();

  private volatile boolean _cancelled = false;

  private volatile boolean _error = false;

  private volatile boolean _warning = false;

  private volatile boolean _finished = false;

  private volatile boolean _started = false;

  private volatile @Nullable String _failMessage = null;

  private volatile long _lastUpdated = System.currentTimeMillis();

  /**
   * @param username The user who started the process
   * @param name     The name of the process
   * @param group    The group the process works on
   */
  public ProcessThread(String username, String name, @Nullable Group group) {
    this(username, name, group == null ? null : group.getId(), group == null ? null : group.getName());
  }

  /**
   * @param username  The user who started the process
   * @param name      The name of the process
   * @param groupid   The ID of the group the process works on
   * @param groupname The name of the group the process works on
   */
  public ProcessThread(String username, String name, @Nullable Long groupid, @Nullable String groupname) {
    this._username = username;
    this._name = name;
    this._groupid = groupid;
    this._groupname = groupname;
    this._stages.add(new ProcessStage(ProcessStage.Status.INITIALISED, null));
  }

  /**
   * A process named after its class.
   */
  public ProcessThread(String username, @Nullable Group group) {
    this(username, "", group);
    this._name = getClass().getSimpleName();
  }

  /**
   * Does the work of this process.
   */
  public abstract void process();

  /**
   * Runs the process within the given database and transaction; without them it opens its own.
   *
   * @return <code>true</code> if successful
   */
  public boolean run(@Nullable Database database, @Nullable Transaction transaction) {
    process();
    return !this._error;
  }

  @Override
  public void run() {
    try {
      process();
    } catch (RuntimeException ex) {
      LOGGER.error("Process {} ({}) failed", this._name, this._id, ex);
      fail("Process failed unexpectedly: " + (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
    } finally {
      finish();
    }
  }

  // Status ---------------------------------------------------------------------------------------

  public void updateStatus(ProcessStage.Status status, @Nullable String message) {
    updateStatus(status, message, true);
  }

  /**
   * @param log whether to write the stage to the process log
   */
  public void updateStatus(ProcessStage.Status status, @Nullable String message, boolean log) {
    ProcessStage stage = new ProcessStage(status, message);
    synchronized (this._stages) {
      this._stages.add(stage);
    }
    if (status == ProcessStage.Status.ERROR || status == ProcessStage.Status.FAILED) this._error = true;
    if (status == ProcessStage.Status.FAILED && this._failMessage == null) this._failMessage = message == null ? "Failed" : message;
    if (status == ProcessStage.Status.WARNING) this._warning = true;
    this._lastUpdated = stage.getTime();
    if (log) {
      ProcessLogger logger = ProcessManager.getInstance().getLogger();
      Event event = new Event(stage, null);
      if (status == ProcessStage.Status.ERROR || status == ProcessStage.Status.FAILED) logger.error(event);
      else if (status == ProcessStage.Status.WARNING) logger.warn(event);
      else logger.info(event);
    }
  }

  /**
   * Reports an error; the process goes on but {@link #hasError()} becomes true.
   */
  public void error(String message) {
    updateStatus(ProcessStage.Status.ERROR, message);
  }

  /**
   * The process failed; a later {@link #complete(String)} leaves it failed.
   */
  public void fail(String message) {
    updateStatus(ProcessStage.Status.FAILED, message);
    finish();
  }

  /**
   * The process ended; completed unless it failed before.
   */
  public void complete(String message) {
    if (this._failMessage == null) updateStatus(ProcessStage.Status.COMPLETED, message);
    finish();
  }

  /**
   * Asks the process to stop: {@link #wasCancelled()} becomes true; a finished process keeps its status.
   */
  public void cancel() {
    if (!this._cancelled && !this._finished) {
      this._cancelled = true;
      updateStatus(ProcessStage.Status.WARNING, "Cancelled by user", true);
    }
  }

  /**
   * Writes the start of this process to the process log (once).
   */
  void started() {
    if (this._started) return;
    this._started = true;
    ProcessManager.getInstance().getLogger().info(new Event(getCurrentStatus(), XLoggable.TYPE.START));
  }

  private void finish() {
    if (this._finished) return;
    this._finished = true;
    ProcessStage last = getCurrentStatus();
    ProcessLogger logger = ProcessManager.getInstance().getLogger();
    Event end = new Event(last, XLoggable.TYPE.END);
    if (this._failMessage != null) logger.error(end);
    else logger.info(end);
  }

  // Getters --------------------------------------------------------------------------------------

  public String getThreadID() {
    return this._id;
  }

  public String getUsername() {
    return this._username;
  }

  public @Nullable Long getGroupID() {
    return this._groupid;
  }

  /**
   * @return the name of the group
   */
  public @Nullable String getGroup() {
    return this._groupname;
  }

  public String getName() {
    return this._name;
  }

  public void setName(String name) {
    this._name = name;
  }

  public boolean wasCancelled() {
    return this._cancelled;
  }

  public boolean hasError() {
    return this._error;
  }

  public boolean hasWarning() {
    return this._warning;
  }

  public boolean isFinished() {
    return this._finished;
  }

  public @Nullable String getFailMessage() {
    return this._failMessage;
  }

  public long getLastUpdated() {
    return this._lastUpdated;
  }

  /**
   * @return the latest stage
   */
  public ProcessStage getCurrentStatus() {
    synchronized (this._stages) {
      return this._stages.get(this._stages.size() - 1);
    }
  }

  /**
   * @return a copy of the stages reached so far
   */
  public List<ProcessStage> getStages() {
    synchronized (this._stages) {
      return new ArrayList<>(this._stages);
    }
  }

  // Output ---------------------------------------------------------------------------------------

  /**
   * Adds the elements specific to this process (progress...) to its XML.
   */
  public void addThreadElements(XMLWriter xml) throws IOException {
  }

  /**
   * Adds the fields specific to this process (progress...) to its output.
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  /**
   * @return the XML of this thread
   */
  public String toXML() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(xml);
    return xml.toString();
  }

  public void toXML(XMLWriter xml) {
    try {
      ProcessStage current = getCurrentStatus();
      xml.openElement("thread", true);
      xml.attribute("id", this._id);
      xml.attribute("name", this._name);
      xml.attribute("username", this._username);
      if (this._groupid != null) xml.attribute("groupid", this._groupid.toString());
      if (this._groupname != null) xml.attribute("group", this._groupname);
      xml.attribute("status", current.getStatus().name().toLowerCase());
      xml.attribute("finished", Boolean.toString(this._finished));
      if (this._cancelled) xml.attribute("cancelled", "true");
      if (this._error) xml.attribute("error", "true");
      if (this._warning) xml.attribute("warning", "true");
      xml.attribute("lastupdated", ISO8601.DATETIME.format(this._lastUpdated));
      if (this._failMessage != null) xml.element("fail-message", this._failMessage);
      xml.openElement("stages", true);
      for (ProcessStage stage : getStages()) {
        xml.openElement("stage");
        xml.attribute("status", stage.getStatus().name().toLowerCase());
        xml.attribute("datetime", ISO8601.DATETIME.format(stage.getTime()));
        if (stage.getMessage() != null) xml.writeText(stage.getMessage());
        xml.closeElement();
      }
      xml.closeElement();
      addThreadElements(xml);
      xml.closeElement();
    } catch (IOException ex) {
      LOGGER.error("Unable to write thread {}", this._id, ex);
    }
  }

  /**
   * Prints this thread (XML or JSON).
   */
  public void print(OutputPrinter out) {
    ProcessStage current = getCurrentStatus();
    out.startObject("thread");
    out.field("id", this._id);
    out.field("name", this._name);
    out.field("username", this._username);
    if (this._groupid != null) out.field("groupid", this._groupid.longValue());
    if (this._groupname != null) out.field("group", this._groupname);
    out.field("status", current.getStatus().name().toLowerCase());
    out.field("finished", this._finished);
    if (this._cancelled) out.field("cancelled", true);
    if (this._error) out.field("error", true);
    if (this._warning) out.field("warning", true);
    out.field("lastupdated", ISO8601.DATETIME.format(this._lastUpdated));
    if (this._failMessage != null) out.field("fail-message", this._failMessage, OutputPrinter.FieldOption.XML_ELEMENT);
    out.startCollection("stages");
    for (ProcessStage stage : getStages()) {
      out.startObject("stage");
      out.field("status", stage.getStatus().name().toLowerCase());
      out.field("datetime", ISO8601.DATETIME.format(stage.getTime()));
      if (stage.getMessage() != null) out.field("message", stage.getMessage(), OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
    }
    out.endCollection();
    writeThreadElements(out);
    out.endObject();
  }

  /**
   * A stage of this thread in the process log.
   */
  private final class Event implements XLoggable {

    private final ProcessStage _stage;

    private final XLoggable.@Nullable TYPE _type;

    Event(ProcessStage stage, XLoggable.@Nullable TYPE type) {
      this._stage = stage;
      this._type = type;
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      xml.append("<process status=\"").append(this._stage.getStatus().name().toLowerCase()).append('"');
      if (ProcessThread.this._cancelled) xml.append(" cancelled=\"true\"");
      if (this._stage.getMessage() == null) xml.append("/>");
      else xml.append('>').append(XMLUtils.escapeText(this._stage.getMessage())).append("</process>");
    }

    @Override
    public @Nullable Long getGroupID() {
      return ProcessThread.this._groupid;
    }

    @Override
    public @Nullable String getGroup() {
      return ProcessThread.this._groupname;
    }

    @Override
    public String getTicket() {
      return ProcessThread.this._id;
    }

    @Override
    public String getUser() {
      return ProcessThread.this._username;
    }

    @Override
    public String getTitle() {
      return ProcessThread.this._name;
    }

    @Override
    public XLoggable.@Nullable TYPE getType() {
      return this._type;
    }
  }

}
