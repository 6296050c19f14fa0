/*
 * Writes an XML extract of the log entries for the ticket parameter, with optional date,
 * pagination, multi-day and info settings. Permission follows allgroups: "true" needs the system
 * admin check, anything else needs edit rights on the request's group. The group id and name are
 * passed to TicketLog only when allgroups is off and a group is present; otherwise both are null.
 * A date that cannot be parsed becomes a bad-request status.
 */
package com.obvavik.thread;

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
import com.obvavik.base.thread.ProcessLogger;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Get a extract for a token
 *
 */
@Requires(parameters = "ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    else
      return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    String date = req.getParameter(StandardParameters.date);
    String ticket = req.getParameter(StandardParameters.ticket);
    // -1 marks page or pagesize as absent.
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    // Both flags default to true, so multiple days are off unless single_day=false is sent.
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    ProcessLogger logger = ProcessManager.getInstance().getLogger();
    try {
      TicketLog log = new TicketLog(logger, ticket, 
          !allgroups && req.getGroup() != null ? req.getGroup().getId() : null,
          !allgroups && req.getGroup() != null ? req.getGroup().getName() : null);
      log.setIncludeInfo(includeInfo);
      log.setMultipleDays(!singleDay);
      // Pagination is set when either value is positive, and the other may still be -1. For
      // example, page=2 with no pagesize calls setPagination(2, -1).
      if (page > 0 || pagesize > 0)
        log.setPagination((int)page, (int)pagesize);
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }
      // The writer is created only after setDate, so a ParseException is raised before any XML is
      // written.
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      log.toXML(xml);
      xml.flush();
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    }
  }

}
