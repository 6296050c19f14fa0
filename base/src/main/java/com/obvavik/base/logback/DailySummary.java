/*
 * Groups one day of a log's events into entries keyed by ticket, or by title when summarising
 * accesses, and writes them as a daily-log element. The caller sets the date and optional group,
 * calls build, then toXML. build clears earlier entries, so it can be run again after changing the
 * settings. Entries stay in order of first appearance. Each entry keeps its first event, start and
 * end times, counts by level and a status from START and END events; in access mode it also sums
 * the events' time values.
 */
package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The tickets of a log for a day: for each, its title, user, group, start, end, status and the
 * number of events by level. For the access log, the accesses by component instead.
 */
public final class DailySummary {

  private final XLoggerAdaptor _logger;

  /**
   * Defaults to today in the system time zone.
   */
  private LocalDate _date = LocalDate.now();

  private @Nullable Long _groupid;

  /**
   * Starts true for an AccessLogger; setAccessLogs may change it afterwards.
   */
  private boolean _access;

  private final Map<String, Entry> _entries = new LinkedHashMap<>();

  public DailySummary(XLoggerAdaptor logger) {
    this._logger = logger;
    this._access = logger instanceof AccessLogger;
  }

  /**
   * @param date The day (ISO 8601)
   */
  public void setDate(String date) throws ParseException, XLogException {
    // The parsed instant is converted to a date in the system default zone, so the resulting day
    // depends on that zone near midnight.
    this._date = ISO8601.parseAuto(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * @param groupid only the events of this group
   */
  public void setGroup(@Nullable Long groupid) throws XLogException {
    this._groupid = groupid;
  }

  /**
   * @param access whether to summarise accesses by component rather than by ticket
   */
  void setAccessLogs(boolean access) {
    this._access = access;
  }

  public void build() throws XLogException {
    this._entries.clear();
    try {
      for (XLogEvent event : this._logger.read(this._date)) {
        // The group ID is compared as a string with the event's groupid, so events without one are
        // dropped whenever a group is set.
        if (this._groupid != null && !this._groupid.toString().equals(event.get("groupid"))) continue;
        String key = this._access ? event.get("title") : event.get("ticket");
        // Events without a key are skipped.
        if (key == null) continue;
        // The constructor only records the first event's time; add then counts it, so the first
        // event is counted once.
        Entry entry = this._entries.computeIfAbsent(key, k -> new Entry(k, event));
        entry.add(event);
      }
    } catch (IOException ex) {
      throw new XLogException("Unable to read log " + this._logger.getName() + " for " + this._date, ex);
    }
  }

  public void toXML(XMLWriter xml) throws XLogException {
    try {
      xml.openElement("daily-log", true);
      xml.attribute("name", this._logger.getName());
      xml.attribute("date", this._date.toString());
      if (this._groupid != null) xml.attribute("groupid", this._groupid.toString());
      for (Entry entry : this._entries.values()) {
        // Element name follows the mode: component in access mode, ticket otherwise.
        xml.openElement(this._access ? "component" : "ticket", false);
        xml.attribute("id", entry.key);
        if (!this._access) {
          attribute(xml, "title", entry.first.get("title"));
          attribute(xml, "user", entry.first.get("user"));
          attribute(xml, "status", entry.status);
        }
        // Group values come from the entry's first event only.
        attribute(xml, "group", entry.first.get("group"));
        attribute(xml, "groupid", entry.first.get("groupid"));
        xml.attribute("start", XLoggerAdaptor.DATETIME.format(entry.start));
        xml.attribute("end", XLoggerAdaptor.DATETIME.format(entry.end));
        xml.attribute("info", entry.info);
        xml.attribute("warn", entry.warn);
        xml.attribute("error", entry.error);
        if (this._access) {
          // Sum of the three level counts, for example 5 info, 1 warn and 2 error give count="8".
          xml.attribute("count", entry.info + entry.warn + entry.error);
          xml.attribute("time", (int) entry.time);
        }
        xml.closeElement();
      }
      xml.closeElement();
    } catch (IOException ex) {
      throw new XLogException("Unable to write log summary", ex);
    }
  }

  /**
   * Package-visible helper that writes nothing for a null value.
   */
  static void attribute(XMLWriter xml, String name, @Nullable String value) throws IOException {
    if (value != null) xml.attribute(name, value);
  }

  private static final class Entry {
    final String key;
    final XLogEvent first;
    java.time.LocalDateTime start;
    java.time.LocalDateTime end;
    /**
     * Stays "running" unless an END event arrives.
     */
    String status = "running";
    int info, warn, error;
    long time;

    Entry(String key, XLogEvent first) {
      this.key = key;
      this.first = first;
      this.start = first.getDateTime();
      this.end = first.getDateTime();
    }

    void add(XLogEvent event) {
      // The end moves to each added event's time, so it is the time of the last event read for
      // this key.
      this.end = event.getDateTime();
      String level = event.getLevel();
      // Every level other than ERROR and WARN, DEBUG included, counts as info.
      if ("ERROR".equals(level)) this.error++;
      else if ("WARN".equals(level)) this.warn++;
      else this.info++;
      if ("START".equals(event.get("type"))) this.status = "running";
      // A later START sets the status back to running. START then END at INFO gives "completed";
      // an END at ERROR gives "failed".
      if ("END".equals(event.get("type"))) this.status = "ERROR".equals(level) ? "failed" : "completed";
      String t = event.getInner("time");
      // The time value is parsed with Long.parseLong, which throws NumberFormatException for text
      // that is not a number; build catches only IOException.
      if (t != null) this.time += Long.parseLong(t);
    }
  }

}
