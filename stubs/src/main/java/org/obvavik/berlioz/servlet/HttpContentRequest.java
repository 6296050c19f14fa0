/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;

/**
 * The content request of a generator run by the {@link BerliozServlet} for an HTTP request.
 *
 * <p>Attributes are those of the HTTP request.
 */
public class HttpContentRequest implements ContentRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  /** The parameters of the generator and the path variables */
  private final Map<String, String> parameters;

  private @Nullable ContentStatus status;

  HttpContentRequest(HttpServletRequest req, HttpServletResponse res, Map<String, String> parameters) {
    this.req = req;
    this.res = res;
    this.parameters = parameters;
  }

  /**
   * @return the HTTP request.
   */
  public HttpServletRequest getHttpRequest() {
    return this.req;
  }

  /**
   * @return the HTTP response.
   */
  public HttpServletResponse getHttpResponse() {
    return this.res;
  }

  @Override
  public @Nullable String getParameter(String name) {
    String value = this.parameters.get(name);
    return value != null ? value : this.req.getParameter(name);
  }

  @Override
  public String getParameter(String name, String def) {
    String value = getParameter(name);
    return value != null ? value : def;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    Set<String> names = new LinkedHashSet<>(this.parameters.keySet());
    names.addAll(Collections.list(this.req.getParameterNames()));
    return Collections.enumeration(names);
  }

  @Override
  public @Nullable Object getAttribute(String name) {
    return this.req.getAttribute(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    this.req.setAttribute(name, value);
  }

  @Override
  public @Nullable HttpSession getSession() {
    return this.req.getSession(false);
  }

  @Override
  public void setStatus(ContentStatus status) {
    this.status = status;
  }

  @Nullable ContentStatus getStatus() {
    return this.status;
  }

}
