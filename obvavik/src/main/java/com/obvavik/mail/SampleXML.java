/*
 * Serves a sample notification XML document by name to system administrators. process loads a
 * classpath resource named after the name parameter and replays it through SampleHandler. The
 * handler copies every element, attribute and text node to an XMLWriter and rewrites the
 * emaildomain and hosturl attributes of notification elements for this server. The result is kept
 * in a per-instance map keyed by name, so later requests for the same name skip the parse, and an
 * unknown name gives 404.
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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Requires(parameters = "name")
public class SampleXML implements Generator, SingleCheck {

  /**
   * Rendered samples keyed by name; a name whose resource is missing or empty is stored with a
   * null value.
   */
  private final Map<String, String> samples = new HashMap<>();

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    String name = req.getParameter(StandardParameters.name);
    String sample = this.samples.get(name);

    if (sample == null) {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
      // The name is concatenated into the resource path, so name abc loads
      // /com/obvavik/mail/sample/abc.xml.
      InputStream in = getClass().getResourceAsStream("/com/obvavik/mail/sample/"+name+".xml");
      if (in != null) {
        SampleHandler handler = new SampleHandler(xml, req.getHttpServletRequest());
        try {
          XMLHelpers.parse(in, handler);
        } catch (FoundationException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse sample XML: "+ex.getMessage());
          return;
        } finally {
          in.close();
        }
      }
      // When the resource is absent the writer stays empty, so the empty string becomes null and
      // the request falls through to the 404 below.
      sample = xml.toString();
      if (sample.length() == 0) sample = null;
      this.samples.put(name, sample);
    }

    if (sample == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid notification sample name "+name);
    } else {
      res.getPrinter().append(sample);
    }
  }

  static final class SampleHandler extends DefaultHandler {

    private final XMLWriter output;
    private final String host;
    private final String emailDomain;
    /** The description of a sample, written on its notification element (null for none). */
    private final String description;

    public SampleHandler(XMLWriter out, HttpServletRequest r) {
      this(out, r, null);
    }

    public SampleHandler(XMLWriter out, HttpServletRequest r, String description) {
      this.output = out;
      this.description = description;
      // The host comes from the request, so hosturl names the server the administrator reached.
      this.host = r.getServerName();
      // The sender domain falls back to emailDomain when emailSenderDomain is unset, and to
      // webSiteAddress when the result is null, empty or pshosts.
      String domain = TemplateConstants.get("emailSenderDomain", TemplateConstants.get("emailDomain"));
      if (domain == null || domain.length() == 0 || "pshosts".equals(domain)) {
        domain = TemplateConstants.get("webSiteAddress");
      }
      this.emailDomain = domain;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        boolean notification = "notification".equals(localName);
        this.output.openElement(localName, true);
        for (int i = 0; i < attributes.getLength(); i++) {
          String name = attributes.getLocalName(i);
          // Source values for these two attributes are dropped only on notification elements,
          // because the handler writes its own values for them below.
          if (notification && ("emaildomain".equals(name) || "hosturl".equals(name))) continue;
          this.output.attribute(name, attributes.getValue(i));
        }
        if (notification) {
          this.output.attribute("emaildomain", this.emailDomain);
          String siteprefix = TemplateConstants.get("sitePrefix");
          // hosturl combines the configured scheme and port with the request host and the
          // sitePrefix constant.
          this.output.attribute("hosturl", URLs.asString(Settings.getServerScheme(), this.host, Settings.getServerPort(), siteprefix));
          if (this.description != null) this.output.attribute("description", this.description);
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+localName, ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        // Every end event closes the writer's current element, which relies on SAX delivering
        // balanced start and end events.
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+localName, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        // Text is forwarded in whatever chunks the parser delivers, so one text node may arrive in
        // several calls.
        this.output.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }

}
