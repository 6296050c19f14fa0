package com.obvavik.common.util;

/**
 * Source of values for TokenResolver. In mixed text TokenResolver turns a null from getParameter,
 * getProperty or getVariable into an empty string. A null from getParameterValues is passed back
 * to the caller as is.
 */
public interface TokenValues {

  /**
   * Returns the value for the given parameter, if the parameter was not defined, this method
   * is supposed to return <code>null</code>.
   *
   * @param param the name of the parameter to find the value for.
   *
   * @return The parameter value as a string.
   */
  public String getParameter(String param);

  /**
   * Returns the values for the given parameter, if the parameter was not defined, this method
   * is supposed to return <code>null</code>.
   *
   * @param param the name of the parameter to find the value for.
   *
   * @return The parameter values as an array of strings.
   */
  public String[] getParameterValues(String param);

  /**
   * Returns the value for the given property, if the property was not defined, this method
   * is supposed to return <code>null</code>.
   *
   * @param prop the name of the property to find the value for.
   *
   * @return The property value as a string.
   */
  public String getProperty(String prop);

  /**
   * Returns the value for the given variable, if the variable was not defined, this method
   * is supposed to return <code>null</code>.
   *
   * @param var the name of the variable to find the value for.
   *
   * @return The variable as a string.
   */
  public String getVariable(String var);
}
