package com.obvavik.layout;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Provides a listing of the log associated to a ticket.
 *
 * <p>Required parameters
 * <ul>
 *   <li>ticket</li>
 * </ul>
 *
 * <p>Permission:
 * <ul>
 *   <li>/</li>
 *   <li>/groups/{id}</li>
 * </ul>
 *
 */
@Requires(parameters = "ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Could be checked if the date is today?
    String groupid = req.getParameter(StandardParameters.index);

    // With no group index or with admin=true, only system administrators may view the log.
    if (groupid == null || "true".equals(req.getParameter(StandardParameters.admin))) {
      return new AdminSystemCheck();

    } else {
      try {
        // The index parameter must be numeric; a non-numeric value raises NumberFormatException
        // from Long.parseLong.
        long id = Long.parseLong(groupid);
        long logGroup = req.getParameter(StandardParameters.groupid, -1L);
        if (logGroup >= 0 && logGroup != id) return new ForbiddenCheck();
        return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), id));
      } catch (NumberFormatException ex) {
        return new ForbiddenCheck();
      } catch (QueryFailedException ex) {
        req.getLogger(this).error("Failed to load group {}", groupid, ex);
        // If the group cannot be loaded, access is refused rather than falling back to a wider
        // check.
        return new ForbiddenCheck();
      }
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // A negative group id means no group, which is passed as null to the ticket log.
    long groupid = req.getParameter(StandardParameters.groupid, -1L);
    // Checked as an editor of the index group, only the log of that group is returned.
    if (req.getParameter(StandardParameters.index) != null && !"true".equals(req.getParameter(StandardParameters.admin)))
      groupid = req.getParameter(StandardParameters.index, -1L);
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);

    // Pagination parameters
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);

    // Filter on whether logs must be filtered on a single day
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    // Whether the info logs should be included
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // An empty parameter splits into a single empty string, which the loop below skips so all
    // types stay included.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");

    // Permissions
    String permission = req.getParameter(StandardParameters.permissions, "").toLowerCase().trim();
    // An empty value yields an empty list, not a list holding one empty string.
    List<String> permissions = permission.isEmpty()? Collections.emptyList() : Arrays.asList(permission.split(","));
    // Methods
    String method = req.getParameter(StandardParameters.methods, "").toLowerCase().trim();
    List<String> methods = method.isEmpty()? Collections.emptyList() : Arrays.asList(method.split(","));

    try {
      // Get the log
      TicketLog log = new TicketLog(AccessLogger.getInstance(), ticket, groupid < 0 ? null : Long.valueOf(groupid), null);
      // Do we include only access logs?
      log.setAccessLogs(!req.getParameter("by-group", false));

      // Exclude info types?
      if (!includeInfo)
        log.addExcludeType("INFO");
      for (String type : includeTypes) {
        // Include all by default
        if (!type.isEmpty())
          log.addIncludeType(type);
      }

      // Filters
      log.setMultipleDays(!singleDay);
      // Pagination
      if (page > 0 || pagesize > 0) {
        // Values beyond int range are truncated by the casts.
        log.setPagination((int)page, (int)pagesize);
      }
      // Date
      if (date != null && !"today".equals(date)) {
        // "today" is left unset, so the log keeps its default day.
        log.setDate(date);
      }
      // The from and to times are attached to the requested date, or to today when none or "today"
      // is given.
      log.setLimits(getDateTime(from, date), getDateTime(to, date));
      log.setPermissions(permissions);
      log.setMethods(methods);

      // Send it back
      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();

    } catch (ParseException | DateTimeParseException ex) {
      // Only the date is reported to the client, although the time parameters can also fail to
      // parse.
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

  /**
   * Combines the given time with the given date (or today).
   *
   * @param param    The time
   * @param date     The date
   *
   * @return the date time or <code>null</code> if not specified.
   *
   * @throws ParseException If the date cannot be parsed.
   */
  private static LocalDateTime getDateTime(String param, String date) throws ParseException {
    // A missing time means no limit on that side.
    if (param == null) return null;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date == null || "today".equals(date) ? new Date() : ISO8601.parseAuto(date));
    // Calendar months start at zero, so one is added; for example, MONTH 0 with time "09:30" on
    // the 5th gives January 5 at 09:30.
    return LocalDateTime.of(LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)), LocalTime.parse(param));
  }

}
