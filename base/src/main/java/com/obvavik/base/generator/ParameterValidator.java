package com.obvavik.base.generator;

/**
 * Validates the value of a request parameter.
 */
public interface ParameterValidator {

  /**
   * @param value The value of the parameter
   *
   * @return <code>true</code> if the value is acceptable
   */
  boolean isValid(String value);

}
