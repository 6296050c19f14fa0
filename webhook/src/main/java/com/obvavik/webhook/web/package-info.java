@NonNullByDefault
package com.obvavik.webhook.web;

import org.eclipse.jdt.annotation.NonNullByDefault;
