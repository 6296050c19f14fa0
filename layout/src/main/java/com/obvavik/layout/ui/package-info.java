@NonNullByDefault
package com.obvavik.layout.ui;

import org.eclipse.jdt.annotation.NonNullByDefault;
