/*
 * Attaches documents to a comment's XLink from comma-separated request values: attachURLs resolves
 * URLs and attachURIs takes URI ids with an optional "!fragment". Each URI found is linked through
 * LocatorRule as a page-link/file-attachment and added to the returned collection. On the first
 * bad entry the helper sets a BAD_REQUEST error on the response and returns null, so callers must
 * check for null. Entries attached before the bad one stay attached. Null input gives an empty
 * collection.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

final class Comments {

  public Comments() { }

  static Collection<URI> attachURLs(Database db, XLink xl, String urls, GeneratorResponse res) throws DatabaseException {
    final Collection<URI> attach_uris = new ArrayList<URI>();
    if (urls != null) {
      // String.split drops trailing empty entries, and empty entries elsewhere are skipped below.
      String[] attach_urls = urls.split(",");
      for (String aurl : attach_urls) {
        while (aurl.endsWith("/")) aurl = aurl.substring(0, aurl.length() - 1);
        if (!"".equals(aurl)) {
          try {
            URL urlo = RuleUtils.URLEncodeNormalize(aurl);
            // A null result means the URL matches no group URI.
            URI auri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, urlo,
                    null, null, null, null, null);
            if (auri != null) {
              String frag = "default";
              // The URL's #fragment becomes the locator fragment, for example "...#sec2" gives
              // "sec2"; without one, "default" is used.
              if (urlo.getRef() != null) frag = urlo.getRef();
              LocatorRule.addXLinkToLocator(db, xl, auri, frag, "page-link", "file-attachment", null);
              attach_uris.add(auri);
            } else {
              res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_WITH_NO_GROUPURI, "No Group URI for URL: "+aurl);
              return null;
            }
          } catch (MalformedURLException ex) {
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URL_INVALID, "Invalid URL: "+aurl);
            return null;
          }
        }
      }
    }
    return attach_uris;
  }

  static Collection<URI> attachURIs(Database db, XLink xl, String uris, GeneratorResponse res) throws QueryFailedException, DatabaseException {
    final Collection<URI> attach_uris = new ArrayList<URI>();
    if (uris != null) {
      String[] attach_uri_frags = uris.split(",");
      for (String uri_frag : attach_uri_frags) {
        // "42!intro" yields id "42" with fragment "intro", and "42" alone yields fragment
        // "default".
        int i = uri_frag.indexOf('!');
        String frag = "default";
        String id = uri_frag;
        if (i != -1) {
          frag = uri_frag.substring(i+1);
          id   = uri_frag.substring(0, i);
        }
        // Entries with no id, such as "!intro", are skipped.
        if (!"".equals(id)) {
          try {
            Long uriid = Long.parseLong(id);
            URI auri = DatabaseQuery.getURIById(db, uriid);
            // An empty fragment, as in "42!", is refused with URI_NOT_FOUND even when URI 42
            // exists.
            if (auri != null && !"".equals(frag)) {
              LocatorRule.addXLinkToLocator(db, xl, auri, frag, "page-link", "file-attachment", null);
              attach_uris.add(auri);
            } else {
              res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URI_NOT_FOUND, "URI Not found: "+uri_frag);
              return null;
            }
          } catch (NumberFormatException ex) {
            // A non-numeric id is reported the same way as an id with no matching URI.
            res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.URI_NOT_FOUND, "URI Not found: "+uri_frag);
            return null;
          }
        }
      }
    }
    return attach_uris;
  }
}
