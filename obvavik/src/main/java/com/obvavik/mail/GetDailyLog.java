/*
 * Serves one day's mail log as XML to callers passing an admin system check. The date parameter,
 * or today when it is absent, picks the day, while page and pagesize (defaults 1 and 1000) pick
 * the slice of entries that MailLogHandler writes into a mail-logs element; MailLogger then
 * appends the bounces inside that same element.
 */
package com.obvavik.mail;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.MailLogHandler;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * A service to retrieve the mail logs for a given day.
 *
 * <p>The logs are returned page by page, followed by the bounces.
 */
@PublicAPI
public final class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    // The check is given the servlet request, so it is made against the caller of this request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String dateStr = req.getParameter(StandardParameters.date);
    long page = req.getParameter(StandardParameters.page, 1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, 1000L);
    Date date;
    try {
      // Without a date, today's log. A date that cannot be parsed ends the request with a 400
      // before any XML is written.
      date = dateStr == null ? new Date() : ISO8601.parseAuto(dateStr);
    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_DATE_PARAMETER,
          "Invalid date parameter");
      return;
    }
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("mail-logs");
    try {
      // Log entries are written first and the bounces after them, both inside the open mail-logs
      // element.
      MailLogHandler.parseDayLogs(date, xml, page, pagesize);
      MailLogger.logBounces(xml);
    } catch (ParserConfigurationException | SAXException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION,
          "Failed to parse logs");
      return;
    } finally {
      // Closing here keeps the element balanced on the error return too, since it was opened
      // before the try.
      xml.closeElement();
    }
  }

}
