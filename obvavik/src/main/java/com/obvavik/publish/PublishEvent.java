package com.obvavik.publish;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.MD5;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * An event in the global Scheduler that represents either a
 * scheduled or on-going publication task.
 *
 */
public final class PublishEvent implements XMLWritable, UniversallyPrintable {

  /**
   * Each repeat period gives its length in milliseconds. For example, HOURS.toDelayMs(3) = 3 ×
   * 3,600,000 = 10,800,000. The product is computed as long, so it cannot overflow int.
   */
  public enum Repeat {
    DAYS(86400000),
    HOURS(3600000),
    MINUTES(60000);

    private final long _factor;
    Repeat(long factor) {
      this._factor = factor;
    }
    public long toDelayMs(int count) {
      return this._factor * count;
    }
  }

  /**
   * The project (group) reference
   */
  private final String _project;

  /**
   * The description of the scheduled task
   */
  private String _description      = null;

  /**
   * The repeat period type for the scheduled task
   */
  private Repeat _repeatType       = Repeat.HOURS;

  /**
   * The number of repeat periods between runs
   */
  private int    _repeatDelay      = 0;

  /**
   * The date at which this event was first scheduled
   */
  private Date _startDate          = null;

  /**
   * The date at which this event will no longer be run
   */
  private Date _endDate            = null;

  /**
   * The next date at which this event should be run
   */
  private Date _nextDate           = null;

  /**
   * The date at which this event was last run
   */
  private Date _lastStartedDate    = null;

  /**
   * List of comma-separated days-of-week (lower-case three first letters, eg. mon,tue,wed, ...)
   * This attribute is optional (if not set the event is run every day) and is Used on-the-fly when calculating
   * the next date on which to publish this event, making sure that the generated date corresponds to the list
   * of selected days, as long as the delay is one day or less (ignored otherwise)
   */
  private String _daysOfWeek       = null;

  /**
   * The target name (as it appears in publish.xml)
   */
  private String _target           = null;

  /**
   * Whether the task is currently paused
   */
  private boolean _paused          = false;

  /**
   * Whether the task is currently running
   */
  private boolean _currentlyRunning = false;

  /**
   * The process id of the most recent task.
   */
  private String _processID = null;
  private String _eventID = null;

  private String _lastStatus = null;

  /**
   * The extra parameters associated with this task
   */
  private final Map<String, String> parameters = new ConcurrentHashMap<>();

  /**
   * Creates a new publish event for the specified group (project)
   * @param project
   */
  public PublishEvent(String project) {
    _project = project;
    // The event id is fixed at construction and never changes. PublishEventAction uses it to look
    // events up.
    _eventID = MD5.hash("id-" +System.nanoTime()).toLowerCase();
  }

  /**
   * Sets this publish task description
   * @param description The description of the task
   */
  public void setDescription(String description) {
    // Once a process id exists (after completeInitialisation), the configuration setters become
    // no-ops. The last status and the paused flag can still change.
    if (_processID != null) return;
    this._description = description;
  }

  /**
   * Set repeat delay
   * @param delay  The number of repeat periods between runs
   * @param repeat The repeat period type
   */
  public void setRepeat(int delay, Repeat repeat) {
    if (_processID != null) return;
    _repeatDelay = delay;
    _repeatType = repeat;
  }

  /**
   * Sets the days-of-week on which this event is allowed. Comma-separated list of valid English
   * three-letters lowercase codes, eg. mon,tue,wed,thu,fri
   * @param days
   */
  public void setDaysOfWeek(String days) {
    if (_processID != null) return;
    _daysOfWeek = days;
  }

  /**
   * Sets the target name for this event.
   * @param target The target name (as it appears in publish.xml or the Publish Templates).
   */
  public void setTarget(String target) {
    if (_processID != null) return;
    _target = target;
  }

  /**
   * Sets the startDate date for this scheduled task.
   * @param start The start date
   */
  public void setStartDate(Date start) {
    if (_processID != null) return;
    _startDate = start;
  }

  /**
   * Sets the endDate date for this scheduled task.
   * @param end The end date, can be null
   */
  public void setEndDate(Date end) {
    if (_processID != null) return;
    _endDate = end;
  }

  public void setLastStatus(String lastStatus) {
    _lastStatus = lastStatus;
  }

  /**
   * Adds a parameter to this event.
   *
   * @param name  The param name
   * @param value The param value
   */
  public void addParameter(String name, String value) {
    if (_processID != null) return;
    this.parameters.put(name, value);
  }

  public String getProcessID() {
    return _processID;
  }

  public String getProject() {
    return _project;
  }

  public String getLastStatus() {
    return _lastStatus;
  }

// ---------- Getter methods -----------------------------------------------------------

  public Collection<String> getParameterNames() {
    return this.parameters.keySet();
  }

  public String getParameterValue(String param) {
    return this.parameters.get(param);
  }

  public String getID() {
    return _eventID;
  }

  public String getDescription() {
    return _description;
  }

  public String getTarget() {
    return _target;
  }

  public String getDaysOfWeek() {
    return _daysOfWeek;
  }

  public Date getStartDate() {
    return _startDate;
  }

  public boolean isExpired() {
    // An end date equal to the next date counts as expired. With no end date or no next date, the
    // event never expires.
    return _endDate != null && _nextDate != null && !_endDate.after(_nextDate);
  }

  public Date getNextDate() {
    return _nextDate;
  }

  public Date getEndDate() {
    return _endDate;
  }

  public Date getLastStartedDate() {
    return _lastStartedDate;
  }

// ---------- Setter methods ----------------------------------------------------------

  /**
   * Pauses or resumes this event. When resumed, the next event's start date
   * is calculated again.
   *
   * @param paused Whether the event is paused
   */
  public void setPaused(boolean paused) {
    // Only resuming recomputes the next date; pausing leaves it as it is.
    this._paused = paused;
    // re-compute date in case we need to keep on running
    if (!paused) computeNextDate();
  }

  /**
   * Indicate to the system that this event has now been submitted. This
   * result in the scheduler immediately calculating the next event's start date
   *
   * @param started The date at which the task was started
   */
  public void setLastStartedDate(Date started) {
    _lastStartedDate = started;
    computeNextDate();
  }

  private void computeNextDate() {
    // The first call seeds the next date from the start date. On later calls, a non-repeating
    // event gets its end date set to its start date, which makes isExpired() true.
    if (_nextDate == null) {
      _nextDate = _startDate;
    } else if (_repeatDelay <= 0) {
      _endDate = _startDate;
    }

    // When the delay is zero or negative, the event never advances.
    if (_repeatDelay <= 0) return;
    // At least one known day code must appear. This is a substring test, so "monday" also passes.
    if (_daysOfWeek != null
          && _daysOfWeek.indexOf("mon") == -1
          && _daysOfWeek.indexOf("tue") == -1
          && _daysOfWeek.indexOf("wed") == -1
          && _daysOfWeek.indexOf("thu") == -1
          && _daysOfWeek.indexOf("fri") == -1
          && _daysOfWeek.indexOf("sat") == -1
          && _daysOfWeek.indexOf("sun") == -1) throw new IllegalStateException("Event daysOfWeek is invalid: "+_daysOfWeek);

    long dayMillis = 86400000L; // 24 hours
    final long repeatMillis = _repeatType.toDelayMs(_repeatDelay);
    int nbtimes = 1;
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    String dayOfWeek = dayFormat.format(_nextDate).toLowerCase().substring(0, 3);
    // Advances from the last started date until the date is in the future and, when the repeat is
    // at most one day, falls on an allowed day. For example, a start at 09:00, a 2-hour repeat and
    // now at 12:30 give 11:00, then 13:00. The day is first taken from the current next date, so a
    // future next date on an allowed day is kept.
    while (_nextDate.getTime() < System.currentTimeMillis()
        || _daysOfWeek != null && repeatMillis <= dayMillis && _daysOfWeek.indexOf(dayOfWeek) == -1) {
      // Each step is a multiple of the repeat counted from the last started date, so steps do not
      // accumulate drift from _nextDate.
      long delay = nbtimes++ * repeatMillis;
      _nextDate = new Date(_lastStartedDate.getTime() + delay);

      // SimpleDateFormat uses the English locale, so the three lower-case letters match the
      // English codes.
      dayOfWeek = dayFormat.format(_nextDate).toLowerCase().substring(0, 3);
    }
  }

  /**
   * Stopping requires _description to be set, because its hashCode feeds the new process id.
   */
  public void setCurrentlyRunning(boolean currentlyRunning) {
    if (!currentlyRunning) {
      // Assign a new process id when the task is no longer running
      this._processID = "id-" + MD5.hash(this._description.hashCode() + "-" + System.nanoTime()).toLowerCase();
    }
    _currentlyRunning = currentlyRunning;
  }

  public boolean isCurrentlyRunning() {
    return _currentlyRunning;
  }

  public boolean isPaused() {
    return _paused;
  }

  /**
   * Makes sure everything that must be specified is actually populated, then
   * sets the last started date to the start date and assigns a process id.
   */
  public PublishEvent completeInitialisation() {
    // Start date, description and target are mandatory. Setting the last started date to the start
    // date seeds the next date and moves it past the current time.
    if (_startDate == null) {
      throw new IllegalStateException("No start date specified.");
    }
    if (_description == null) {
      throw new IllegalStateException("No description specified.");
    }
    if (_target == null) {
      throw new IllegalStateException("No publish target specified.");
    }

    setLastStartedDate(this._startDate);

    // Specify a task id by default
    this._processID = "id-" + MD5.hash(this._description.hashCode() + "-" + System.nanoTime()).toLowerCase();
    return this;
  }

  @Deprecated
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("event");
    out.field("id", this._eventID);
    if (this._processID != null) out.field("process-id", this._processID);

    if (this._currentlyRunning) out.field("running", true);
    if (isExpired()) out.field("finished", true);
    if (this._paused) out.field("paused", true);

    out.field("project", this._project, OutputPrinter.FieldOption.XML_ELEMENT);
    // A start date is always present after completeInitialisation. Printing an event that has not
    // been initialised fails here.
    out.field("start", ISO8601.DATETIME.format(this._startDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    if (this._nextDate != null) out.field("next", ISO8601.DATETIME.format(this._nextDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    if (this._endDate != null) out.field("end", ISO8601.DATETIME.format(this._endDate.getTime()), OutputPrinter.FieldOption.XML_ELEMENT);
    if (this._lastStatus != null) out.field("status", this._lastStatus, OutputPrinter.FieldOption.XML_ELEMENT);

    out.startObject("target");
    out.field("name", this._target);
    out.field("description", this._description, OutputPrinter.FieldOption.XML_ELEMENT);

    // Parameters are printed only in JSON output.
    out.startCollection("params", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String param : this.parameters.keySet()) {
      out.startObject("param");
      out.field("name", param);
      out.field("value", this.parameters.get(param));
      out.endObject();
    }
    out.endCollection();
    out.endObject();

    out.endObject();
  }

}
