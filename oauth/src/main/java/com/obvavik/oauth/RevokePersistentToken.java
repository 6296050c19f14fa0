/*
 * Deletes one persistent token chosen by the tokenid parameter and answers with an empty
 * revocation object, or with a not-found error. The token is loaded twice. getPermissionCheck
 * loads it to require ViewOAuthMemberCheck for the token's member, and process loads it again from
 * the request's database before deleting it.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

/**
 * A service to revoke a persistent token.
 */
@Requires(parameters = "tokenid")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class RevokePersistentToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A missing tokenid becomes -1, which is then looked up like any other ID.
    Long tokenId = req.getParameter(StandardParameters.tokenid, -1L);
    PersistentToken t = OAuthQuery.getPersistentToken(req.getDatabase(), tokenId);
    // When no token matches, no permission is demanded. The request then reaches process, whose
    // own lookup leads to the NOT_FOUND error.
    if (t == null) return new NoCheck();
    return new ViewOAuthMemberCheck(t.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // This repeats the same parameter default as getPermissionCheck, so both lookups use the same
    // ID.
    Long tokenId = req.getParameter(StandardParameters.tokenid, -1L);

    Database db = req.getDatabase();
    PersistentToken t = OAuthQuery.getPersistentToken(db, tokenId);
    if (t != null) {
      // The delete uses the same Database as the lookup just above it.
      t.delete(db);
      UniversalPrinter out = res.getUniversalWriter();
      // The reply confirms success only: the object is opened and closed with no fields, so none
      // of the token's data is returned.
      out.startObject("persistent-token-revocation", OutputPrinter.ObjectOption.XML_EMPTY);
      out.endObject();
      out.flush();

    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "No matching token");
    }
  }

}
