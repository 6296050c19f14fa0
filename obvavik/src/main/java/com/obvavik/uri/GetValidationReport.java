/*
 * Serves a group's validation output file as raw XML or as CSV. The file is the one the requesting
 * member has for that group. doGet reads the group parameter and opens a transaction to check view
 * permission and locate the file. It then closes the database and works only with the file: it
 * sets headers and writes the body. CSV output parses the XML with the nested SAX handler, which
 * turns each SVRL report or failed assertion into one row tagged with the enclosing uri's
 * attributes. When the file is absent, notFound answers with an HTTP 404 or, on request, an XML
 * error body.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.resource.ResourceInfo;
import com.obvavik.utils.MemberTempFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Return a given validation report if exists.
 *
 * <p>Required parameters are:
 * <ul>
 * <li><code>group</code> the group
 * </ul>
 */
public final class GetValidationReport extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GetValidationReport.class);

  /**
   * Max size for reading
   */
  private static final int READ_BUFFER = 2048;

  /**
   * Max size for writing
   */
  private static final int WRITE_BUFFER = 2048;

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // The group parameter is required; without it the request fails before any database work.
    String group = request.getParameter("group");
    if (group == null)
      throw new ServletException("Group parameter is missing");

    Database db = WebRequest.getDatabase(response);
    if (db == null)
      return;
    // One transaction covers the group lookup, the permission check and the member lookup that
    // locate the file.
    Transaction tr = new Transaction(db);
    File resource;
    String resourcePath;
    try {
      tr.begin();
      Permissions perm = CustomFactory.getPermissions();
      Group gp = GroupRule.getGroup(db, group);
      // When the view check fails, the transaction is aborted and nothing more is written here;
      // the response was handed to the check.
      if (!PermissionManager.check(request, response, db, perm, new ViewGroupCheck(gp))) {
        tr.abort();
        return;
      }
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
      // The report lives in the member's temporary folder for this group under a fixed file name.
      resource = new File(MemberTempFiles.getTempFolder(mem, gp), "/validation_output.xml");
      // This path is relative to the document root and is used only for the trailing-separator
      // check and for log messages.
      resourcePath = Files.path(new File(Settings.getDocumentPath()), resource);
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(request, response, ex, getServletConfig());
      return;
    } catch (FoundationException | DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // The database is closed on every path, including after the early return above, so nothing
      // below may use it.
      db.close();
      db = null;
    }

    // Get
    if (resource != null && resource.exists()) {
      // security
      if (resourcePath.endsWith("/") || resourcePath.endsWith("\\")) {
        // A path ending in a separator is answered as not found rather than served.
        notFound(request, response, resourcePath);
        LOGGER.debug("Illegal path ending: {}", resourcePath);
        return;
      }
      boolean csvFormat = "csv".equals(request.getParameter("format"));
      String csvString = null;
      String contentType = csvFormat? "text/csv; charset=utf-8" : "text/xml";
      ResourceInfo info = new ResourceInfo();
      info.setMimeType(contentType);
      if (csvFormat) {
        // The whole CSV text is built in memory before any header is sent, so its exact length is
        // known up front.
        csvString = this.buildCSVReport(resource);
        // Length in bytes of the UTF-8 encoded output
        info.setContentLength(csvString.getBytes(StandardCharsets.UTF_8).length);
        info.setLastModified(resource.lastModified());
        info.setName("validation_output.csv");
      } else {
        // XML is sent unchanged, so the file size is the content length.
        info.setContentLength(resource.length());
        info.setLastModified(resource.lastModified());
        info.setName(resource.getName());
      }

      response.setHeader("Cache-Control", "no-cache");

      // Check if headers are valid
      if (!HttpHeaderUtils.checkIfHeaders(request, response, info)) {
        // When the conditional-request headers rule out a body, the method stops and leaves the
        // reply to that check.
        return;
      }

      // Range requests not supported
      if (request.getHeader("Range") != null) {
        // A range request still gets the full content; the header only says ranges are not
        // supported.
        response.setHeader("Accept-Ranges", "none");
      }

      long contentLength = info.getContentLength();
      // A zero length, such as an empty CSV string, means headers only and no body.
      boolean includeContent = contentLength != 0;

      // Get the output stream
      ServletOutputStream ostream = null;
      PrintWriter writer = null;
      if (includeContent) {
        try {
          // getOutputStream throws IllegalStateException once a writer has been taken, so the
          // writer is used as the fallback.
          ostream = response.getOutputStream();
        } catch (IllegalStateException e) {
          // Get the writer
          writer = response.getWriter();
        }
      }

      // set the mime type
      if (contentType != null) {
        response.setContentType(contentType);
      }

      // and content-length if known
      if (resource != null && contentLength >= 0){
        // The length is set whenever it is not negative, including zero.
        HttpHeaderUtils.setContentLength(response, contentLength);
      }

      // output content
      if (includeContent) {

        // Set the buffer size unless the response is wrapped
        if (!(response instanceof HttpServletResponseWrapper)) {
          try {
            // setBufferSize fails after content has been written; that case is only logged and
            // output goes on.
            response.setBufferSize(WRITE_BUFFER);
          } catch (IllegalStateException ex) {
            LOGGER.warn("Response already written to", ex);
          }
        }
        Resource resourceObj = new Resource(resource);
        if (ostream != null) {
          if (csvFormat) {
            // Uses the same UTF-8 bytes whose count was sent as the content length.
            ostream.write(csvString.getBytes(StandardCharsets.UTF_8));
          } else {
            copy(resourceObj, ostream);
          }
        } else {
          // use the response print writer

          if (csvFormat) {
            writer.write(csvString);
          } else {
            // The writer path decodes the file as UTF-8 before copying characters.
            copy(resourceObj, writer);
          }
        }
      }
    } else {
      notFound(request, response, resourcePath);
    }
  }

  private void notFound(HttpServletRequest request, HttpServletResponse response, String resourcePath)
      throws IOException {
    // With http-code=false, the 404 is reported inside an XML body instead of through sendError.
    // That body holds status error, http-code 404 and a message.
    boolean noHttpCode = "false".equals(request.getParameter("http-code"));
    if (noHttpCode) {
      XMLWriter xml = new XMLWriterImpl(response.getWriter());
      xml.openElement("root");
      xml.element("status", "error");
      xml.element("http-code", "404");
      xml.element("message", "Validation output was not found");
      xml.closeElement();
    } else {
      // The request URI is used as the error message.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
    }
    LOGGER.debug("Validation output not found: {}", resourcePath);
  }

  /**
   * Copy the content of the specified resource to the specified output stream.
   *
   * @throws IOException if an input/output error occurs
   */
  protected void copy(Resource resource, ServletOutputStream ostream) throws IOException {
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // Optimize if the content is cached
    byte[] buffer = resource.getContent();
    // Cached content is written in a single call and no stream is opened.
    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    InputStream resourceInputStream = resource.streamContent();
    InputStream istream = new BufferedInputStream(resourceInputStream, READ_BUFFER);

    // The helper returns its failure instead of throwing, so the input stream is closed before the
    // error is rethrown.
    IOException exception = copy(istream, ostream);

    istream.close();

    if (exception != null)
      throw exception;
  }

  /**
   * Copy the content of the specified resource to the specified writer.
   *
   * @throws IOException if an input/output error occurs
   */
  protected void copy(Resource resource, PrintWriter writer) throws IOException {
    if (resource == null)
      throw new IllegalArgumentException("Cannot copy content of null resource");

    // Read as UTF-8
    InputStream resourceInputStream = resource.streamContent();
    // The resource is read as UTF-8 and then copied character by character to the writer.
    Reader reader = new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8);

    IOException exception = copy(reader, writer);

    reader.close();

    if (exception != null)
      throw exception;
  }


  /**
   * Copy the contents of the specified input stream to the specified output stream.
   *
   * @return the exception that occurred, or <code>null</code>
   */
  protected IOException copy(InputStream istream, ServletOutputStream ostream) {
    IOException exception = null;
    byte[] buffer = new byte[READ_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        // Each pass reads up to 2048 bytes; read returns -1 at end of stream, which ends the loop.
        len = istream.read(buffer);
        if (len == -1) break;
        ostream.write(buffer, 0, len);
      }
    } catch (IOException e) {
      // The failure is kept and returned, so the caller can close its stream first.
      exception = e;
      len = -1;
    }
    return exception;
  }

  /**
   * Copy the contents of the specified reader to the specified writer.
   *
   * @return the exception that occurred, or <code>null</code>
   */
  private IOException copy(Reader reader, PrintWriter writer) {
    IOException exception = null;
    char[] buffer = new char[READ_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        // Each pass reads up to 2048 characters; -1 marks the end of input.
        len = reader.read(buffer);
        if (len == -1) break;
        writer.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }
    return exception;
  }

  /**
   * Parse the validation report and build a CSV report.
   *
   * @param report The validation report file
   *
   * @return the CSV report or <code>null</code> if the file does not exist
   */
  private String buildCSVReport(File report) {
    // Returns null for a missing path or a directory.
    if (report == null || !report.exists() || !report.isFile())
      return null;

    CSVReportBuilder builder = new CSVReportBuilder();

    FileInputStream in = null;
    try {
      in = new FileInputStream(report);
      // Parse errors are logged, not thrown. Rows printed before a failure are still returned by
      // getCSVReport.
      XMLHelpers.parse(in, builder);
    } catch (FileNotFoundException ex) {
      GetValidationReport.LOGGER.error("CSV report file not found", ex);
    } catch (FoundationException ex) {
      GetValidationReport.LOGGER.error("Failed to build CSV report", ex);
    } finally {
      if (in != null) {
        IOUtils.closeQuietly(in);
      }
    }

    return builder.getCSVReport();
  }

  /**
   * A utility class to format the GetValidationReport bulk validation
   */
  private static class CSVReportBuilder extends DefaultHandler {

    /**
     * The SVRL namespace
     */
    private static final String SVRL_URI = "http://purl.oclc.org/dsdl/svrl";

    /**
     * Created when a validation-report element starts; it stays null if none is seen, and then the
     * report is the empty string.
     */
    private CSVPrinter printer;

    /**
     * Non-null only between the start and end of an SVRL text element, where it collects character
     * data.
     */
    private StringBuilder text = null;

    /**
     * These fields hold the current uri's attributes and are reset at its end. A report outside
     * any uri element gets empty values.
     */
    private String uriid = "";
    private String docid = "";
    private String path = "";
    private String location = "";
    /**
     * These fields hold the current SVRL entry and are cleared after its row is printed.
     */
    private String test = "";
    private String message = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {

      // Matched by local name in any namespace. A second validation-report element would replace
      // the printer and lose the earlier rows.
      if ("validation-report".equals(localName)) {
        CSVFormat format = CSVFormat.DEFAULT.withHeader("URI ID", "Doc ID", "Path", "Type",
            "Location", "Test", "Message");
        try {
          // The header row is written into a fresh StringBuilder.
          this.printer = new CSVPrinter(new StringBuilder(), format);
        } catch (IOException ex) {
          LOGGER.error("Failed to create CSV printer", ex);
          this.printer = null;
        }
      } else if ("uri".equals(localName)) { // URI
        // Missing attributes come back as null.
        this.uriid = attributes.getValue("id");
        this.docid = attributes.getValue("docid");
        this.path = attributes.getValue("path");
      } else if (SVRL_URI.equals(uri) &&
          ("successful-report".equals(localName) || "failed-assert".equals(localName))) {
        this.location = attributes.getValue("location");
        this.test = attributes.getValue("test");
      } else if (SVRL_URI.equals(uri) && "text".equals(localName)) {
        this.text = new StringBuilder();
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("uri".equals(localName)) { // URI
        this.uriid = "";
        this.docid = "";
        this.path = "";
      } else if (SVRL_URI.equals(uri) &&
          ("successful-report".equals(localName) || "failed-assert".equals(localName))) {
        try {
          // A successful-report row has type report and a failed-assert row has type fail. The
          // message is the last SVRL text seen inside that element.
          String type = "successful-report".equals(localName) ? "report" : "fail";
          if (this.printer != null) {
            this.printer.printRecord(uriid, docid, path, type, location, test, message);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to write CSV output, ex");
        }
        this.location = "";
        this.test = "";
        this.message = "";
      } else if (SVRL_URI.equals(uri) && "text".equals(localName) && this.text != null) {
        // Each run of whitespace becomes one space, so "Missing\n   title" becomes "Missing
        // title".
        this.message = text.toString().replaceAll("\\s+", " ");
        this.text = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Characters outside SVRL text elements are ignored.
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    public String getCSVReport() {
      if (this.printer == null) {
        return "";
      }
      // The printer's output is the StringBuilder created with it, so this yields the header
      // followed by every printed row.
      return this.printer.getOut().toString();
    }
  }

}
