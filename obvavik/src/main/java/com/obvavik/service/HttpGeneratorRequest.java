/*
 * Builds, for each HTTP request, the view a generator reads. make matches the request path against
 * the service's URI pattern. Group, uri and member variables are looked up in the database, and
 * name variables lose a leading tilde. The first Group, URI and Member among the resolved
 * variables become the request's group, URI and member. Service parameters are then expanded as
 * tokens from request parameters and string path variables, and request parameters whose names
 * start with a tunnel prefix are copied in. The authenticated member and the request body load
 * lazily on first use, and the output type comes from the path extension, then the Accept header.
 */
package com.obvavik.service;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.Parameter;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.util.Cookies;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.obvavik.furi.URIPattern;
import org.obvavik.furi.URIResolveResult;
import org.obvavik.furi.VariableBinder;
import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpGeneratorRequest implementation.
 */
public final class HttpGeneratorRequest implements GeneratorRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpGeneratorRequest.class);

  /**
   * Filled only by make: first the configured service parameters after token expansion, then
   * tunneled request parameters, which overwrite a configured value of the same name.
   */
  private final Map<String, String> parameters = new HashMap<>();

  private String etag = null;

  private Database db = null;

  private Transaction tr = null;

  private Group group = null;

  private Member member = null;

  private Member authenticatedMember = null;

  private URI uri = null;

  private String hostname = null;

  private String content = null;

  private byte[] data = null;

  /**
   * Set after the first body read, whether it succeeded or not; getContent and getData both check
   * it, so the body is read from the servlet request at most once.
   */
  private boolean contentRetrieved = false;

  private Cookie[] cookies = null;

  private HttpServletRequest request = null;
  
  /**
   * The full path-matching result, kept so callers can reach variables other than the group, URI
   * and member picked out in make.
   */
  private URIResolveResult result = null;

  @Override
  public String getETag() {
    return this.etag;
  }

  @Override
  public Database getDatabase() {
    return this.db;
  }

  @Override
  public Transaction getTransaction() {
    return this.tr;
  }

  @Override
  public Group getGroup() {
    return this.group;
  }

  @Override
  public String getHostName() {
    return this.hostname;
  }

  @Override
  public Member getMember() {
    return this.member;
  }

  @Override
  public Member getAuthenticatedMember() {
    // Loaded lazily from the member ID that SecurityUtils reads off the request; if no ID is found
    // or the query fails, the field stays null and the lookup is tried again on the next call.
    if (this.authenticatedMember == null) {
      Long memid = SecurityUtils.getAuthenticatedMemberId(this.request);
      if (memid != null) {
        try {
          this.authenticatedMember = DatabaseQuery.getMemberById(this.db, memid);
        } catch (QueryFailedException ex) {
          LOGGER.error("Unable to get member with ID:{}", memid, ex);
        }
      }
    }
    return this.authenticatedMember;
  }

  @Override
  public URI getURI() {
    return this.uri;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return this.request;
  }

  @Override
  public String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public long getParameter(String name, long def) {
    String v = this.parameters.get(name);
    // Missing and empty values both yield the default, and so does text that is not a valid long,
    // such as "12a".
    if (v == null || "".equals(v)) return def;
    try {
      return Long.parseLong(this.parameters.get(name));
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  public String getParameter(String name, String def) {
    String v = this.parameters.get(name);
    return v == null || "".equals(v)? def : v;
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String v = this.parameters.get(name);
    if (v == null || "".equals(v)) return def;
    // The default decides which literal flips it: with def true only "false" gives false, so "no"
    // stays true; with def false only "true" gives true.
    if (def) return !"false".equals(v);
    return "true".equals(v);
  }

  @Override
  public final String getParameter(Parameter parameter) {
    return getParameter(parameter.getName());
  }

  @Override
  public final long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public final String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public final boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public Map<String, String> getParameters() {
    // A read-only view of the live map, not a copy.
    return Collections.unmodifiableMap(this.parameters);
  }

  @Override
  public int getTimezone() {
    return Cookies.getTimezone(this.cookies);
  }

  @Override
  public Logger getLogger(Object obj) {
    // The logger is named after the caller's runtime class, and falls back to Service when no
    // object is given.
    return LoggerFactory.getLogger(obj != null ?  obj.getClass() : Service.class);
  }

  @Override
  public String getContent() throws IOException {
    if (!this.contentRetrieved) {
      try (Reader r = this.request.getReader()) {
        // Reads the whole body as text through the servlet reader; the finally block marks it read
        // even when reading throws, so a failed read is not repeated.
        this.content = IOUtils.toString(r);
      } finally {
        this.contentRetrieved = true;
      }
    }
    return this.content;
  }

  @Override
  public byte[] getData() throws IOException {
    if (!this.contentRetrieved) {
      try (InputStream in = this.request.getInputStream()) {
        // The same one-time read as getContent, but as raw bytes from the input stream.
        this.data = IOUtils.toByteArray(in);
      } finally {
        this.contentRetrieved = true;
      }
    }
    return this.data;
  }

  @Override
  public OutputType getOutputType() {
    return toOutputType(this.request);
  }

  @Override
  public String getHeader(String name) {
    return this.request.getHeader(name);
  }

  public URIResolveResult getResult() {
    return this.result;
  }

  /**
   * Creates a new generator request for the given HTTP request, service and database.
   *
   * @param service the service.
   * @param req     The HTTP request.
   * @param db      The database used to retrieve resources.
   * @param tr      The database transaction used to retrieve resources.
   */
  public static HttpGeneratorRequest make(Service service, HttpServletRequest req, Database db, Transaction tr) {
    HttpGeneratorRequest request = new HttpGeneratorRequest();

    // Get URI and path variables
    URIPattern p = service.pattern();
    // Path matching comes first because the group, URI, member and token variables below all come
    // from its result.
    URIResolveResult result = resolve(p, toPathInfoEnc(req), db);
    request.result = result;

    // Identify group, URI and member
    for (String varName : result.names()) {
      Object obj = result.get(varName);
      // Only the first variable of each type is kept, in the order result.names() returns them, so
      // a pattern with two group variables yields the first one.
      if (obj instanceof Group && request.group == null) {
        request.group = (Group)obj;
      }
      if (obj instanceof URI && request.uri == null) {
        request.uri = (URI)obj;
      }
      if (obj instanceof Member && request.member == null) {
        request.member = (Member)obj;
      }
    }

    // Resolve tokens
    LocalEnvironment localEnv = new LocalEnvironment(req, result);
    // Tokens in each configured value are expanded against the live request's parameters and the
    // pattern's string variables; properties always resolve to null here.
    Map<String, String> parameters = service.parameters();
    for (Map.Entry<String, String> entry: parameters.entrySet()) {
      String value = TokenResolver.resolve(localEnv, entry.getValue());
      request.parameters.put(entry.getKey(), value);
    }

    // Get parameters tunnels
    List<String> parameterTunnels = service.parameterTunnels();
    // Each request parameter whose name starts with a tunnel prefix is copied after the configured
    // parameters, so with prefix "f-" a query parameter f-type=pdf arrives as f-type even if the
    // service also defines that name.
    for (String prefix : parameterTunnels) {
      for (Object paramName : req.getParameterMap().keySet()) {
        if (!(paramName instanceof String)) continue;
        String pname = (String)paramName;
        if (pname.startsWith(prefix)) {
          // For a repeated request parameter, getParameter gives only its first value.
          request.parameters.put(pname, req.getParameter(pname));
        }
      }
    }

    request.db = db;
    request.tr = tr;
    request.etag = HttpHeaderUtils.getETagForUncompressed(req.getHeader("If-None-Match"));
    request.hostname = req.getServerName();
    request.cookies = req.getCookies();
    request.request = req;

    return request;
  }

  /**
   * @return the encoded path info.
   */
  protected static String toPathInfoEnc(HttpServletRequest req) {
    // Everything after the context and servlet paths is the service path, taken from the raw,
    // still-encoded request URI.
    String prefix = req.getContextPath() + req.getServletPath();
    String path = req.getRequestURI();
    // Strip the session ID
    int index = path.indexOf(";jsessionid=");
    if (index != -1) {
      path = path.substring(0, index);
    }
    // Example: context /ps, servlet /service and URI /ps/service/groups/12.json;jsessionid=AB give
    // /groups/12.json once the session part is cut, then /groups/12 once the format extension is
    // removed, so the pattern never sees the extension.
    return path.substring(prefix.length()).replaceAll("(\\.xml|\\.json||\\.csv)$", "");
  }

  /**
   * @return the output type as requested by the HTTP request.
   */
  protected static OutputType toOutputType(HttpServletRequest req) {
    String pathInfo = Objects.toString(req.getPathInfo(), "");
    int dot = pathInfo.lastIndexOf('.');
    // The path extension wins over the Accept header; with no known extension the header must
    // equal one of the three media types exactly, so "application/json, text/plain" falls back to
    // XML.
    if (dot != -1) {
      String ext = req.getPathInfo().substring(dot);
      if (".xml".equals(ext)) return OutputType.XML;
      if (".json".equals(ext)) return OutputType.JSON;
      if (".csv".equals(ext)) return OutputType.CSV;
    }
    String accept = req.getHeader("Accept");
    if ("application/xml".equals(accept)) return OutputType.XML;
    if ("application/json".equals(accept)) return OutputType.JSON;
    if ("text/csv".equals(accept)) return OutputType.CSV;
    // By default, generate in XML
    return OutputType.XML;
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Resolve the URI.
   * 
   * @param p   The URI pattern.
   * @param uri The URI to resolve.
   * @param db  The database to query if required.
   * 
   * @return the result of the resolving.
   */
  private static URIResolveResult resolve(URIPattern p, String uri, Database db) {
    // bind variables
    VariableBinder bindings = new VariableBinder();
    // type bindings
    bindings.bindType("group", new GroupResolver(db));
    // Fresh resolvers are built on every call because each DBResolverBase instance caches the
    // value it looked up last.
    bindings.bindType("uri", new URIResolver(db));
    bindings.bindType("member", new MemberResolver(db));
    // name bindings
    bindings.bindName("name", new NameResolver());
    // Resolve URI
    org.obvavik.furi.URIResolver resolver = new org.obvavik.furi.URIResolver(uri);
    return resolver.resolve(p, bindings);
  }

  /**
   * Only a digit string without a leading zero is looked up as an ID, so "42" is an ID, while
   * "042" and "0" are looked up by name or document ID.
   */
  private static boolean isMaybeID(String value) {
    return Strings.isDigits(value) && value.charAt(0) != '0';
  }

  // Fake environment for resolving tokens
  private static final class LocalEnvironment implements TokenValues {

    private final HttpServletRequest request;
    private final URIResolveResult result;

    public LocalEnvironment(HttpServletRequest req, URIResolveResult res) {
      this.request = req;
      this.result = res;
    }

    public String getParameter(String name) {
      return this.request.getParameter(name);
    }

    public String[] getParameterValues(String name) {
      return this.request.getParameterValues(name);
    }

    public String getProperty(String name) {
      return null;
    }

    /**
     * Only string-valued path variables can be used in tokens; resolved groups, URIs or members
     * give null.
     */
    public String getVariable(String name) {
      Object obj = this.result.get(name);
      if (obj instanceof String)
        return (String)obj;
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * A group resolver as defined in furi.VariableResolver.
   */
  static private final class GroupResolver extends DBResolverBase<Group> {

    public GroupResolver(Database db) {
      super(db);
    }

    @Override
    protected Group get(Database db, String value) {
      Group group = null;
      // A null or empty value finds no group, and no query is run.
      if (value != null && value.length() >= 1) {
        try {
          if (isMaybeID(value)) {
            // A digit string too long for a long, such as twenty nines, throws
            // NumberFormatException here; it is logged and the group stays null.
            Long id = Long.parseLong(value);
            group = DatabaseQuery.getGroupById(db, id);
          } else {
            String name = normalizeValue(value);
            group = DatabaseQuery.getGroupByName(db, name);
          }
        } catch (NumberFormatException ex) {
          LOGGER.warn("Assumed '{}' was a Group ID but it was not: {}", value, ex.getMessage());
        } catch (QueryFailedException ex) {
          LOGGER.warn("Error while looking for Group '{}' in database: {}", value, ex.getMessage());
        }
      }
      // The group named public is reported as absent, so through DBResolverBase.exists it does not
      // match the group variable.
      if (group != null && "public".equals(group.getName())) return null;
      return group;
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * A URI resolver as defined in furi.VariableResolver.
   */
  static private final class URIResolver extends DBResolverBase<URI> {

    public URIResolver(Database db) {
      super(db);
    }

    @Override
    protected URI get(Database db, String value) {
      URI uri = null;
      try {
        if (isMaybeID(value)) {
          Long id = Long.parseLong(value);
          uri = DatabaseQuery.getURIById(db, id);
        } else {
          // Non-numeric values are document IDs, looked up on the host given by the webSiteAddress
          // template constant after any leading tilde is dropped.
          String docid = normalizeValue(value);
          String host = TemplateConstants.get("webSiteAddress");
          uri = DatabaseQuery.getUriByHostDocumentID(db, host, docid);
        }
      } catch (NumberFormatException ex) {
        LOGGER.warn("Assumed '{}' was a URI ID but it was not: {}", value, ex.getMessage());
      } catch (QueryFailedException ex) {
        LOGGER.warn("Error while looking for Group '{}' in database: {}", value, ex);
      }
      return uri;
    }

  }

  // ---------------------------------------------------------------------------------------------

  /**
   * A member resolver as defined in furi.VariableResolver.
   */
  static private final class MemberResolver extends DBResolverBase<Member> {

    public MemberResolver(Database db) {
      super(db);
    }

    @Override
    protected Member get(Database db, String value) {
      Member member = null;
      try {
        if (isMaybeID(value)) {
          Long id = Long.parseLong(value);
          member = DatabaseQuery.getMemberById(db, id);
        } else {
          String usernameOrEmail = normalizeValue(value);
          // An @ after the first character selects lookup by email; "~bob" becomes username bob,
          // while "@bob" stays a username because its @ is at index 0.
          if (usernameOrEmail.indexOf('@') > 0) {
            member = DatabaseQuery.getMemberByEmail(db, usernameOrEmail);
          } else {
            member = DatabaseQuery.getMemberByUsername(db, usernameOrEmail);
          }
        }
      } catch (NumberFormatException ex) {
        LOGGER.warn("Assumed '{}' was a Member ID but it was not: {}", value, ex.getMessage());
      } catch (QueryFailedException ex) {
        LOGGER.warn("Error while looking for Member '{}' in database: {}", value, ex.getMessage());
      }
      return member;
    }

  }

  // ---------------------------------------------------------------------------------------------

  /**
   * A name resolver as defined in furi.VariableResolver.
   */
  static private final class NameResolver implements VariableResolver {

    /**
     * Accepts any value, so a name variable matches whatever value the pattern captures for it.
     */
    public boolean exists(String value) {
      return true;
    }

    @Override
    public String resolve(String value) {
      return normalizeValue(value);
    }
  }

  /**
   * Removes the heading ~
   */
  private static String normalizeValue(String value) {
    // Only one leading tilde is dropped: "~ann" becomes "ann", "~~ann" becomes "~ann", and "a~b"
    // is unchanged.
    return value.indexOf('~') == 0? value.substring(1) : value;
  }

}
