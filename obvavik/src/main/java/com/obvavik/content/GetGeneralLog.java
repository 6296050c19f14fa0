/*
 * Serves a page of the general log to system administrators and writes it as XML. The date and
 * page number from the request can narrow the view.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.GeneralLogViewer;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.text.ParseException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class GetGeneralLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String date = req.getParameter(StandardParameters.date);
    String page = req.getParameter(StandardParameters.page);

    GeneralLogViewer viewer = new GeneralLogViewer();

    try {
      // The date is parsed with automatic ISO 8601 format detection. An absent parameter leaves
      // the viewer's own setting untouched.
      if (date != null) {
        viewer.setDate(ISO8601.parseAuto(date));
      }

      if (page != null) {
        viewer.setPage(Integer.parseInt(page));
      }

      // build runs only after both optional settings are applied. Output starts only once parsing
      // has succeeded, so an invalid date or page gives the bad-request error with nothing yet
      // written.
      viewer.build();

      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      viewer.toXML(xml);

    } catch (ParseException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid ISO8601 date");

    } catch (NumberFormatException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid page number");
    }
  }

}
