/*
 * Wraps an HTTP request so its parameters come from a separate map, empty at first and filled
 * through addParameter, instead of from the wrapped request. The query string is rebuilt from that
 * map. Header lookups pass through to the wrapped request except Accept-Encoding, which is
 * reported as absent.
 */
package com.obvavik.layout.ui;

import com.obvavik.layout.utils.ParameterMap;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The servlet request for Layout
 *
 * Parameters are held in a separate map that can be modified.
 *
 */
public final class LayoutServletRequest extends HttpServletRequestWrapper {

  /**
   * The request parameters.
   */
  private final ParameterMap parameters = new ParameterMap();

  public LayoutServletRequest(HttpServletRequest req) {
    super(req);
  }

  @Override
  public @Nullable String getParameter(String name) {
    // Parameters of the wrapped request are never consulted here. A name that was never added
    // yields whatever ParameterMap returns for it.
    return this.parameters.getValue(name);
  }

  @Override
  public Map<String,String[]> getParameterMap() {
    return this.parameters.getImmutableSelf();
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return this.parameters.getNames();
  }

  @Override
  public String @Nullable [] getParameterValues(String name) {
    return this.parameters.getValues(name);
  }

  @Override
  public String getQueryString() {
    return this.parameters.asQueryString();
  }

  @Override
  public @Nullable String getHeader(String name) {
    // Disable gzip encoding
    if ("Accept-Encoding".equalsIgnoreCase(name))
      return null;

    return super.getHeader(name);
  }

  public void addParameter(String name, String value) {
    this.parameters.addParameter(name, value);
  }

}
