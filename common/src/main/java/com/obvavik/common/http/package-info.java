/**
 * Treats unannotated parameters, return values and fields in this package as non-null for Eclipse
 * null analysis.
 */
@NonNullByDefault
package com.obvavik.common.http;

import org.eclipse.jdt.annotation.NonNullByDefault;
