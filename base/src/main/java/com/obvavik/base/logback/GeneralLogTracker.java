/*
 * Finds the general-log entries around a moment in two passes. The first pass collects the threads
 * with any entry within one second either side of the time. The second keeps every entry of those
 * threads within thirty seconds either side, in log order. The caller sets the time, calls build,
 * then toXML. Only the log of the time's own day is read.
 */
package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The requests of the general log at a time (default now): the entries of the threads that logged
 * within a second of that time, over the minute around it.
 */
public final class GeneralLogTracker {

  private LocalDateTime _datetime = LocalDateTime.now();

  private final List<GeneralLog.Entry> _entries = new ArrayList<>();

  public void setDate(Date datetime) {
    this._datetime = datetime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
  }

  public void build() throws IOException {
    this._entries.clear();
    List<GeneralLog.Entry> all = GeneralLog.read(this._datetime.toLocalDate());
    Set<String> threads = new HashSet<>();
    for (GeneralLog.Entry entry : all) {
      // Bounds are inclusive: for 12:00:00.500, entries from 11:59:59.500 to 12:00:01.500 mark
      // their thread.
      if (!entry.datetime.isBefore(this._datetime.minusSeconds(1)) && !entry.datetime.isAfter(this._datetime.plusSeconds(1)))
        threads.add(entry.thread);
    }
    for (GeneralLog.Entry entry : all) {
      // Filters the same list again, so log order is kept.
      if (threads.contains(entry.thread) && !entry.datetime.isBefore(this._datetime.minusSeconds(30))
          && !entry.datetime.isAfter(this._datetime.plusSeconds(30)))
        this._entries.add(entry);
    }
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("general-log", true);
    xml.attribute("datetime", XLoggerAdaptor.DATETIME.format(this._datetime));
    xml.attribute("total", this._entries.size());
    for (GeneralLog.Entry entry : this._entries) entry.toXML(xml);
    xml.closeElement();
    xml.flush();
  }

}
