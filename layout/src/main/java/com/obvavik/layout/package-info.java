/**
 * Treats types in this package as non-null unless marked nullable.
 */
@NonNullByDefault
package com.obvavik.layout;

import org.eclipse.jdt.annotation.NonNullByDefault;
