package com.obvavik.common.util;

/**
 * A builder of objects of a given type.
 *
 * @param <T> The type of object built
 */
public interface GenericBuilder<T> {

  /**
   * @return a new instance built from the state of this builder.
   */
  T build();

}
