/*
 * Renders an email template against XML content from the request and writes an XML preview instead
 * of sending anything. process looks up the template, lets EmailSender build the content for the
 * request's group, sets the sender and headers, then emits an email-preview element holding the
 * headers and whichever HTML and text bodies were produced. XSLT failures come back as an XML
 * error document with a server-error status.
 */
package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailSender;
import com.obvavik.base.mail.EmailTemplate;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(group=true, parameters={"template", "content"})
public class PreviewEmail implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    String content = req.getParameter(StandardParameters.content);
    String templateName = req.getParameter(StandardParameters.template);
    String subject = req.getParameter(StandardParameters.subject);

    // default_ is read as false when absent and passed to setXMLSource together with the content.
    boolean defaultTemplates = req.getParameter(StandardParameters.default_, false);

    EmailTemplate template = EmailTemplate.forFilename(templateName);
    // An unknown template name gives a bad-request error; the cache is cleared only when the
    // template is known and clear_cache is true.
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unknown template: "+ templateName);
      return;

    } else if (req.getParameter(StandardParameters.clear_cache, false)) {
      EmailSender.clearCache();
    }

    EmailSender builder = new EmailSender(template);
    builder.setXMLSource(content, true, defaultTemplates);
    try {
      // A FoundationException gives a plain server error, while a TransformerException gives the
      // XML error document from failedTransform.
      builder.createContent(null, req.getGroup());
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create email content ("+ ex.getMessage() + ')');
      return;
    } catch (TransformerException ex) {
      // The error document is written before the status is set, and no email-preview element
      // follows.
      res.getPrinter().write(failedTransform(ex));
      res.setStatus(GeneratorStatus.SERVER_ERROR);
      return;
    }
    builder.setFromTemplate(template, req.getMember());
    builder.setDefaultHeaders(req.getDatabase(), req.getGroup());
    builder.setHeadersFromContent(subject);

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("email-preview");

        // Output headers
      xml.openElement("headers", true);

      // Each address is followed by " ,", so "a" and "b" give "a ,b ," with a trailing separator;
      // with no recipients no To header is written.
      Collection<String> recipientTos = builder.getRecipientTos();
      if(!recipientTos.isEmpty()){
        xml.openElement("header");
          xml.attribute("name", "To");
          String tos = "";
          for(String email: recipientTos){
            tos += email + " ,";
          }
          xml.attribute("value", tos);
        xml.closeElement();
      }

      Map<String, String> headers = builder.getHeaders();
      // Remaining headers follow the To header in the map's iteration order.
      for (Map.Entry<String,String> header : headers.entrySet()) {
        xml.openElement("header");
          xml.attribute("name", header.getKey());
          xml.attribute("value", header.getValue());
        xml.closeElement();
      }
      xml.closeElement();

      // Get the html code for the email preview
      String htmlOutput = builder.getHTMLContent();
      if (htmlOutput != null) {
        xml.openElement("output", true);
          xml.attribute("format", "html");
          // Doctypes are removed before the HTML is written as raw XML, since a doctype
          // declaration cannot appear inside an element.
          StringBuffer html = new StringBuffer(htmlOutput);
          // Remove doctypes
          html = XMLUtils.removeDoctypes(html);
          xml.writeXML(html.toString());
        xml.closeElement();
      }

      // Get the text code for the email preview
      String textOutput = builder.getTextContent();
      // The text body goes through writeText, the HTML above through writeXML; either body is left
      // out when null.
      if (textOutput != null) {
        xml.openElement("output", true);
        xml.attribute("format", "text");
        xml.writeText(textOutput);
        xml.closeElement();
      }

    xml.closeElement();
  }

  /**
   * Returns the XSLT error as an XML string.
   *
   * @param ex The error thrown
   * @return The XML string for the error
   */
  private String failedTransform(TransformerException ex) {
    // Builds a standalone error element of type xslt with the transformer's location, its message
    // with location, and the full stack trace as text.
    XMLStringWriter error = new XMLStringWriter(XML.NamespaceAware.No);
    error.openElement("error");
    error.attribute("type", "xslt");
    error.element("location", ex.getLocationAsString());
    error.element("message", ex.getMessageAndLocation());
    StringWriter st = new StringWriter();
    ex.printStackTrace(new PrintWriter(st));
    error.element("stacktrace", st.toString());
    error.closeElement();
    return error.toString();
  }


}
