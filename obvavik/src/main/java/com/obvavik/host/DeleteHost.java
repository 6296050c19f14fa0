/*
 * Deletes a host by lower-cased name after an administrator permission check. An unknown host
 * gives NOT_FOUND, and a host still referenced according to DatabaseQuery.isHostReferenced gives
 * BAD_REQUEST. Otherwise the host is deleted, Hosts.hostModified is called with the request's
 * transaction, and an empty host-delete object is returned.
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
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;

import java.io.IOException;

@Requires(parameters = "name")
@Output(types = { OutputType.XML, OutputType.JSON })
public class DeleteHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String hostName = req.getParameter(StandardParameters.name);

    hostName = hostName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Checked before the delete so a host still in use is left untouched; the error does not say
    // what references it.
    if (DatabaseQuery.isHostReferenced(db, host)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Host is still being used and cannot be deleted.");
      return;
    }

    host.delete(db);

    // Runs after the delete whatever the host's external flag, unlike creation, which skips it for
    // external hosts.
    Hosts.hostModified(req, tr);

    // create and return response
    UniversalPrinter out = res.getUniversalWriter();

    // The object has no fields; success is signalled by the empty host-delete object itself.
    out.startObject("host-delete");

    out.endObject();
    out.flush();
  }
}
