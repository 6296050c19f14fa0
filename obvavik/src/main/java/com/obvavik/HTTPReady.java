/*
 * Marker annotation with flags headers, status and method, each defaulting true.
 */
package com.obvavik;

public @interface HTTPReady {
  boolean headers() default true;

  boolean status() default true;

  boolean method() default true;
}
