/*
 * Describes a URI identified by the "url" parameter rather than by the request's URI, for a group,
 * in XML or JSON. The parameter is normalized and resolved to a URI separately in the permission
 * check, the ETag and process. A malformed URL gives NoCheck, a null ETag and a 400 from process.
 * An unknown URL gives NoCheck, a null ETag and a 404. When found, the URI is written with its
 * group-specific details. Sharing details are added only when sharing is requested by a logged-in
 * member and the URI has no entry for the request's group.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Returns information describing a URI, identified by its URL, for a specific group.
 */
@Requires(database = true, uri = false, group = true, parameters = {"url"})
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetURIWithURL implements Generator, SingleCheck, Cacheable {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // If the URL is malformed or matches no URI, this falls back to NoCheck, and process then
    // answers with an error status.
    String url = req.getParameter(StandardParameters.url);
    try {
      URI uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.URLEncodeNormalize(url));
      if (uri != null) return new ViewURICheck(req.getGroup(), uri);
    } catch (MalformedURLException ignored) {
    }
    return new NoCheck();
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    String url = req.getParameter(StandardParameters.url);
    try {
      URI uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.URLEncodeNormalize(url));
      // No ETag is produced for an unknown URL.
      if (uri == null) return null;
      Date modified = uri.getLastModified();
      boolean sharing = req.getParameter(StandardParameters.sharing, false);
      // Same rule as GetURI: the MD5 of the modification milliseconds as text, or null when there
      // is no date or sharing is on.
      return  modified != null && !sharing ? MD5.hash(Long.toString(modified.getTime())) : null;
    } catch (MalformedURLException ex) {
      return null;
    }

  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    String urlString = req.getParameter(StandardParameters.url);
    boolean sharing = req.getParameter(StandardParameters.sharing, false);

    URL url;
    try {
      url = RuleUtils.URLEncodeNormalize(urlString);
    } catch (MalformedURLException ex) {
      // The error is set and the method returns without writing any body.
      res.setError(GeneratorStatus.BAD_REQUEST,
          URIErrorID.INVALID_URL, "Invalid URL " + urlString + ": " + ex.getMessage());
      return;
    }

    // Find details
    URI uri = URIRule.getURIByURL(req.getDatabase(), url);
    // The writer is obtained before the lookup result is checked, but it is only written to when
    // the URI is found.
    UniversalPrinter out = res.getUniversalWriter();

    if (uri == null) {
      // An unknown URL yields a 404 with no body written.
      res.setError(GeneratorStatus.NOT_FOUND,
          URIErrorID.URI_NOT_FOUND);
    } else {
      GroupForURI gfu =
          DatabaseQuery.getGroupForURI(req.getDatabase(), req.getGroup().getId(), uri.getId());
      out.writeExternalURI(uri, gfu, false);
      // Unlike GetURI, sharing is only written when gfu is null, that is, when the URI has no
      // entry for the request's group.
      if (gfu == null && req.getMember() != null && sharing) {
        addSharing(req.getDatabase(), uri, req.getMember(), out);
      }
      // Closes the URI object left open by writeExternalURI, after any sharing details.
      out.endObject();
    }
  }

  // Loads the member's user details and picks the external or internal sharing writer according to
  // the URI's external flag.
  private void addSharing(Database db, URI uri, Member member, UniversalPrinter out) {
    UserDetailsManager manager = new UserDetailsManager();
    UserDetails userdetails = manager.get(db, member.getId());
    if (uri.getExternal()) {
      out.writeExternalURISharingDetails(uri.getId(), userdetails, db);
    } else {
      out.writeURISharingDetails(uri.getId(), userdetails, db);
    }
  }

}
