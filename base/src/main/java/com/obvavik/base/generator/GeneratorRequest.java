package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

/**
 * The request a generator processes: the objects resolved from the path, the parameters declared
 * for the service and access to the underlying HTTP request.
 */
public interface GeneratorRequest {

  /**
   * @return the entity tag sent by the client (If-None-Match), if any
   */
  String getETag();

  /**
   * @return the database for this request
   */
  Database getDatabase();

  /**
   * @return the transaction for this request
   */
  Transaction getTransaction();

  /**
   * @return the group from the path
   */
  Group getGroup();

  /**
   * @return the host name the request was sent to
   */
  String getHostName();

  /**
   * @return the member from the path
   */
  Member getMember();

  /**
   * @return the member signed in
   */
  Member getAuthenticatedMember();

  /**
   * @return the URI from the path
   */
  URI getURI();

  /**
   * @return the underlying HTTP request
   */
  HttpServletRequest getHttpServletRequest();

  /**
   * @param name The name of the parameter
   *
   * @return the value of the parameter or <code>null</code>
   */
  String getParameter(String name);

  /**
   * @param name The name of the parameter
   * @param def  The value when missing, empty or not a number
   *
   * @return the value of the parameter as a long
   */
  long getParameter(String name, long def);

  /**
   * @param name The name of the parameter
   * @param def  The value when missing or empty
   *
   * @return the value of the parameter
   */
  String getParameter(String name, String def);

  /**
   * @param name The name of the parameter
   * @param def  The value when missing or empty
   *
   * @return the value of the parameter as a boolean
   */
  boolean getParameter(String name, boolean def);

  /**
   * @param parameter The parameter
   *
   * @return the value of the parameter or <code>null</code>
   */
  String getParameter(Parameter parameter);

  /**
   * @param parameter The parameter
   * @param def       The value when missing, empty or not a number
   *
   * @return the value of the parameter as a long
   */
  long getParameter(Parameter parameter, long def);

  /**
   * @param parameter The parameter
   * @param def       The value when missing or empty
   *
   * @return the value of the parameter
   */
  String getParameter(Parameter parameter, String def);

  /**
   * @param parameter The parameter
   * @param def       The value when missing or empty
   *
   * @return the value of the parameter as a boolean
   */
  boolean getParameter(Parameter parameter, boolean def);

  /**
   * @param parameter The parameter
   *
   * @return the value of the parameter or <code>null</code> when missing or empty
   */
  default String getNonEmptyParameter(Parameter parameter) {
    String value = getParameter(parameter);
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * @return all the parameters of this request
   */
  Map<String, String> getParameters();

  /**
   * @return the timezone offset of the client in minutes (from its cookies)
   */
  int getTimezone();

  /**
   * @param obj The object logging
   *
   * @return a logger named after the class of the object
   */
  Logger getLogger(Object obj);

  /**
   * @return the body of the request as text
   *
   * @throws IOException If the body cannot be read
   */
  String getContent() throws IOException;

  /**
   * @return the body of the request as bytes
   *
   * @throws IOException If the body cannot be read
   */
  byte[] getData() throws IOException;

  /**
   * @return the output type requested
   */
  OutputType getOutputType();

  /**
   * @param name The name of the HTTP header
   *
   * @return its value or <code>null</code>
   */
  String getHeader(String name);

}
