/*
 * Writes an XML summary of publication logs, either for all groups or for the request's group. The
 * permission check and process method both read the "allgroups" parameter, so admin rights are
 * required exactly when an unfiltered summary is produced. A summary failure surfaces as an
 * IOException.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * View summary of publication request logs.
 */
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The all-groups case passes the servlet request to the admin check. Otherwise editing rights
    // on the group are needed.
    if ("true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck(req.getHttpServletRequest());
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    // The summary reads from the shared PublishLogger instance.
    OverallSummary summary = new OverallSummary(PublishLogger.getInstance());
    try {
      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if (req.getGroup() != null) {
        // The group id must be set before build so the summary is limited to that group.
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else {
        // Without a group, nothing is built and only a bad-request status is set.
        res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
      }
    } catch (XLogException ex) {
      // A summary failure is logged and reported to the caller as a failed request.
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }
    // Flushed on every path that completes normally.
    xml.flush();
  }

}
