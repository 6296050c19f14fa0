/*
 * Serves a paged list of hosts, as JSON or XML, to users with the admin-system role. process reads
 * the external flag and the paging parameters, asks DatabaseQuery.getAllHostsAlpha for one page,
 * and writes each returned host into a single hosts object. A failed query ends the request with a
 * server error before any output is written.
 */
package com.obvavik.host;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;

/**
 * Get all hosts
 */
@Output(types = {OutputType.JSON, OutputType.XML})
public class GetAllHosts implements Generator, SingleCheck {

  /**
   * Default number of results per page
   */
  private static final int MAX_NB_RESULTS = 200;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The check is built from the underlying HTTP servlet request rather than from the generator
    // request.
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // No manager/visibility requirements - just admin-system role
    Logger logger = req.getLogger(this);
    // Defaults to false when the parameter is absent; the flag is passed straight to the query.
    boolean external = req.getParameter(StandardParameters.external, false);
    // Page defaults to 1 and page size to MAX_NB_RESULTS, so a request with neither asks for the
    // first page of 200 hosts; both are read as long and narrowed to int.
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();

    // Try to get all hosts
    Collection<Host> hosts;
    try {
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), external, page, pagesize);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load hosts from DB: " + ex.getMessage());
      return;
    }

    // Produce output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");
    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Host host : hosts) {
      out.writeHost(host);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
