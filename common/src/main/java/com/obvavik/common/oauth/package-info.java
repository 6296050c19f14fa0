/**
 * Sets a package-wide non-null default, so HTTP and Passwords mark each nullable parameter and
 * return explicitly.
 */
@NonNullByDefault
package com.obvavik.common.oauth;

import org.eclipse.jdt.annotation.NonNullByDefault;
