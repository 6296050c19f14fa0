/*
 * Generator that writes the indexing log entries for one ticket as XML, read from the index
 * master's listener and filtered by group, date, entry types and pagination taken from request
 * parameters. Requests covering all groups need the system admin check, while the others need edit
 * rights on the request's group.
 */
package com.obvavik.search.flint.log;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.flint.indexing.IndexListener;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Return logs relating to a ticket.
 *
 */
@Requires(parameters={ "ticket" })
public final class GetTicketLog implements Generator, SingleCheck {

  /**
   * @param req   The generator request
   *
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  /**
   * Output the log entries matching the ticket
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    boolean allgroups  = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket      = req.getParameter(StandardParameters.ticket);
    String date        = req.getParameter(StandardParameters.date);
    boolean singleDay  = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo= req.getParameter(StandardParameters.include_info, true);
    // An absent parameter gives the default empty string, which splits into one empty entry. Empty
    // entries, such as the middle one in "ERROR,,WARN", are skipped below.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");
    // Both default to -1, so pagination is only set when at least one of them is positive. For
    // example, page 2 with no page size calls setPagination(2, -1).
    long page          = req.getParameter(StandardParameters.page, -1L);
    long pagesize      = req.getParameter(StandardParameters.pagesize, -1L);
    try {
      IndexMaster master = IndexMaster.getInstance();
      IndexListener listener = master.getListener();
      // Nothing is written when the listener is not a PSIndexListener, so the response then
      // carries no XML.
      if (!(listener instanceof PSIndexListener)) return;
      PSIndexListener indexLogger = (PSIndexListener)listener;
      // The group ID is passed only when allgroups is off and the request has a group; otherwise
      // null is passed.
      TicketLog log = new TicketLog(indexLogger, ticket, !allgroups && req.getGroup() != null? req.getGroup().getId() : null, null);
      if (!includeInfo) {
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes) {
        if (!type.isEmpty()) log.addIncludeType(type);
      }
      log.setMultipleDays(!singleDay);
      log.serSingleDayContinueAfterNoEventsFound(true);
      if (page > 0 || pagesize > 0) {
        log.setPagination((int)page, (int)pagesize);
      }
      // A missing date or "today" keeps the log's own default date. Any other value goes to
      // setDate, whose ParseException becomes a bad-request error below.
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }
      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

}
