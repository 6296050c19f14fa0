package com.obvavik.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that a class or member is in beta: its API may change in a later version.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Beta {
}
