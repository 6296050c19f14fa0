package com.obvavik.common;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that the annotated code was written for performance: keep it so when changing it.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Optimized {
}
