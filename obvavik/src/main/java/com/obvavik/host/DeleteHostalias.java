/*
 * Deletes a host alias found by its lower-cased name after an administrator permission check. It
 * answers NOT_FOUND when no alias has that name and returns an empty alias-delete object on
 * success. Unlike host deletion, it makes no reference check and does not call Hosts.hostModified.
 */
package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public class DeleteHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String aliasName = req.getParameter(StandardParameters.name);

    // Names are created in lower case, so lower-casing here lets "WWW" find an alias stored as
    // "www".
    aliasName = aliasName.toLowerCase();

    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);

    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // The alias is deleted with no reference check, because the lookup above is the only
    // precondition.
    alias.delete(db);

    // create and return response
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("alias-delete");

    out.endObject();

    out.flush();
  }
}
