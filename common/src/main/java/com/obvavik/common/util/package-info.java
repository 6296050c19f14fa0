/**
 * Treats types in this package as non-null unless marked nullable.
 */
@NonNullByDefault
package com.obvavik.common.util;

import org.eclipse.jdt.annotation.NonNullByDefault;
