package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.DailySummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Get a summary of the log for one group.
 *
 *
 */
@PublicAPI
public final class GetDailyLog implements Generator, SingleCheck {

  /**
   * Requires member has edit rights on the group to see logs for this group.
   *
   * Restrictions:
   * If allgroups requires to be a system administrator.
   *
   * @param req    The incoming request
   *
   * @return a EditURICheck or AdminSystemCheck permission.
   *
   * @throws DatabaseException If there is any problem accessing the resource.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact value "true" requires a system administrator. Any other value falls back to
    // edit rights on the group.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException  {
    String date = req.getParameter(StandardParameters.date);

    PrintWriter out = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(out, true);

    PublishLogger logger = PublishLogger.getInstance();
    DailySummary summary = new DailySummary(logger);

    try {
      // Null or "today" keeps the summary's default date. Any other value is parsed, and a
      // ParseException results in BAD_REQUEST.
      if (date != null && !"today".equals(date))
        summary.setDate(date);

      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else {
        // Without allgroups a group is required. When none is given, an error is returned instead
        // of an unfiltered summary.
        if (req.getGroup() != null) {
          summary.setGroup(req.getGroup().getId());
          summary.build();
          summary.toXML(xml);
        } else {
          res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
        }
      }
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (XLogException ex) {
      // Logged and reported to the caller as an I/O failure.
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }

    // flush
    xml.flush();
  }
}
