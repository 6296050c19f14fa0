@NonNullByDefault
package com.obvavik.common.net;

import org.eclipse.jdt.annotation.NonNullByDefault;
