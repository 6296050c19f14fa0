@NonNullByDefault
package com.obvavik.common.xml;

import org.eclipse.jdt.annotation.NonNullByDefault;
