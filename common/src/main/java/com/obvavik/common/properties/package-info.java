@NonNullByDefault
package com.obvavik.common.properties;

import org.eclipse.jdt.annotation.NonNullByDefault;
