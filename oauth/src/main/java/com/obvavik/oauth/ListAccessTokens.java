/*
 * Serves a paged listing of access tokens as JSON or XML. getPermissionCheck requires a
 * ManageOAuthCheck. process then turns the page parameters into a from/to range, fetches that
 * slice from the shared AccessTokenManager singleton, and streams it along with summary fields.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.Collection;

/**
 * Displays a list of access tokens.
 *
 * <p>This service accepts the following parameters:
 * <dl>
 *   <dt>page</dt><dd>The page to start displaying.</dd>
 *   <dt>pagesize</dt><dd>The number of entries per page to display.</dd>
 * </dl>
 *
 * <p>It requires Manage OAuth permission.
 */
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListAccessTokens implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Both parameters are read as long and cast to int. A missing page defaults to the first page,
    // and a missing pagesize defaults to 1000 entries.
    int page     = (int)req.getParameter(StandardParameters.page, 1L);
    int pageSize = (int)req.getParameter(StandardParameters.pagesize, 1000L);
    // The range comes from a 1-based page number. For example, page 3 with pagesize 50 gives from
    // 100 and to 150, and page 1 gives from 0.
    int from = (page - 1) * pageSize;
    int to   = page * pageSize;

    AccessTokenManager manager = AccessTokenManager.singleton();
    Collection<AccessToken> tokens = manager.listTokens(from, to);

    // Write to stream
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("access-tokens");
    // total comes from getTotalTokens, so it counts all tokens, not just the ones on this page.
    out.field("total", manager.getTotalTokens());
    // last-purged is written only when the manager reports a purge time, so readers of the output
    // must treat it as optional.
    if (manager.getLastPurged() != null) {
      out.field("last-purged", manager.getLastPurged().format(AccessToken.ISO8601_DATETIME));
    }
    // Reports the manualTokenCreation global setting, or false when it is unset.
    out.field("manual-token-creation", GlobalSettings.getBoolean("manualTokenCreation", false));
    out.startCollection("access-tokens", OutputPrinter.CollectionOption.JSON_ONLY);
      for (AccessToken token : tokens) {
        token.print(out, true);
      }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
