/*
 * Holds the state of a generator request, which an adaptor fills through the setters and
 * putParameters before a generator reads it. Parameter values are parsed when they are read. Every
 * Parameter overload delegates to the overload taking the name as a String, so each parsing rule
 * lives in one method. The ETag and the timezone come from the servlet request that a subclass
 * supplies.
 */
package com.obvavik.base.generator;

import com.obvavik.base.util.Cookies;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a generator request: holds the objects and parameters set by the
 * adaptor creating the request and parses the parameter values.
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * The database, may be <code>null</code>.
   */
  protected Database db = null;

  /**
   * These stay null until set, and RequireErrorID.check treats null as the object being absent.
   */
  private Transaction tr = null;

  private Group group = null;

  private Member member = null;

  private URI uri = null;

  private String hostname = null;

  /**
   * Keyed by parameter name, and a later putParameters call overwrites earlier values for the same
   * name.
   */
  private final Map<String, String> parameters = new HashMap<>();

  @Override
  public abstract HttpServletRequest getHttpServletRequest();

  @Override
  public String getETag() {
    return HttpHeaderUtils.getETagForUncompressed(getHttpServletRequest().getHeader("If-None-Match"));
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
  public URI getURI() {
    return this.uri;
  }

  public void setDatabase(Database db) {
    this.db = db;
  }

  public void setTransaction(Transaction tr) {
    this.tr = tr;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  public void setMember(Member member) {
    this.member = member;
  }

  public void setURI(URI uri) {
    this.uri = uri;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * @param parameters Parameters to add to this request, replacing those with the same name
   */
  public void putParameters(Map<String, String> parameters) {
    // Uses putAll, so a null map throws NullPointerException and an empty map changes nothing.
    this.parameters.putAll(parameters);
  }

  @Override
  public String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public long getParameter(String name, long def) {
    String v = this.parameters.get(name);
    // Missing, empty and unparsable values all return def; for example "12a", or
    // "99999999999999999999", which overflows a long, both give def.
    if (v == null || v.isEmpty()) return def;
    try {
      return Long.parseLong(v);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  @Override
  public String getParameter(String name, String def) {
    String v = this.parameters.get(name);
    // Unlike getParameter(name), an empty string here returns def rather than "".
    return v == null || v.isEmpty() ? def : v;
  }

  @Override
  public boolean getParameter(String name, boolean def) {
    String v = this.parameters.get(name);
    if (v == null || v.isEmpty()) return def;
    // The default decides which exact, case-sensitive literal flips the result. With def true,
    // only "false" gives false, so "no" or "False" stay true. With def false, only "true" gives
    // true.
    return def ? !"false".equals(v) : "true".equals(v);
  }

  @Override
  public String getParameter(Parameter parameter) {
    // The parameter must not be null, because getName() is called on it directly.
    return getParameter(parameter.getName());
  }

  @Override
  public long getParameter(Parameter parameter, long def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public String getParameter(Parameter parameter, String def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public boolean getParameter(Parameter parameter, boolean def) {
    return getParameter(parameter.getName(), def);
  }

  @Override
  public Map<String, String> getParameters() {
    // Returns a read-only view, so callers cannot modify it, and it still reflects later
    // putParameters calls.
    return Collections.unmodifiableMap(this.parameters);
  }

  @Override
  public int getTimezone() {
    HttpServletRequest req = getHttpServletRequest();
    // A null servlet request is passed on as null cookies instead of being dereferenced.
    return Cookies.getTimezone(req != null ? req.getCookies() : null);
  }

  @Override
  public Logger getLogger(Object obj) {
    // A null object logs under the GeneratorRequest name.
    return LoggerFactory.getLogger(obj != null ? obj.getClass() : GeneratorRequest.class);
  }

}
