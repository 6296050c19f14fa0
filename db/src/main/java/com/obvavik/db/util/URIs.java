/*
 * Classifies stored URI records by host and path and builds their output strings. isExternal and
 * isURLPSSource both test paths against GlobalSettings.getSitePrefix() through
 * matchesPSSourcePath, and canBeIndexedAsURL combines the two with the folder flag. getURIString
 * rebuilds a URL from scheme, host, port and path. It takes the path from getURIPathForOutput,
 * which can substitute an "origpath" property recorded on the URI's XLink or on one of its
 * replies.
 */
package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public final class URIs {

  private URIs() {}

  /**
   * Source paths are the site prefix followed by /ui/, /uri/, /docid/ or /service/; with a prefix
   * of "/ps", "/ps/uri/x" matches and "/ps/doc" does not.
   */
  public static boolean matchesPSSourcePath(String path) {
    String psprefix = GlobalSettings.getSitePrefix();
    return path.startsWith(psprefix + "/ui/")
        || path.startsWith(psprefix + "/uri/")
        || path.startsWith(psprefix + "/docid/")
        || path.startsWith(psprefix + "/service/");
  }

  public static boolean isURLPSSource(@Nullable URI uri) {
    if (uri == null) return false;
    // Check URL belongs to host
    Host h = uri.getHost();
    if (h == null || h.isExternal()) return false;
    String path = uri.getPath();
    return matchesPSSourcePath(path);
  }

  /**
   * A URI is external when its host is external, when its path lies outside the site prefix, or
   * when the path is a source path under that prefix.
   */
  public static boolean isExternal(@Nullable URI uri) {
    if (uri == null) return false;
    Host h = uri.getHost();
    // Check whether the host is external
    if (h != null && h.isExternal()) return true;
    // Check whether the path is outside the site prefix or a ObvaVik source path
    return !uri.getPath().startsWith(GlobalSettings.getSitePrefix())
        || matchesPSSourcePath(uri.getPath());
  }

  public static String getURIString(URI uri) {
    Host host = uri.getHost();
    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme()).append(':');
    // mailto URIs get no "//", so the scheme's colon is followed directly by the host name.
    if (!"mailto".equals(uri.getScheme())) {
      url.append("//");
    }
    if (host != null) {
      url.append(host.getName());
    }
    if (uri.getPort() != null) {
      // The port is written only when it differs from Rules.getDefaultPort for the scheme, so a
      // default port is left out of the string.
      if (Rules.getDefaultPort(uri.getScheme()) != uri.getPort()) {
        url.append(':').append(uri.getPort());
      }
    }
    if (uri.getPath() != null) {
      url.append(getURIPathForOutput(uri));
    }
    return url.toString();
  }

  public static String getURIPathForOutput(URI uri) {
    // Only paths containing '?' are looked up on the XLink; other paths are returned as stored.
    if (uri.getPath().indexOf('?') == -1) {
      return uri.getPath();
    }
    XLink xlink = uri.getXLink();
    if (xlink == null) {
      return uri.getPath();
    }
    @SuppressWarnings("unchecked")
    List<XLink> replies = new ArrayList<>(xlink.getRepliesCol());
    // Reversing makes the loop pick the last reply whose status is not "Documentation-Old"; if no
    // reply qualifies, the URI's own XLink supplies the properties.
    Collections.reverse(replies);
    for (XLink reply : replies) {
      if ((reply.getStatus() == null) || (!"Documentation-Old".equals(reply.getStatus()))) {
        xlink = reply;
        break;
      }
    }
    Map<String, List<String>> props = ObjectProperties.toMap(xlink.getProperties());
    // The first "origpath" value replaces the stored path, and an empty value list falls back to
    // the stored path.
    if (props.containsKey("origpath")) {
      List<String> p = props.get("origpath");
      return p.isEmpty() ? uri.getPath() : p.iterator().next();
    } else {
      return uri.getPath();
    }
  }

  public static boolean canBeIndexedAsURL(@Nullable URI uri) {
    // isExternal(null) is false, so a null URI returns here before uri.isFolder() is called.
    if (!isExternal(uri) || isURLPSSource(uri)) return false;
    if (uri.isFolder()) return false;
    return true;
  }
}
