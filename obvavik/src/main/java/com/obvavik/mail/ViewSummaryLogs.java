/*
 * Writes a summary of the mail log as XML, wrapped in a mail-logs element, for requests that pass
 * an AdminSystemCheck. process builds the summary from the MailLogger instance and streams it into
 * the response's XML writer.
 */
package com.obvavik.mail;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummaryBuilder;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.mail.MailLogger;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;

@Requires(database = true)
@Output(types=OutputType.XML)
public final class ViewSummaryLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws IOException {
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("mail-logs");
    final Logger logger = req.getLogger(this);
    try {
      OverallSummaryBuilder summary = new OverallSummaryBuilder(MailLogger.getInstance());
      // build runs before toXML so that the summary holds its data when it is serialised.
      summary.build();
      summary.toXML(xml);
    } catch (XLogException ex) {
      logger.error("unable to generate log summary", ex);
    } catch (IOException ex) {
      logger.error("Failed to load mail logs for {}", req.getGroup(), ex);
    } finally {
      // Closing in finally keeps the XML balanced even when the summary fails partway through
      // writing.
      xml.closeElement();
    }
    xml.flush();
  }
}
