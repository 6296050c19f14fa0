/*
 * Lists the groups that hold a given URI, limited to the groups the caller may see, and writes
 * each group with that URI's details as XML or JSON. The URI comes from the request, or else is
 * looked up from the normalized "url" parameter. The visible groups are the keys of the caller's
 * user-details flags: the member's own details when logged in, the default details otherwise.
 * These keys are handed to the database query. When no URI can be found, an empty "groups"
 * collection is still written.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collection;

/**
 * Find a list of groups in which this external URI can be found.
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetGroupsForExternalURI implements Generator, SingleCheck {

  // No permission check is applied here; instead, the caller's visible group names are passed to
  // the query in process.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new NoCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();

    if (uri == null) {
      String url = req.getParameter(StandardParameters.url);
      try {
        // A malformed URL is swallowed, so uri stays null and the response is an empty groups list
        // rather than an error.
        uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.URLEncodeNormalize(url));
      } catch (MalformedURLException ignored) {
      }
    }

    // Find list of groups the user can see
    UserDetails userdetails;
    if (req.getMember() != null) {
      userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    } else {
      userdetails = SecurityUtils.getDefaultUserDetails();
    }
    // The group names handed to the query are the keys of the flags map, not its values.
    Collection<String> grps = userdetails.flags().keySet();

    // XML or JSON format?
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groups");
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    if (uri != null) {
      for (GroupForURI gfu : DatabaseQuery.getGroupForURIs(req.getDatabase(), uri.getId(), grps)) {
        // The group entry is left open so the URI details written next go into the same entry; the
        // endObject below closes it on each iteration.
        out.writeGroup(gfu.getGroup(), false, false, true);
        out.writeExternalURI(uri, gfu);
        out.endObject();
      }
    }
    // The closing calls mirror the two opening calls above in reverse order, and flush is needed
    // to push the buffered output out.
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
