// Stand-in for the outside library org.obvavik.furi (interface VariableResolver), written from its callers.
package org.obvavik.furi;

/**
 * Turns the value of a URI variable into an object.
 *
 * @param <T> the type of object
 */
public interface VariableResolver<T> {

  /**
   * @return whether the value stands for an object.
   */
  boolean exists(String value);

  /**
   * @return the object the value stands for.
   */
  T resolve(String value);

}
