package com.obvavik.base.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares what a generator needs in the request; checked by {@link RequireErrorID#check} before
 * the generator is invoked.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Requires {

  /**
   * @return whether the generator needs a member (from the path)
   */
  boolean member() default false;

  /**
   * @return whether the generator needs a group (from the path)
   */
  boolean group() default false;

  /**
   * @return whether the generator needs a database connection
   */
  boolean database() default false;

  /**
   * @return whether the generator needs a URI (from the path)
   */
  boolean uri() default false;

  /**
   * @return the names of the request parameters that must be present and not empty
   */
  String[] parameters() default {};

}
