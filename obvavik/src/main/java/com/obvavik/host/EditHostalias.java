/*
 * Renames a host alias after an administrator permission check. The alias is found by its
 * lower-cased name, and NOT_FOUND is returned if none matches. A present new_name is lower-cased,
 * validated with Hosts.checkHostName, rejected if any host or alias already uses it, then applied
 * with setName. The alias's id and name are written under alias-modification whether or not a
 * rename happened.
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
public class EditHostalias implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    String aliasName = req.getParameter(StandardParameters.name);
    String newAliasName = req.getParameter(StandardParameters.new_name);

    aliasName = aliasName.toLowerCase();

    HostAlias alias = DatabaseQuery.getHostAliasByName(db, aliasName);

    if (alias == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host alias " + aliasName + " was not found.");
      return;
    }

    // Without new_name nothing changes, and the current alias is echoed back.
    if (newAliasName != null) {
    	newAliasName = newAliasName.toLowerCase();
    	if (!Hosts.checkHostName(newAliasName, res))
    		return;

    	// check if host exists
    	if (DatabaseQuery.getHostByName(db, newAliasName) != null || DatabaseQuery.getHostAliasByName(db, newAliasName) != null) {
    		// Renaming an alias to its current name also reaches this error, because the alias
    		// lookup finds the alias itself.
    		res.setError(GeneratorStatus.BAD_REQUEST, "The host alias name is already in use.");
    		return;
    	}

    	// No Hosts.hostModified call follows, unlike a host rename.
    	alias.setName(newAliasName);
    }

    // return new value
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("alias-modification");

    out.startObject("alias");
    out.field("id", alias.getId().longValue());
    out.field("name", alias.getName());
    out.endObject();

    out.endObject();
    out.flush();
  }
}
