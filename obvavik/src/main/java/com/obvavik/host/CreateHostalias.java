/*
 * Adds an alias to an existing host after an administrator permission check. Both names are
 * lower-cased, the host must exist, and the alias must pass Hosts.checkHostName and match no
 * existing host or alias name. The new alias is attached through host.addHostAliases, and its id
 * and name are written under alias-creation.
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
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import java.io.IOException;

@Requires(parameters = { "hostname", "aliasname" })
@Output(types = { OutputType.XML, OutputType.JSON })
public class CreateHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String hostName = req.getParameter(StandardParameters.hostname);
    String aliasName = req.getParameter(StandardParameters.aliasname);

    // Lower-casing both names makes lookups and the uniqueness check ignore the caller's case; for
    // example, "Www" is looked up as "www".
    hostName = hostName.toLowerCase();
    aliasName = aliasName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    // The host lookup comes before alias validation, so a missing host reports NOT_FOUND even when
    // the alias name is also invalid.
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    if (!Hosts.checkHostName(aliasName, res))
      return;

    // check if host exists
    if (DatabaseQuery.getHostByName(db, aliasName) != null || DatabaseQuery.getHostAliasByName(db, aliasName) != null) {
    	res.setError(GeneratorStatus.BAD_REQUEST, HostErrorID.NAME_ALREADY_EXISTS, "The host alias name is already in use.");
      return;
    }

    HostAlias alias = HostAlias.create(db);
    alias.setName(aliasName);

    // The alias is linked to the host only after every check has passed, so a rejected request
    // never creates the link.
    host.addHostAliases(alias);

    // return new value
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("alias-creation");

    out.startObject("alias");
    out.field("id", alias.getId().longValue());
    out.field("name", alias.getName());
    out.endObject();

    out.endObject();
    out.flush();
  }
}
