/*
 * Fetches the publish engine's "about" reply and wraps it in an "about-publisher" element. A
 * failure becomes an "error" child instead of an exception. init resolves the engine URL once,
 * from the publishEngineUrl setting or else from this instance's local publisher URL. getETag
 * builds the XML and keeps it in a thread-local, so process on the same thread prints it without a
 * second remote call. When a configured URL points neither at localhost on the API port nor at
 * this instance, the local engine's reply is also included in a "local" element ahead of the
 * configured one.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Initializable;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Invoke the action "about" on the publish engine, which returns
 * the version, name and configuration of the server.
 * The returned information is wrapped in an XML envelope.
 *
 */
public final class About implements Generator, Initializable, Cacheable {

  /**
   * Set by init. getPublishAbout dereferences it, so init must run before getETag or process.
   */
  private String publishServletURL;

  /**
   * Per-thread handoff of the built XML from getETag to process for the same request.
   */
  private ThreadLocal<String> computed = new ThreadLocal<>();

  @Override
  public void init() {
    this.publishServletURL = GlobalSettings.get("publishEngineUrl");
    if (this.publishServletURL == null) {
      this.publishServletURL = getLocalPublisherURL();
    }
  }

  @Override
  public void destroy() {
    // nothing to do
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    String xml = getXML();
    this.computed.set(xml);
    // Every getETag call contacts the engine, and the ETag changes whenever the reply text does.
    return MD5.hash(xml);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    String xml = this.computed.get();
    // Cleared before use so a pooled thread cannot serve stale XML to a later request.
    this.computed.remove();
    // Covers process being called without getETag first.
    if (xml == null) {
      xml = getXML();
    }
    out.print(xml);
  }

  /**
   * @return the XML for the about page.
   *
   * @throws IOException If there is any problem with the I/O
   */
  private String getXML() throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("about-publisher");
    try {
      getPublishAbout(xml);
    } catch (MalformedURLException ex) {
      xml.element("error", "Failed to connect to the Publish Engine: " + ex.getMessage());
    } catch (IOException ex) {
      xml.element("error", "Failed to load the Publish Engine details: " + ex.getMessage());
    }
    xml.closeElement();
    return xml.toString();
  }

  private void getPublishAbout(XMLWriter xml) throws IOException {
    String setPublishEngineUrl = GlobalSettings.get("publishEngineUrl");
    if (setPublishEngineUrl != null) {
      String localhostURL = "http://localhost:" + GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"));
      String thisObvaVikURL = getLocalPublisherURL();
      if (!this.publishServletURL.startsWith(localhostURL + "/") && !this.publishServletURL.equals(thisObvaVikURL)) {
        URL url = new URL(localhostURL + "/ps-publisher/PublishEngine");
        xml.openElement("local", true);
        try {
          getPublisherAbout(url, xml);
        } finally {
          // Closing in finally keeps the XML balanced when the local call fails and the exception
          // moves on to getXML.
          xml.closeElement();
        }
      }
    }
    // Written before the call, so the URL still appears when the request fails.
    xml.element("url", this.publishServletURL);
    URL url = new URL(this.publishServletURL);
    getPublisherAbout(url, xml);
  }

  private static void getPublisherAbout(URL url, XMLWriter xml) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setDoOutput(true);
    con.setDoInput(true);
    // Redirects are not followed; a redirect reply is read as the response body.
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    con.connect();

    // Write out the request
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
      // The writer is closed before reading, which ends the form body "action=about".
      writer.write("action=about");
    } finally {
      if (writer != null) writer.close();
    }

    // Read the answer
    BufferedReader reader = null;
    try {
      // HttpURLConnection throws IOException here for error status codes, which getXML reports as
      // an error element.
      InputStream raw = con.getInputStream();
      reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8));
      // Copy the response as raw XML, chunk by chunk
      char[] buffer = new char[2048];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        // The reply is inserted as raw markup, not escaped text, so it must itself be well-formed
        // XML.
        xml.writeXML(buffer, 0, read);
      }
    } finally {
      if (reader != null) reader.close();
    }
  }

  /**
   * Builds the URL of the publish engine for this ObvaVik instance
   * from the web site address and the API port.
   *
   * @return the local publish URL.
   */
  private static String getLocalPublisherURL() {
    String host = TemplateConstants.get("webSiteAddress");
    String port = GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"));
    return "http://" + host + ":" + port + "/ps-publisher/PublishEngine";
  }
}
