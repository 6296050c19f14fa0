/*
 * Creates a host from the lower-cased name parameter after an administrator permission check.
 * Names that fail Hosts.checkHostName or already exist as a host or host alias are rejected. The
 * optional external flag marks the host external, and only non-external hosts trigger
 * Hosts.hostModified. The inserted host is written back under a host-creation object.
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
@Output(types = {OutputType.XML, OutputType.JSON})
public class CreateHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String newHostName = req.getParameter(StandardParameters.name);
    boolean external = req.getParameter(StandardParameters.external, false);

    // Lower-casing before both the validity and duplicate checks makes "Abc" and "abc" the same
    // name.
    newHostName = newHostName.toLowerCase();

    // No error is set in this method when the check fails; it only returns.
    if (!Hosts.checkHostName(newHostName, res))
      return;

    // check if host exists
    if (DatabaseQuery.getHostByName(db, newHostName) != null || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
      // A name must be unique across hosts and aliases together, so an existing alias with the
      // same name also blocks creation.
      res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host name is already in use.");
      return;
    }

    Host newHost = Host.create(db);
    newHost.setName(newHostName);

    if (external) {
      newHost.setExternal(Boolean.TRUE);
    }
    // The host returned by insert replaces the local one and is the one printed below.
    newHost = newHost.insert(db);

    // Runs after the insert with the request's transaction, and only when external is false (the
    // default).
    if (!external) {
      Hosts.hostModified(req, tr);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-creation");

    out.writeHost(newHost);

    out.endObject();
  }
}
