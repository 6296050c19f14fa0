package com.obvavik.base.logback;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the summary of a log for a day (parameter <code>date</code>, default today), for the
 * group of the request or, with <code>allgroups=true</code>, for all groups.
 */
public abstract class GetDailyLog implements Generator, SingleCheck {

  /**
   * @return the log to summarise
   */
  public abstract XLoggerAdaptor getLogger();

  /**
   * @return whether the summary may cover all groups (<code>allgroups=true</code>)
   */
  public boolean allowNoGroup() {
    return true;
  }

  /**
   * @return whether the log is an access log, summarised by component
   */
  public boolean isAccessLogs() {
    return false;
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (allowNoGroup() && "true".equals(req.getParameter(StandardParameters.allgroups)))
      return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    boolean allgroups = allowNoGroup() && "true".equals(req.getParameter(StandardParameters.allgroups));
    if (!allgroups && req.getGroup() == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
      return;
    }
    DailySummary summary = new DailySummary(getLogger());
    summary.setAccessLogs(isAccessLogs());
    XMLWriter xml = res.getXMLWriter();
    try {
      if (date != null && !"today".equals(date)) summary.setDate(date);
      if (!allgroups) summary.setGroup(req.getGroup().getId());
      summary.build();
      summary.toXML(xml);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
    } catch (XLogException ex) {
      req.getLogger(this).error("Unable to generate log summary", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
    xml.flush();
  }

}
