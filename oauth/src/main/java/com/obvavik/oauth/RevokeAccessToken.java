package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * A service that revokes an access token.
 *
 * <p>If the token contains a '*', it must be revoked for specific user and client IDs,
 * and those can be supplied via the 'member' and 'client' parameters respectively. The
 * service will return the deleted token, or a not found error if no token has been deleted.
 *
 * <p>This service requires Manage OAuth permission.
 */
@Requires(parameters = "token")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class RevokeAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String token = req.getParameter(StandardParameters.token);
    // The "token" parameter is declared as required, so the framework has rejected the request
    // before it gets here.
    assert token != null;
    // Delete the token
    AccessTokenManager manager = AccessTokenManager.singleton();
    AccessToken t;
    // A wildcard token can match several tokens, so the member and client narrow the revocation;
    // when absent, -1 and an empty client ID are passed on as given.
    if (token.contains("*")) {
      long memberId = req.getParameter(StandardParameters.member, -1L);
      String clientId = req.getParameter(StandardParameters.client, "");
      t = manager.revoke(token, clientId, memberId);
    } else {
      t = manager.revoke(token);
    }
    if (t != null) {
      UniversalPrinter out = res.getUniversalWriter();
      // An empty XML element is still written, so the response has a root even when the token
      // prints nothing.
      out.startObject("token-revocation", OutputPrinter.ObjectOption.XML_EMPTY);
      // Printed with false, unlike the listing, which prints tokens with true.
      t.print(out, false);
      out.endObject();
      out.flush();
    } else {
      // A null result means nothing was revoked, reported as not found rather than success.
      res.setError(GeneratorStatus.NOT_FOUND, "No matching access token");
    }
  }

}
