/*
 * Writes an XML summary of the daily logs, either across all groups or limited to the request's
 * group, for a given date or for the current one. getPermissionCheck and process read the
 * allgroups parameter the same way. "true" requires the system admin check and builds an
 * unfiltered summary; any other value requires edit rights on the request's group and filters the
 * summary by its id. A date that cannot be parsed becomes a bad-request status, while log failures
 * are logged and rethrown as IOException.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.DailySummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Get a summary of the daily logs
 *
 */
@PublicAPI
public final class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact string "true" selects the admin check; a missing or different value falls
    // through to the group check, which receives req.getGroup() as is.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    else
      return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    PrintWriter out = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    XLoggerAdaptor logger = ProcessManager.getInstance().getLogger();
    DailySummary summary = new DailySummary(logger);
    try {
      // A missing date or the literal "today" skips setDate, leaving DailySummary with its own
      // date.
      if (date != null && !"today".equals(date)) {
        summary.setDate(date);
      }
      // Finally get summary
      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if (req.getGroup() != null) {
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      // The raw parameter is echoed back, so date=2x gives the message "Unparseable date '2x'".
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (XLogException ex) {
      // Logged and reported to the caller as an I/O failure.
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }
    // Flushes on every path that completes normally, including after an error status.
    xml.flush();
  }

}
