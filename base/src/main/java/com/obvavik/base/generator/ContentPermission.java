package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents the permission check that guards the content returned by a generator.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ContentPermission {

  /**
   * @return the class of the permission check guarding the content
   */
  Class<? extends PermissionCheck> value();

}
