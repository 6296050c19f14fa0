/*
 * Builds an XML page that compares the content of a new link with an optional old link. It runs a
 * Diff-X comparison and puts the result, or an error message, into an XTemplate together with both
 * links. Results are kept in a shared Ehcache cache that init creates and destroy removes, so
 * process depends on init having run. The cache key combines the new link id, its note replies
 * with their modified dates, the old link id and the timezone. The response carries an MD5-based
 * ETag, so a client sending a matching one gets a not-modified status without a body.
 */
package com.obvavik.content;

import com.obvavik.base.diffx.ObvaVikDiffTool;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Initializable;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.CompareXLinksCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.xmlwriter.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(database=true, parameters="new")
public final class FragmentComparator implements Generator, SingleCheck, Initializable {

  private final static Logger LOGGER = LoggerFactory.getLogger(FragmentComparator.class);

  /**
   * Matches any start tag that declares a namespace, as xmlns= or xmlns:prefix after a non-word
   * character. For example <p xmlns="x"> matches, while content with no xmlns attribute does not.
   */
  private final static Pattern NAMESPACE = Pattern.compile("<[^>]*\\Wxmlns[=:][^>]*>");

  /**
   * Shared by all requests this generator handles; it stays null until init runs.
   */
  private Cache cache;

  /**
   * Upper limit of events given to each Diff-X tool.
   */
  private int maxEvents;

  private static final int DEFAULT_MAX_EVENTS = 4000000;

  @Override
  public void init() {
    // Read from the diffXMaxEvents setting, with 4,000,000 passed as the default.
    this.maxEvents = GlobalSettings.get("diffXMaxEvents", DEFAULT_MAX_EVENTS);
    CacheManager manager = CacheManager.getInstance();
    // Registers the named cache with the singleton manager and keeps a reference for process;
    // destroy removes it by the same name.
    manager.addCache("FragmentComparisons");
    this.cache = manager.getCache("FragmentComparisons");
  }

  @Override
  public void destroy() {
    CacheManager manager = CacheManager.getInstance();
    manager.removeCache("FragmentComparisons");
  }

  @Override
  @ContentPermission(CompareXLinksCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    String oldid = req.getParameter(StandardParameters.old);
    String newid = req.getParameter(StandardParameters.new_);
    Long newId;
    XLink newxl, oldxl;
    // A missing or non-numeric "new" id, or a non-numeric "old" id, is refused outright.
    if (newid == null) return new ForbiddenCheck();
    try {
      newId = Long.parseLong(newid);
    } catch (NumberFormatException ee) {
      req.getLogger(this).error("Failed to load new XLink from id {}", newid);
      return new ForbiddenCheck();
    }
    newxl = DatabaseQuery.getXLinkById(req.getDatabase(), newId);
    try {
      // An absent or empty "old" id means there is no old link, and the permission check receives
      // null for it.
      oldxl = oldid == null || oldid.length() == 0? null : DatabaseQuery.getXLinkById(req.getDatabase(), Long.valueOf(Long.parseLong(oldid)));
    } catch (NumberFormatException ee) {
      req.getLogger(this).error("Failed to load old XLink from id {}", oldid);
      return new ForbiddenCheck();
    }
    return new CompareXLinksCheck(newxl, oldxl);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String oldid = req.getParameter(StandardParameters.old);
    String newid = req.getParameter(StandardParameters.new_);
    String xml;
    try {
      XLink oldxl = oldid == null || oldid.length() == 0? null : DatabaseQuery.getXLinkById(req.getDatabase(), Long.valueOf(Long.parseLong(oldid)));
      XLink newxl = DatabaseQuery.getXLinkById(req.getDatabase(), Long.parseLong(newid));

      // The key also covers note replies and their modified dates, so editing a note invalidates a
      // cached comparison, and ends with the timezone. For example, new 12 with note 30 and old 9
      // gives "12-note[30-<date>]|9|<timezone>".
      String cacheKey = buildCacheKey(req.getDatabase(), oldxl, newxl) + '|' + req.getParameter(StandardParameters.timezone);
      // On a miss the comparison is computed and stored under the key; on a hit the cached XML
      // string is reused as it is.
      Element cached = this.cache.get(cacheKey);
      if (cached == null) {
        xml = getXML(oldxl, newxl, req.getParameter(StandardParameters.timezone));
        this.cache.put(new Element(cacheKey, xml));
      } else {
        xml = (String)cached.getObjectValue();
      }
    } catch (DatabaseException ex) {
      req.getLogger(this).error("Database exception when loading the comparison XML", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Database exception when loading the comparison XML");
      return;
    } catch (IOException ex) {
      req.getLogger(this).error("I/O exception when loading the comparison XML", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "I/O exception when loading the comparison XML");
      return;
    } catch (DiffXException ex) {
      req.getLogger(this).error("DiffX exception when loading the comparison XML", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "DiffX exception when loading the comparison XML");
      return;
    }

    // The ETag is the MD5 of the XML wrapped in double quotes and is set on every response. When
    // it equals the request's ETag only the not-modified status is sent; otherwise the XML is
    // printed.
    String md5 = '"' + MD5.hash(xml) + '"';
    String etag = req.getETag();
    res.setETag(md5);
    if (md5.equals(etag)) {
      res.setStatus(GeneratorStatus.NOT_MODIFIED);
    } else {
      res.getPrinter().print(xml);
    }
  }

  /**
   * Builds the key from the new link id, then one note[id-modifiedDate] entry per
   * Documentation-Note reply, then the old id or "no-old". If the notes cannot be loaded, the
   * failure is logged and the key holds only the two ids.
   */
  private String buildCacheKey(Database db, XLink oldxl, XLink newxl) {
    StringBuilder key = new StringBuilder();
    key.append(newxl.getId().longValue());
    Collection<XLink> notes = null;
    try {
      notes = DatabaseQuery.getRepliesByContentRole(db, newxl, new String[] { "Documentation-Note" }, null);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load notes to build cache key", ex);
    }
    if (notes != null) {
      for (XLink note : notes) {
        key.append("-note[").append(note.getId().longValue()).append('-').append(note.getModifiedDate()).append(']');
      }
    }
    return key.append('|').append(oldxl == null? "no-old" : String.valueOf(oldxl.getId())).toString();
  }

  /**
   * Only the first content of each link is compared. With no old link, no diff or error node is
   * added, so the page holds just the link objects.
   */
  private String getXML(XLink oldxl, XLink newxl, String timezone) throws IOException, QueryFailedException, DiffXException {
    Content oldcontent = oldxl == null? null : oldxl.getContents().next();
    Content newcontent = newxl.getContents().next();
    StringWriter swx = new StringWriter();
    XTemplate template = new XTemplate(new PrintWriter(swx), null);
    template.setTimezoneOffset(timezone);
    // Branches are tried in order: a namespace in either content, a hidden old link, a hidden new
    // link, missing or differing types, an unsupported type, and finally a normal diff.
    if (oldcontent != null) {
      if ((oldcontent.getData() != null && NAMESPACE.matcher(oldcontent.getData()).find())
          || (newcontent.getData() != null && NAMESPACE.matcher(newcontent.getData()).find())) {
        addErrorNode(template, "Content containing an XML namespace can not be compared.", null);
      } else

      if ("Documentation-Hidden".equals(oldxl.getContentRole())) {
        // A hidden old link is compared as an empty fragment, so the whole new content stands
        // against nothing. Non-PSML new content is wrapped in media-fragment and compared with an
        // empty media-fragment instead.
        String olddata = "<fragment />";
        String newdata = newcontent.getData();
        if (newcontent.getType() != null && !"application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
          // Content whose type ends in xml is inserted as it is; any other type has its text
          // escaped before wrapping.
          newdata = "<media-fragment mediatype='"+ XML.escapeAttr(newcontent.getType()) +"'>"+ (newcontent.getType().endsWith("xml") ? newdata : XML.escape(newdata)) + "</media-fragment>";
          olddata = "<media-fragment />";
        }
        try {
          if (newdata != null && olddata != null) {
            addDiffNode(template, newdata, olddata);
          } else {
            LOGGER.error("Content null for xlinkid: {} or xlinkid: {}", oldxl.getId(), newxl.getId());
            addErrorNode(template, "Failed to compare contents as one is null", null);
          }
        } catch (IOException ioe) {
          addErrorNode(template, "Failed to compare contents: "+ ioe.getMessage(), ioe);
        }
      } else

      if ("Documentation-Hidden".equals(newxl.getContentRole())) {
        // The mirror case: a hidden new link becomes an empty fragment, and old content that is
        // not PSML is wrapped the same way.
        String newdata = "<fragment />";
        String olddata = oldcontent.getData();
        if (oldcontent.getType() != null && !"application/vnd.obvavik.psml+xml".equals(oldcontent.getType())) {
          olddata = "<media-fragment mediatype='"+ XML.escapeAttr(oldcontent.getType()) +"'>"+ (oldcontent.getType().endsWith("xml") ? olddata : XML.escape(olddata)) + "</media-fragment>";
          newdata = "<media-fragment />";
        }
        try {
          if (newdata != null && olddata != null) {
            addDiffNode(template, newdata, olddata);
          } else {
            LOGGER.error("Content null for xlinkid: {} or xlinkid: {}", oldxl.getId(), newxl.getId());
            addErrorNode(template, "Failed to compare contents as one is null", null);
          }
        } catch (IOException ioe) {
          addErrorNode(template, "Failed to compare contents: "+ ioe.getMessage(), ioe);
        }
      } else


      if (newcontent.getType() == null || oldcontent.getType() == null
          || !newcontent.getType().equals(oldcontent.getType())) {
        // Reached when either type is null or the two types differ, for example text/plain against
        // application/xml.
        addErrorNode(template, "Could not compare two XLinks with different Content Types (" + oldcontent.getType()+" and "+ newcontent.getType() +")", null);
      } else if (newcontent.getType()==null || (!newcontent.getType().endsWith("xml") && !newcontent.getType().startsWith("text/"))) {
        // Matching types that neither end in xml nor start with text/, such as image/png, are not
        // compared.
        addErrorNode(template, "Unsupported Content Type", null);
      } else {
        // PSML content is diffed directly. Any other xml or text type is wrapped in media-fragment
        // on both sides, with non-XML text escaped.
        String newdata = newcontent.getData();
        String olddata = oldcontent.getData();
        if (!"application/vnd.obvavik.psml+xml".equals(newcontent.getType())) {
          newdata = "<media-fragment mediatype='"+ XML.escapeAttr(newcontent.getType()) +"'>"+ (newcontent.getType().endsWith("xml") ? newdata : XML.escape(newdata)) + "</media-fragment>";
          olddata = "<media-fragment mediatype='"+ XML.escapeAttr(oldcontent.getType()) +"'>"+ (oldcontent.getType().endsWith("xml") ? olddata : XML.escape(olddata)) + "</media-fragment>";
        }
        try {
          if (newdata != null && olddata != null) {
            addDiffNode(template, newdata, olddata);
          } else {
            LOGGER.error("Content null for xlinkid: {} or xlinkid: {}", oldxl.getId(), newxl.getId());
            addErrorNode(template, "Failed to compare contents as one is null", null);
          }
        } catch (IOException ioe) {
          addErrorNode(template, "Failed to compare contents: "+ ioe.getMessage(), ioe);
        }
      }
    }
    // Both links are added whichever branch ran; the new link gets a wider set of related paths
    // than the old one, which may be null.
    template.addObject("new", newxl, "Member | Replies/Contents | Contents");
    template.addObject("old", oldxl, "Contents");
    template.resolve();
    String xml = swx.toString();
    // Every XML declaration in the rendered text is removed, including any that came in through
    // the diff output.
    return xml.replaceAll("<\\?xml .*?>", "");
  }

  /**
   * Diffs the new data against the old with whitespace preserved and the event cap from maxEvents.
   * The output is attached as a diff element that declares the dfx, ins and del namespace
   * prefixes. A DiffXException propagates to process, which reports a server error.
   */
  private void addDiffNode(XTemplate template, String newdata, String olddata) throws DiffXException, IOException {
    StringWriter diffout = new StringWriter();
    ObvaVikDiffTool tool = new ObvaVikDiffTool(this.maxEvents);
    tool.setWhiteSpaceProcessing(WhiteSpaceProcessing.PRESERVE);
    tool.diff(new StringReader(newdata), new StringReader(olddata), diffout);
    XTemplateNode diffnode = new XTemplateNode();
    diffnode.setName("diff");
    diffnode.setAttribute("xmlns:dfx",  "http://www.topologi.com/2005/Diff-X");
    diffnode.setAttribute("xmlns:ins",  "http://www.topologi.com/2005/Diff-X/Insert");
    diffnode.setAttribute("xmlns:del",  "http://www.topologi.com/2005/Diff-X/Delete");
    diffnode.setMakeSafe(false);
    diffnode.setObject(diffout.toString());
    template.addObject("diff", diffnode);
  }

  /**
   * The message, or a fallback text when it is null, is XML-escaped into a message element. When
   * an exception is given, its escaped stack trace follows in a stacktrace element.
   */
  private void addErrorNode(XTemplate template, String message, Exception ex) {
    StringWriter errorxml = new StringWriter();
    errorxml.write("<message>"+ XML.escape(message != null? message : "Unknown error, view source for more details.") +"</message>");
    if (ex != null) {
      StringWriter trace = new StringWriter();
      ex.printStackTrace(new PrintWriter(trace));
      errorxml.write("<stacktrace>");
      errorxml.write(XML.escape(trace.toString()));
      errorxml.write("</stacktrace>");
    }
    XTemplateNode errornode = new XTemplateNode();
    errornode.setName("error");
    errornode.setMakeSafe(false);
    errornode.setObject(errorxml.toString());
    template.addObject("error", errornode);
  }
}
