/*
 * Writes events as single-line XML records, appended to one file per day, and reads them back. log
 * builds an event element from the XLoggable's attributes, appends the event's own XML and any
 * stack trace, and escapes CR and LF so the record stays on one line. It then sends the line to
 * the slf4j logger "com.obvavik.xlog.<name>" and appends it to the file for the day. getDays lists
 * the daily files newest first. read parses each line with XLogEvent.parse and drops lines that
 * are not events. Writing and reading both lock the instance, so within one instance a read does
 * not interleave with an append.
 */
package com.obvavik.base.logback;

import com.obvavik.common.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An X-log: events written as one XML record a line, in one file a day
 * (<code>&lt;logs&gt;/&lt;name&gt;/&lt;name&gt;-yyyy-MM-dd.xlog</code>), read back by the ticket logs
 * and summaries.
 */
public abstract class XLoggerAdaptor {

  /**
   * The format is local time to the millisecond with no zone. XLogEvent.parse uses the same
   * formatter, so records written with another pattern fail to parse and are skipped by read.
   */
  static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

  private final String _name;

  private final Logger _logger;

  /**
   * @param name The name of the log, for example "Process"
   */
  public XLoggerAdaptor(String name) {
    this._name = name;
    // For example, the name "Process" logs to the slf4j logger "com.obvavik.xlog.Process".
    this._logger = LoggerFactory.getLogger("com.obvavik.xlog." + name);
  }

  public final String getName() {
    return this._name;
  }

  public void info(XLoggable event) {
    log("INFO", event, null);
  }

  public void warn(XLoggable event) {
    log("WARN", event, null);
  }

  public void error(XLoggable event) {
    log("ERROR", event, null);
  }

  public void error(XLoggable event, @Nullable Throwable throwable) {
    log("ERROR", event, throwable);
  }

  /**
   * @return the folder of this log
   */
  final File getDirectory() {
    return new File(XLogConfigurator.getLogsDirectory(), this._name.toLowerCase());
  }

  /**
   * @return the file of this log for the day
   */
  final File getFile(LocalDate day) {
    // LocalDate prints as yyyy-MM-dd, which gives file names of the form process-yyyy-MM-dd.xlog
    // in the folder process.
    return new File(getDirectory(), this._name.toLowerCase() + '-' + day + ".xlog");
  }

  /**
   * @return the days this log has a file for, most recent first
   */
  final List<LocalDate> getDays() {
    List<LocalDate> days = new ArrayList<>();
    // File.list returns null when the folder is missing or unreadable, and then no days are
    // returned.
    String[] names = getDirectory().list();
    String prefix = this._name.toLowerCase() + '-';
    if (names != null) for (String name : names) {
      if (name.startsWith(prefix) && name.endsWith(".xlog")) {
        try {
          // The prefix and the five characters of ".xlog" are stripped. A middle part that is not
          // an ISO date throws and is skipped.
          days.add(LocalDate.parse(name.substring(prefix.length(), name.length() - 5)));
        } catch (RuntimeException ex) {
          // not a daily file
        }
      }
    }
    // Newest first; TicketLog.find relies on this to walk back from its date.
    Collections.sort(days, Collections.reverseOrder());
    return days;
  }

  /**
   * @return the events of the day in the order they were written
   */
  final List<XLogEvent> read(LocalDate day) throws IOException {
    List<XLogEvent> events = new ArrayList<>();
    File file = getFile(day);
    // A day without a file yields an empty list, not an error.
    if (!file.exists()) return events;
    synchronized (this) {
      try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
        String line;
        while ((line = reader.readLine()) != null) {
          XLogEvent event = XLogEvent.parse(line);
          if (event != null) events.add(event);
        }
      }
    }
    return events;
  }

  private void log(String level, XLoggable event, @Nullable Throwable throwable) {
    // One timestamp feeds both the datetime attribute and the choice of file, so a record always
    // lands in the file of its own day.
    LocalDateTime now = LocalDateTime.now();
    StringBuilder xml = new StringBuilder(256);
    try {
      xml.append("<event");
      attribute(xml, "datetime", DATETIME.format(now));
      attribute(xml, "level", level);
      attribute(xml, "ticket", event.getTicket());
      // groupid is added only when present. The attribute helper skips the other null values.
      if (event.getGroupID() != null) attribute(xml, "groupid", event.getGroupID().toString());
      attribute(xml, "group", event.getGroup());
      attribute(xml, "user", event.getUser());
      attribute(xml, "title", event.getTitle());
      if (event.getType() != null) attribute(xml, "type", event.getType().name());
      xml.append('>');
      event.toXMLLog(xml);
      if (throwable != null) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        xml.append("<exception>").append(XMLUtils.escapeText(trace.toString())).append("</exception>");
      }
      xml.append("</event>");
    } catch (IOException ex) {
      this._logger.error("Unable to write log event", ex);
      return;
    }
    // Line breaks in messages and stack traces become character references, keeping one record per
    // line. XLogEvent.unescape turns them back.
    String line = xml.toString().replace("\r", "&#13;").replace("\n", "&#10;");
    // INFO records go to the slf4j logger at debug level.
    if ("ERROR".equals(level)) this._logger.error(line);
    else if ("WARN".equals(level)) this._logger.warn(line);
    else this._logger.debug(line);
    File file = getFile(now.toLocalDate());
    synchronized (this) {
      // The folder is created on demand, for example on the first write to a new log.
      file.getParentFile().mkdirs();
      // The file is opened in append mode, created if absent, and closed again for each event.
      try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        out.write(line);
        out.write('\n');
      } catch (IOException ex) {
        // A failed write is logged rather than thrown, so the caller carries on.
        this._logger.error("Unable to write to log file {}", file, ex);
      }
    }
  }

  private static void attribute(StringBuilder xml, String name, @Nullable String value) {
    // A null value leaves the attribute out entirely instead of writing an empty one.
    if (value == null) return;
    xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value)).append('"');
  }

}
