/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The request given to a {@link ContentGenerator}.
 *
 * <p>A parameter is looked up first in the parameters the services configuration gives the generator,
 * then in the variables of the matched path, then in the HTTP parameters.
 */
public interface ContentRequest {

  /**
   * @param name The name of the parameter
   * @return its value or <code>null</code>.
   */
  @Nullable String getParameter(String name);

  /**
   * @param name The name of the parameter
   * @param def  The value to return when the parameter is missing
   * @return its value or the default value.
   */
  String getParameter(String name, String def);

  /**
   * @return the names of all the parameters.
   */
  Enumeration<String> getParameterNames();

  /**
   * @param name The name of the request attribute
   * @return its value or <code>null</code>.
   */
  @Nullable Object getAttribute(String name);

  /**
   * @param name  The name of the request attribute
   * @param value Its value
   */
  void setAttribute(String name, Object value);

  /**
   * @return the HTTP session or <code>null</code> if there is none.
   */
  @Nullable HttpSession getSession();

  /**
   * @param status The status of the content, which becomes the HTTP status of the response.
   */
  void setStatus(ContentStatus status);

}
