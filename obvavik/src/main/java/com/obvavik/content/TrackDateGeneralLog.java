/*
 * Returns the general log requests tracked around a given moment as XML, behind an
 * AdminSystemCheck permission. The moment comes from a datetime parameter or, failing that, from
 * separate date and time parameters. It is parsed as ISO 8601 and set on a new tracker, which is
 * then built and written to the response.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.GeneralLogTracker;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints out a group of requests from the general log.
 */
public final class TrackDateGeneralLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Read the request parameters
    String datetime = req.getParameter(StandardParameters.datetime);
    if (datetime == null) {
      String date = req.getParameter(StandardParameters.date);
      String time = req.getParameter(StandardParameters.time);
      // The time is padded to hh:mm:ss from the default string, so 10:30 becomes 10:30:00 and 10
      // becomes 10:00:00, while a time of eight or more characters is used unchanged; if either
      // part is missing, no date is set.
      if (date != null && time != null)
        datetime = date +'T'+ time + "00:00:00".substring(time.length() < 8? time.length() : 8);
    }

    // Parse parameters
    GeneralLogTracker tracker = new GeneralLogTracker();
    try {
      if (datetime != null) tracker.setDate(ISO8601.parseAuto(datetime));

      // Execute query
      tracker.build();

      // Output XML
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      tracker.toXML(xml);

    } catch (ParseException ex) {
      // A date that fails to parse ends the request with a bad request status before build runs,
      // so no XML is written.
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid ISO8601 date");
    } catch (NumberFormatException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid page number");
    }
  }

}
