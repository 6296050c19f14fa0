package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The events of a log for one ticket (a process, a job, a user's accesses), for a day or over the
 * days back to the start of the ticket.
 */
public final class TicketLog {

  private final XLoggerAdaptor _logger;

  private final String _ticket;

  private final @Nullable Long _groupid;

  private final @Nullable String _group;

  private LocalDate _date = LocalDate.now();

  private boolean _multipleDays = false;

  private boolean _continueAfterNoEvents = false;

  private boolean _accessLogs = true;

  private int _page = -1;

  private int _pagesize = -1;

  private final Set<String> _include = new HashSet<>();

  private final Set<String> _exclude = new HashSet<>();

  private @Nullable LocalDateTime _from;

  private @Nullable LocalDateTime _to;

  private List<String> _permissions = Collections.emptyList();

  private List<String> _methods = Collections.emptyList();

  /**
   * @param logger    The log to read
   * @param ticket    The ticket
   * @param groupid   Only events of this group, <code>null</code> for all groups
   * @param groupname Only events of this group, <code>null</code> for all groups
   */
  public TicketLog(XLoggerAdaptor logger, String ticket, @Nullable Long groupid, @Nullable String groupname) {
    this._logger = logger;
    this._ticket = ticket;
    this._groupid = groupid;
    this._group = groupname;
  }

  /**
   * @param date The day (ISO 8601)
   */
  public void setDate(String date) throws ParseException {
    this._date = ISO8601.parseAuto(date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  public void setIncludeInfo(boolean include) {
    if (include) this._exclude.remove("INFO");
    else this._exclude.add("INFO");
  }

  /**
   * @param multiple whether to read the days before the date back to the start of the ticket
   */
  public void setMultipleDays(boolean multiple) {
    this._multipleDays = multiple;
  }

  /**
   * @param carryOn for a single day, whether to look at the days before when the day has no events
   */
  public void serSingleDayContinueAfterNoEventsFound(boolean carryOn) {
    this._continueAfterNoEvents = carryOn;
  }

  /**
   * @param access <code>true</code> to match the ticket; <code>false</code> to match the group named by the ticket
   */
  public void setAccessLogs(boolean access) {
    this._accessLogs = access;
  }

  /**
   * @param page     The page (from 1)
   * @param pagesize The number of events a page
   */
  public void setPagination(int page, int pagesize) {
    this._page = page;
    this._pagesize = pagesize;
  }

  /**
   * @param type a level (INFO, WARN, ERROR) to include; when some are included, the others are not
   */
  public void addIncludeType(String type) {
    this._include.add(type.toUpperCase());
  }

  public void addExcludeType(String type) {
    this._exclude.add(type.toUpperCase());
  }

  /**
   * Only events between these times (either may be <code>null</code>).
   */
  public void setLimits(@Nullable LocalDateTime from, @Nullable LocalDateTime to) {
    this._from = from;
    this._to = to;
  }

  /**
   * Only access events needing one of these permissions (empty for all).
   */
  public void setPermissions(List<String> permissions) {
    this._permissions = permissions;
  }

  /**
   * Only access events with one of these HTTP methods (empty for all).
   */
  public void setMethods(List<String> methods) {
    this._methods = methods;
  }

  /**
   * @return the matching events, oldest first
   */
  List<XLogEvent> find() throws IOException {
    List<XLogEvent> found = new ArrayList<>();
    List<LocalDate> days = new ArrayList<>();
    for (LocalDate day : this._logger.getDays()) {
      if (!day.isAfter(this._date)) days.add(day);
    }
    if (days.isEmpty() || !days.get(0).equals(this._date)) days.add(0, this._date);
    for (LocalDate day : days) {
      List<XLogEvent> ofDay = new ArrayList<>();
      boolean started = false;
      for (XLogEvent event : this._logger.read(day)) {
        if (matches(event)) {
          ofDay.add(event);
          if ("START".equals(event.get("type"))) started = true;
        }
      }
      found.addAll(0, ofDay);
      boolean more = this._multipleDays ? !started : (found.isEmpty() && this._continueAfterNoEvents);
      if (!more) break;
    }
    return found;
  }

  private boolean matches(XLogEvent event) {
    if (this._accessLogs) {
      if (!this._ticket.equals(event.get("ticket"))) return false;
    } else if (!this._ticket.equals(event.get("group"))) return false;
    if (this._groupid != null && !this._groupid.toString().equals(event.get("groupid"))) return false;
    if (this._group != null && this._groupid == null && !this._group.equals(event.get("group"))) return false;
    String level = event.getLevel();
    if (!this._include.isEmpty() && !this._include.contains(level)) return false;
    if (this._exclude.contains(level)) return false;
    if (this._from != null && event.getDateTime().isBefore(this._from)) return false;
    if (this._to != null && event.getDateTime().isAfter(this._to)) return false;
    if (!this._permissions.isEmpty() && !this._permissions.contains(event.getInner("permission"))) return false;
    if (!this._methods.isEmpty() && !this._methods.contains(event.getInner("method"))) return false;
    return true;
  }

  public void toXML(XMLWriter xml) throws IOException {
    List<XLogEvent> events = find();
    int total = events.size();
    xml.openElement("ticket-log", true);
    xml.attribute("name", this._logger.getName());
    xml.attribute("ticket", this._ticket);
    xml.attribute("date", this._date.toString());
    if (this._groupid != null) xml.attribute("groupid", this._groupid.toString());
    xml.attribute("total", total);
    if (this._pagesize > 0) {
      int page = Math.max(this._page, 1);
      int from = Math.min((page - 1) * this._pagesize, total);
      events = events.subList(from, Math.min(from + this._pagesize, total));
      xml.attribute("page", page);
      xml.attribute("pagesize", this._pagesize);
      xml.attribute("pages", (total + this._pagesize - 1) / this._pagesize);
    }
    for (XLogEvent event : events) {
      xml.writeXML(event.toXML());
    }
    xml.closeElement();
  }

}
