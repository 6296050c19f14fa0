/*
 * Emails an error report built from the content parameter and replies with an empty error-report
 * element. Any caller may use it. A missing content parameter ends with BAD_REQUEST, and a mail or
 * database failure ends with SERVER_ERROR carrying the exception message. In both cases the method
 * returns before any XML is written.
 */
package com.obvavik.system;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Sends an email reporting an error.
 *
 */
@Requires(database=true, parameters="content")
public final class ReportError implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   *
   * @return a new instance of {@link NoCheck}.
   */
  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // No permission is required, so any caller can submit a report.
    return new NoCheck();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get and validate parameters
    final String content = req.getParameter(StandardParameters.content);
    // Checked here as well, so the email is never sent with null content.
    if (content == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter content");
      return;
    }

    // Generate the error report email
    try {
      // The notify_async flag is passed through and is false when the parameter is absent.
      Emails.sendErrorReport(req.getDatabase(), req.getGroup(), content, req.getParameter(StandardParameters.notify_async, false));
    } catch (EmailException ex){
      // Returning here keeps the success element out of an error response.
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    } catch (DatabaseException ex){
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: "+ex.getMessage());
      return;
    }

    // Return the response
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // An empty element marks success; it carries no data.
    xml.openElement("error-report");
    xml.closeElement();
  }
}
