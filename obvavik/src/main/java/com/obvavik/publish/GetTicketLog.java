/*
 * Returns the log of one ticket as XML, scoped to the request's group, or to no group when
 * allgroups=true is given by a system administrator. Request parameters set pagination, the day to
 * read, whether several days are read and whether info entries are included, before the TicketLog
 * writes itself. A date that cannot be parsed turns into a bad-request error.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // allgroups=true - should only be available for sysadmins
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    // otherwise anyone who can view the group
    else
      return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket     = req.getParameter(StandardParameters.ticket);
    String date       = req.getParameter(StandardParameters.date);
    // Both default to -1, which leaves pagination unset unless the request gives a positive value.
    long page         = req.getParameter(StandardParameters.page,     -1L);
    long pagesize     = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);

    PublishLogger logger = PublishLogger.getInstance();

    try {
      // With allgroups or no group in the request, both group id and name are passed as null.
      TicketLog log = new TicketLog(logger, ticket, (allgroups || req.getGroup() == null)? null : req.getGroup().getId(), (allgroups || req.getGroup() == null)? null : req.getGroup().getName());
      log.setIncludeInfo(includeInfo);
      log.setMultipleDays(!singleDay);

      // Pagination is set when either value is positive, so page=2 with no pagesize passes (2,
      // -1).
      if (page > 0 || pagesize > 0) log.setPagination((int) page, (int) pagesize);
      // An absent date or "today" leaves the log's own default date.
      if (date != null && !"today".equals(date)) log.setDate(date);

      PrintWriter writer = res.getPrinter();
      XMLWriter xml = new XMLWriterImpl(writer);
      log.toXML(xml);
      xml.flush();

    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    }
  }

}
