/*
 * For each of the first 30 days listed by the logger's getDays, counts the events by level and the
 * distinct tickets, optionally only for one group. build fills two lists of equal length, one of
 * days and one of count arrays, matched by index. toXML writes one day element for each pair. A
 * read failure on any day stops the build.
 */
package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A summary of a log over its most recent days: for each day, the number of tickets and of events
 * by level.
 */
public class OverallSummaryBuilder {

  /**
   * How many days are summarised.
   */
  private static final int DAYS = 30;

  private final XLoggerAdaptor _logger;

  /**
   * Package-visible so that OverallSummary.setGroup can set it; null means all groups.
   */
  @Nullable Long groupid;

  /**
   * Each array holds info, warn and error counts at 0 to 2, and the distinct ticket count at 3.
   */
  private final List<int[]> _counts = new ArrayList<>();

  private final List<LocalDate> _days = new ArrayList<>();

  public OverallSummaryBuilder(XLoggerAdaptor logger) {
    this._logger = logger;
  }

  public void build() throws XLogException {
    this._days.clear();
    this._counts.clear();
    List<LocalDate> days = this._logger.getDays();
    // With fewer than 30 days listed, all of them are used.
    for (LocalDate day : days.subList(0, Math.min(DAYS, days.size()))) {
      int[] counts = new int[4];
      Set<String> tickets = new HashSet<>();
      try {
        for (XLogEvent event : this._logger.read(day)) {
          // Same group filter as DailySummary: events without a groupid are dropped when a group
          // is set.
          if (this.groupid != null && !this.groupid.toString().equals(event.get("groupid"))) continue;
          String level = event.getLevel();
          // Any level other than ERROR or WARN goes to index 0, info.
          counts["ERROR".equals(level) ? 2 : "WARN".equals(level) ? 1 : 0]++;
          // Events without a ticket are still counted by level but add no ticket.
          if (event.get("ticket") != null) tickets.add(event.get("ticket"));
        }
      } catch (IOException ex) {
        // The lists keep the days built before the failure.
        throw new XLogException("Unable to read log " + this._logger.getName() + " for " + day, ex);
      }
      // Distinct tickets only: 12 events across 3 tickets give tickets="3".
      counts[3] = tickets.size();
      this._days.add(day);
      this._counts.add(counts);
    }
  }

  public void toXML(XMLWriter xml) throws XLogException, IOException {
    xml.openElement("summary-log", true);
    xml.attribute("name", this._logger.getName());
    if (this.groupid != null) xml.attribute("groupid", this.groupid.toString());
    for (int i = 0; i < this._days.size(); i++) {
      int[] counts = this._counts.get(i);
      xml.openElement("day", false);
      xml.attribute("date", this._days.get(i).toString());
      xml.attribute("tickets", counts[3]);
      xml.attribute("info", counts[0]);
      xml.attribute("warn", counts[1]);
      xml.attribute("error", counts[2]);
      xml.closeElement();
    }
    xml.closeElement();
  }

}
