package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummary;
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

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generates a list of logs summary so a user can get an overview of what has been happening.
 *
 * <p><b>Request parameters:</b>
 * <ul>
 *   <li><i>allgroups</i> boolean - Whether we want a summary across all groups.</li>
 * </ul>
 */
@PublicAPI
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact value "true" selects the all-groups summary. This check and the branch in
    // process must stay in step so an administrator check guards the unrestricted summary.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
      return new AdminSystemCheck(req.getHttpServletRequest());
    } else
      return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    XLoggerAdaptor logger = ProcessManager.getInstance().getLogger();
    OverallSummary summary = new OverallSummary(logger);
    // A log error is logged and reported to the caller as a failed request.
    try {
      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if (req.getGroup() != null) {
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else {
        // With no group and no all-groups flag, nothing is built and only the error status is set.
        res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
      }
    } catch (XLogException ex) {
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }
    // Flush runs on every path that completes normally.
    xml.flush();
  }
}
