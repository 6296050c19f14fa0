/*
 * Handles a multipart POST in which each part is an XML document describing one XLink, and inserts
 * those XLinks in one database transaction. Each part is checked against an XSD schema. The code
 * then finds or creates the URIs its locators name, or the URI that holds the XLink it replies to,
 * and fills, inserts, links and change-processes a new XLink. Per-part failures are collected
 * instead of stopping the loop. The batch is committed and search-indexed only when no part
 * failed; otherwise the errors are shown and the transaction is aborted. `init` must run before
 * `doPost` because it sets the schema path that validation uses.
 */
package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FileUpload;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.BatchIndexJob;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED,
            ant=PublicAPI.Support.DEPRECATED)
@Deprecated
public final class InsertXLinkBatch extends HttpServlet {

  private static final long serialVersionUID = 4048791264885224243L;

  private final static Logger LOGGER = LoggerFactory.getLogger(InsertXLinkBatch.class);

  static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  static final String W3C_XML_SCHEMA        = "http://www.w3.org/2001/XMLSchema";

  static final String JAXP_SCHEMA_SOURCE    = "http://java.sun.com/xml/jaxp/properties/schemaSource";

  /**
   * Absolute filesystem path of the XSD that every uploaded part is validated against; it stays
   * null until `init` runs.
   */
  private String schemaLocation = null;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // `getRealPath("/")` gives the web application root on disk, and the schema path is resolved
    // relative to it.
    this.schemaLocation = new File(config.getServletContext().getRealPath("/"),
                          "WEB-INF/template/default/InsertXLinkBatch/Schema/InsertXLinkBatch.xsd").getPath();
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    // Without a database the method returns at once, writing nothing to the response.
    if (db == null) return;
    FileUpload upload = null;
    // A single transaction spans every part of the batch, so the parts are committed or aborted
    // together at the end.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // A non-multipart request throws here, and the outer catch turns that into an internal
      // server error response.
      if (!(req.getHeader("Content-Type")).startsWith("multipart/form-data"))
        throw new Exception("Not multipart/form-data");

      Permissions perm = CustomFactory.getPermissions();
      // When the admin check fails, the transaction is aborted and this method writes nothing
      // more.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // The authenticated member is passed to `getURI` as the author of any URI history entry it
      // records.
      Member author = DatabaseQuery.getMemberById(db, perm.getMemberId());

      DocumentBuilderFactory factory =  DocumentBuilderFactory.newInstance();
      factory.setValidating(true);
      // These are parser-specific property names; JAXP's `setAttribute` throws
      // `IllegalArgumentException` if the parser does not recognise them, and the outer catch
      // would turn that into a 500.
      factory.setAttribute("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", this.schemaLocation);
      factory.setAttribute("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
      // Do not resolve external entities from the uploaded documents
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);

      DocumentBuilder builder = factory.newDocumentBuilder();

      // The handler throws on warnings as well as errors, so any schema problem makes `parse` fail
      // for that part; the per-part catch then records it.
      builder.setErrorHandler(
          new ErrorHandler() {
              public void warning(SAXParseException e) throws SAXException {
                throw e;
              }

              public void fatalError(SAXParseException e) throws SAXException {
                throw e;
              }

              public void error(SAXParseException e) throws SAXException {
                throw e;
              }
          }
      );

      // `getHeaders` returns the headers of the next part, or null once the request body holds no
      // more parts, which ends the loop below.
      upload = new FileUpload(req.getInputStream());
      List<XLink> xlink_created = new ArrayList<XLink>();
      List<URI> uris_to_index = new ArrayList<URI>();
      List<com.obvavik.base.web.Error> errors = new ArrayList<com.obvavik.base.web.Error>();
      Map<String,String> headers = null;
      while ((headers = upload.getHeaders()) != null) {
        try {
          String charset = FileUpload.getCharset(headers);
          // Text after the last '>' is cut off before parsing. For example,
          // "<xlink>…</xlink>\r\n--" becomes "<xlink>…</xlink>". A string with no '>' at all is
          // left as is, and the parse then fails.
          String xml_contents = upload.readData(charset).trim();
          if (!xml_contents.endsWith(">") && xml_contents.indexOf('>') != -1) {
            xml_contents = xml_contents.substring(0, xml_contents.lastIndexOf('>') + 1);
          }

          // The same builder, and so the same schema and error handler, is reused for every part.
          Node xlinkContent = builder.parse(new InputSource(new StringReader(xml_contents)));

          Long replyToId = null;
          URI uri = null;

          ArrayList<URI> uris = new ArrayList<URI>();
          int i = 1;
          boolean uri_error = false;
          // Walks `locatorforxlink` elements by XPath position, which starts at 1, until a
          // position has no node. The `uris` list therefore keeps the locators' document order.
          Node lfx = XMLHelpers.singleNodeXPath(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink[1]");
          while (lfx != null) {
            URI auri = null;
            // An explicit URI id is tried first. If it is absent or names no stored URI, the URI
            // details are used to find or create one through `getURI`.
            String uriid = retrieveXPathValue(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink["+i+"]/locator/uris/uri[1]/id");
            if (uriid != null) {
              // A non-numeric id makes `new Long` throw `NumberFormatException`, which the
              // per-part catch records as an error.
              auri = DatabaseQuery.getURIById(db, new Long(uriid));
            }

            if (auri == null) {
              auri = getURI(XMLHelpers.singleNodeXPath(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink["+i+"]/locator/uris/uri[1]"),
                                                       author, db, tr);
            }

            if (auri == null) {
              uri_error = true;
              errors.add(new com.obvavik.base.web.Error("Invalid URI details.", xml_contents));
              // The first unresolvable locator stops the walk, and the whole part is skipped by
              // the check after the loop.
              break;
            }

            uris.add(auri);
            lfx = XMLHelpers.singleNodeXPath(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink["+(++i)+"]");
          }

          if (uri_error) continue;

          // A document without locators must be a reply. Its URI is the one that contains the
          // XLink named in `replytos`.
          if (uris.isEmpty()) {
            String rti = retrieveXPathValue(xlinkContent, "/xlink/replytos/xlink/id");
            if (rti == null) {
              errors.add(new com.obvavik.base.web.Error("No Reply To Id specified.", xml_contents));
              continue;
            }
            replyToId = new Long(rti);
            uri = URIRule.getContainingURI(db, null, replyToId, null);
            if (uri == null) {
              errors.add(new com.obvavik.base.web.Error("Invalid Reply To XLink id.", xml_contents));
              continue;
            }
          } else {
            // With locators present, the first locator's URI is the one used for change processing
            // and indexing.
            uri = uris.get(0);
          }

          XLink xl = XLink.create(db);

          // The XLink is filled before `insert`. An error message skips the part, and the new
          // XLink is neither inserted nor linked.
          String err = fillXLink(xl, xml_contents, xlinkContent, db, perm);
          if (err != null) {
            errors.add(new com.obvavik.base.web.Error(err, xml_contents));
            continue;
          }

          // The object returned by `insert` replaces `xl`, so all later calls use the inserted
          // instance.
          xl = xl.insert(db);

          if (replyToId != null) {
            XLinkRule.addXLink(db, xl, null, null, replyToId);
          } else {
            // Add Locator and Links
            for (int j = 0; j < uris.size(); j++) {
              URI auri = uris.get(j);
              // `j+1` turns the zero-based list index into the one-based XPath position of the
              // same locator, which is valid because the walk above did not break.
              String loc = retrieveXPathValue(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink["+(j+1)+"]/locator/fragment");
              addXLinkToLocator(db, tr, xl, auri, loc, XMLHelpers.singleNodeXPath(xlinkContent, "/xlink/locatorsforxlink/locatorforxlink["+(j+1)+"]"));
            }
          }
          // The request parameters `broadcast` and `broadcastAll` only give defaults;
          // `validateXLink` lets elements in the document override them.
          err = validateXLink(xl, CustomFactory.getXLinkChanges(uri, req), xlinkContent, db, tr,
                                  "Yes".equals(req.getParameter("broadcast")),
                                  "Yes".equals(req.getParameter("broadcastAll")));
          if (err != null) {
            errors.add(new com.obvavik.base.web.Error(err, xml_contents));
            continue;
          }

          // Add to index
          xlink_created.add(xl);
          // Only XLinks whose content role starts with "Documentation" cause their URI to be
          // re-indexed. Each URI is added once, and its last-modified date is refreshed.
          if (uri != null && xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation") && !uris_to_index.contains(uri)) {
            uri.setLastModified(new Date());
            uris_to_index.add(uri);
          }

        } catch (Exception e) {
          // Any exception from one part becomes an error entry, and the loop goes on with the next
          // part.
          errors.add(new com.obvavik.base.web.Error(e));
        }
      }

      // Success requires that every part succeeded; one failed part sends the whole batch to the
      // error branch.
      if (errors.isEmpty()) {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Success");
        tmpl.addObject("status", "success");
        tmpl.addObject("message",  "Insert XLink Batch successful.");
        tmpl.addObject("xlinks", xlink_created.iterator());

        // The success page is rendered before the commit. `commitAndStart` then opens a new
        // transaction, in which the indexing below runs.
        tmpl.resolve();
        tr.commitAndStart();

        // The job label carries the count; three created XLinks give "Adding multiple XLinks (3)".
        BatchIndexJob batch = new BatchIndexJob("Adding multiple XLinks (" + xlink_created.size() + ")");

        for (XLink created : xlink_created) {
          // Each XLink is indexed together with the groups it belongs to.
          batch.index(db, created, XLinkRule.getGroups(created).iterator());
        }
        for (URI uri : uris_to_index) {
          batch.index(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()).iterator());
        }
        batch.complete(db);

      } else {
        // The collected errors are shown to the client, and then the transaction is aborted.
        WebUtilities.displayErrors(errors, res, getServletConfig(), req);
        tr.abort();
      }

      // When errors were collected the batch was aborted above, so nothing is left to commit.
      tr.commit();
    } catch (Exception ex) {
      // Abort first, then drain the rest of the upload, so that a failure during flushing is only
      // logged and the 500 response is still sent.
      tr.abort();
      LOGGER.error("Error while processing XLink batch", ex);
      try {
        if (upload != null) upload.flushAll();
      } catch (Exception e) {
        LOGGER.error("Unable to flush upload data", e);
      }
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                     "Unknown error: " + ex.getMessage());
    }
  }

  // URI Methods

  private URI getURI(Node uriNode, Member author, Database db, Transaction tr) throws Exception {
    // All paths here are relative to the given `uri` element, and empty elements come back as
    // null.
    String scheme = retrieveXPathValue(uriNode, "scheme");
    String host = retrieveXPathValue(uriNode, "host/name");
    if (host != null) {
      host = HostRule.resolveAlias(db, host);
    }
    String port = retrieveXPathValue(uriNode, "port");
    // A non-numeric port throws outside the try below, so the exception reaches the per-part catch
    // in `doPost` rather than returning null.
    Integer portInt = port == null ? null : new Integer(port);
    String path = retrieveXPathValue(uriNode, "path");
    String datetime = retrieveXPathValue(uriNode, "datetime");
    String usertitle = retrieveXPathValue(uriNode, "usertitle");
    URI uri = null;
    boolean metadataChanged = false;

    try {
      // Looks up an existing URI by scheme, host, port and path. If none exists, one is created
      // with the user title, and creation counts as a metadata change.
      uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, portInt, path);
      if (uri == null) {
        uri = URIRule.createURIForSchemeHostPortPathUserTitle(db, tr, scheme, host, portInt, path, usertitle, true);
        metadataChanged = true;
      }
      if (uri == null) return null;

      // `datetime` becomes the document ID only when `URIRule` accepts it as valid; otherwise it
      // is ignored.
      if (datetime != null && !datetime.isEmpty() && URIRule.isValidDocumentID(datetime)) {
        uri.setDocID(datetime);
        metadataChanged = true;
      }
    } catch (Exception e) {
      LOGGER.error("Unable to find or create URI", e);
      // Lookup or creation failures are logged and give null, which `doPost` reports as "Invalid
      // URI details."
      return null;
    }

    // Behavior is always overwritten, null included, and this does not count as a metadata change.
    uri.setBehavior(retrieveXPathValue(uriNode, "behavior"));

    String desc = retrieveXPathValue(uriNode, "description");
    // Because `&&` binds tighter than `||`, this reads as (description given and different) or
    // (description absent but one is stored). For example, stored "A" with no element present
    // clears the description and flags a change.
    if (desc != null && !desc.equals(uri.getDescription()) || desc == null && uri.getDescription() != null) {
      uri.setDescription(desc);
      metadataChanged = true;
    }

    if (metadataChanged) {
      // At most one history entry is recorded per call, however many fields changed.
      URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), db);
    }

    return uri;
  }

  // XLink Methods

  private String validateXLink(XLink xl, XLinkChanges xl_change, Node xlinkContent, Database db, Transaction tr,
                               boolean gen_broadcast, boolean gen_broadcast_all)
      throws Exception {
    // Document elements override the request defaults. "true" forces that level; any other present
    // value turns that level's default off. For example, with `broadcastall` absent and
    // `gen_broadcast_all` true the level is ANNOUNCE, while `broadcastall` set to "false" falls
    // through to the broadcast check.
    String broadcast = retrieveXPathValue(xlinkContent, "/xlink/broadcast");
    String broadcast_all = retrieveXPathValue(xlinkContent, "/xlink/broadcastall");
    // A non-empty status makes the change "status-added"; otherwise it is "added".
    String change_type = xl.getStatus() != null && !"".equals(xl.getStatus()) ? "status-added" : "added";
    if ((broadcast_all == null && gen_broadcast_all) || "true".equals(broadcast_all)) {
      xl_change.addXLinkChange(xl, change_type, Notify.ANNOUNCE);
    } else if  ((broadcast == null && gen_broadcast) || "true".equals(broadcast)) {
      xl_change.addXLinkChange(xl, change_type, Notify.NORMAL);
    } else {
      xl_change.addXLinkChange(xl, change_type, Notify.SILENT);
    }
    try {
      xl_change.process(db);
      // Null means success; any other outcome returns a message that `doPost` records as that
      // part's error.
      if (xl_change.getStatus() == XLinkChanges.ChangeStatus.SUCCESS) return null;

      LOGGER.warn("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
      xl_change.rollback(db);
      tr.commit();
      // `defaultValue` supplies "An error occured" when the status carries no message.
      return RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured");

    } catch (Exception ex) {
      LOGGER.error("Unable to process xlink", ex);
      // A mail failure is rethrown as a new `MessagingException` carrying only the message, so it
      // reaches the per-part catch in `doPost` rather than being returned as text.
      if (ex instanceof MessagingException) throw new MessagingException(ex.getMessage());
      xl_change.rollback(db);
      tr.commit();
      return RuleUtils.defaultValue(ex.getMessage(), "An error occured");
    }
  }

  public void addXLinkToLocator(Database db, Transaction tr, XLink xl, URI uri, String loc_frag, Node locatorContent)
      throws Exception {
    // Behavior is read from the nested `locator` element, while role, title and label come
    // straight from the `locatorforxlink` element.
    String behavior = retrieveXPathValue(locatorContent, "locator/behavior");
    String role = retrieveXPathValue(locatorContent, "role");
    String title = retrieveXPathValue(locatorContent, "title");
    String label = retrieveXPathValue(locatorContent, "label");

    LocatorRule.addXLinkToLocator(db, xl, uri, loc_frag, behavior, role, title, label);
  }

  /**
   * Copies the document's fields onto the XLink and returns null on success, or on the first
   * problem a message that stops filling. The XLink may then be partly filled, and `doPost`
   * discards it.
   */
  public String fillXLink(XLink xl, String xlinkContentStr, Node xlinkContent, Database db, Permissions perm)
      throws Exception {
    String contentStr = "";
    // Content is optional. A `text/plain` type takes the element's text value. Any other type
    // takes the raw text between the first "<data>" and the next "</data>" in the source string,
    // so markup is kept verbatim. For example, "<data><b>x</b></data>" gives "<b>x</b>".
    if (XMLHelpers.singleNodeXPath(xlinkContent, "/xlink/contents/content") != null) {
      Content content = Content.create(db);
      String type     = retrieveXPathValue(xlinkContent, "/xlink/contents/content/type");
      content.setType(type);
      if (type.startsWith("text/plain"))
        contentStr = retrieveXPathValue(xlinkContent, "/xlink/contents/content/data");
      else {
        contentStr = xlinkContentStr.substring(xlinkContentStr.indexOf("<data>") + "<data>".length());
        contentStr = contentStr.substring(0, contentStr.indexOf("</data>"));
      }

      content.setData(contentStr);
      xl.addContents(content);
    }

    String title    = retrieveXPathValue(xlinkContent, "/xlink/contenttitle");
    if (title == null) {
      // Without an explicit title, one is derived from the content string, which is "" when there
      // is no content element.
      title = ContentRule.getTitleFromContent(contentStr);
    }
    String date     = retrieveXPathValue(xlinkContent, "/xlink/date");
    String duedate  = retrieveXPathValue(xlinkContent, "/xlink/duedate");

    // `Boolean.valueOf` gives false for null or for anything other than a case-insensitive "true".
    xl.setAccepted(Boolean.valueOf(retrieveXPathValue(xlinkContent, "/xlink/accepted")));
    xl.setAuthorEmail(retrieveXPathValue(xlinkContent, "/xlink/authoremail"));
    xl.setAuthorName(retrieveXPathValue(xlinkContent, "/xlink/authorname"));
    xl.setAuthorOnly(Boolean.valueOf(retrieveXPathValue(xlinkContent, "/xlink/authoronly")));
    xl.setContentRole(retrieveXPathValue(xlinkContent, "/xlink/contentrole"));
    xl.setContentTitle(title);

    try {
      // A missing date defaults to now, while a missing due date stays null.
      xl.setDate(date != null ? ISO8601.parseAuto(date) : new Date());
    } catch (ParseException e) {
      return "Invalid date: " + date;
    }

    try {
      xl.setDueDate(duedate != null ? ISO8601.parseAuto(duedate) : null);
    } catch (ParseException e) {
      return "Invalid due date: " + duedate;
    }

    xl.setExternalUserId(retrieveXPathValue(xlinkContent, "/xlink/externaluserid"));
    xl.setModeratorOnly(Boolean.valueOf(retrieveXPathValue(xlinkContent, "/xlink/moderatoronly")));
    xl.setPriority(retrieveXPathValue(xlinkContent, "/xlink/priority"));
    xl.setProperties(retrieveXPathValue(xlinkContent, "/xlink/properties"));
    xl.setStatus(retrieveXPathValue(xlinkContent, "/xlink/status"));

    date = retrieveXPathValue(xlinkContent, "/xlink/modifieddate");
    try {
      xl.setModifiedDate(date == null ? null : ISO8601.parseAuto(date));
    } catch (ParseException e) {
      return "Invalid modified date: " + date;
    }
    // Referenced member ids must exist. A non-numeric id throws `NumberFormatException`, which
    // reaches the per-part catch in `doPost`.
    String id = retrieveXPathValue(xlinkContent, "/xlink/modifiedby/id");
    if (id != null) {
      Member mem = DatabaseQuery.getMemberById(db, new Long(id));
      if (mem == null) return "Invalid member id " + id + " for the Modified By member";
      xl.setModifiedBy(mem);
    }
    date = retrieveXPathValue(xlinkContent, "/xlink/statuschangeddate");
    try {
      xl.setStatusChangedDate(date == null ? null : ISO8601.parseAuto(date));
    } catch (ParseException e) {
      return "Invalid status changed date: " + date;
    }
    id = retrieveXPathValue(xlinkContent, "/xlink/statuschangedby/id");
    if (id != null) {
      Member mem = DatabaseQuery.getMemberById(db, new Long(id));
      if (mem == null) return "Invalid member id " + id + " for the Status Changed By member";
      xl.setStatusChangedBy(mem);
    }
    date = retrieveXPathValue(xlinkContent, "/xlink/assigneddate");
    try {
      xl.setAssignedDate(date == null ? null : ISO8601.parseAuto(date));
    } catch (ParseException e) {
      return "Invalid assigned date: " + date;
    }
    id = retrieveXPathValue(xlinkContent, "/xlink/assignedto/id");
    if (id != null) {
      Member mem = DatabaseQuery.getMemberById(db, new Long(id));
      if (mem == null) return "Invalid member id " + id + " for the Assigned To member";
      xl.setAssignedTo(mem);
    }

    // Set Member
    String memid = retrieveXPathValue(xlinkContent, "/xlink/member/id");
    String memusername = retrieveXPathValue(xlinkContent, "/xlink/member/username");
    if (memid != null) {
      Member mem = DatabaseQuery.getMemberById(db, new Long(memid));
      if (mem == null) return "Invalid member id " + memid;
      xl.setMember(mem);
    } else if (memusername != null) {
      Member mem = DatabaseQuery.getMemberByUsername(db, memusername);
      if (mem == null) return "Invalid member username " + memusername;
      xl.setMember(mem);
    } else {
      Long memberid = perm.getMemberId();
      if (memberid == null) return "Invalid null member ID";
      Member mem = DatabaseQuery.getMemberById(db, memberid);
      if (mem == null) return "Invalid member ID " + memberid;
      xl.setMember(mem);
    }

    // Add groups
    NodeList groups = XMLHelpers.nodeListXPath(xlinkContent, "/xlink/groupsforxlink/groupforxlink");
    Collection<Group> grps = new Vector<Group>();
    for (int i = 0; groups != null && i < groups.getLength(); i++) {
      Node groupNode = groups.item(i);
      String gpid = retrieveXPathValue(groupNode, "group/id");
      Group gp = null;
      if (gpid != null)
        gp = DatabaseQuery.getGroupById(db, new Long(gpid));
      else
        gp = DatabaseQuery.getGroupByName(db, retrieveXPathValue(groupNode, "group/name"));

      if (gp == null) return "Invalid group definition.";

      grps.add(gp);
    }
    if (grps.isEmpty()) return "No groups were specified.";
    XLinkRule.addGroups(db, xl, grps);
    return null;
  }

  /**
   * Every null check in this class relies on this mapping, so an empty element is handled exactly
   * like an absent one.
   */
  private static String retrieveXPathValue(Node xlinkContent, String xpath) {
    // Empty results are treated as missing values
    String result = XMLHelpers.evalXPath(xlinkContent, xpath);
    return "".equals(result)? null : result;
  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Processes insert xlinks in batch.";
  }

}
