/**
 * Parameters and return values in this package are non-null unless marked Nullable.
 */
@NonNullByDefault
package com.obvavik.webhook.manager;

import org.eclipse.jdt.annotation.NonNullByDefault;
