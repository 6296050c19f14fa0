package com.obvavik.base.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares how far a class (a servlet, a generator) is supported as part of the public API.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PublicAPI {

  /**
   * The level of support.
   */
  enum Support {
    SUPPORTED, EXPERIMENTAL, DEPRECATED, UNSUPPORTED
  }

  /**
   * @return the level of support in general
   */
  Support value() default Support.SUPPORTED;

  /**
   * @return the level of support for the Ant API
   */
  Support ant() default Support.SUPPORTED;

  /**
   * @return the level of support for layouts (templates)
   */
  Support layout() default Support.SUPPORTED;

}
