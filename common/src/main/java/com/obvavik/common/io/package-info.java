@NonNullByDefault
package com.obvavik.common.io;

import org.eclipse.jdt.annotation.NonNullByDefault;
