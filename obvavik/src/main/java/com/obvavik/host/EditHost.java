/*
 * Updates a host's external flag and optionally renames it, after an administrator permission
 * check. The host is found by lower-cased name, and the external parameter changes the flag only
 * when it is exactly "true" or "false". A given new_name is lower-cased, validated with
 * Hosts.checkHostName and checked against hosts and aliases before it is applied. The resulting
 * host is written under host-modification.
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
@Output(types = { OutputType.JSON, OutputType.XML })
public class EditHost implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    String hostName = req.getParameter(StandardParameters.name);
    String newHostName = req.getParameter(StandardParameters.new_name);
    String external = req.getParameter(StandardParameters.external);

    hostName = hostName.toLowerCase();

    Host host = DatabaseQuery.getHostByName(db, hostName);
    if (host == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Host " + hostName + " was not found.");
      return;
    }

    // Any other value, including null or "TRUE", leaves the flag unchanged, because the comparison
    // is case-sensitive.
    if ("true".equals(external)) {
      host.setExternal(Boolean.TRUE);
    } else if ("false".equals(external)) {
      host.setExternal(Boolean.FALSE);
    }

    // Without new_name, the rename, its checks and Hosts.hostModified are all skipped.
    if (newHostName != null) {
    	newHostName = newHostName.toLowerCase();

    	// The external flag has already been set on the host object before this check can return
    	// early.
    	if (!Hosts.checkHostName(newHostName, res))
    		return;

    	// check if host exists
    	if (DatabaseQuery.getHostByName(db, newHostName) != null || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
    		// Renaming a host to its current name also reaches this error, because the lookup
    		// finds the host itself.
    		res.setError(GeneratorStatus.BAD_REQUEST, "The host name is already in use.");
    		return;
    	}

    	host.setName(newHostName);

    	// Called only after a rename; changing external alone does not call it.
    	Hosts.hostModified(req, tr);
    }

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("host-modification");

    out.writeHost(host);

    out.endObject();
    out.flush();
  }
}
