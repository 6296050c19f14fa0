/*
 * Serves a paged list of external hosts, as XML or JSON, to callers that pass the admin-system
 * check. It follows the same steps as the all-hosts listing, but it always passes true as the
 * external flag, so the client cannot widen the query. A query failure is logged and reported as a
 * server error, and no host output is produced.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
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
 * Get all external hosts - highly restricted.
 */
@Requires(database = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetExternalHosts implements Generator, SingleCheck {

  /**
   * Default number of results per page
   */
  private static final int MAX_NB_RESULTS = 200;

  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Unlike GetAllHosts, the check is created without the servlet request, and the
    // ContentPermission annotation above names the same check class.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    // Missing parameters give page 1 and a page size of 200.
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();

    // Try to load all external hosts
    Collection<Host> hosts;
    try {
      // The third argument is fixed to true here instead of coming from an external parameter.
      hosts = DatabaseQuery.getAllHostsAlpha(req.getDatabase(), true, page, pagesize);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load external hosts from DB: " + ex.getMessage());
      // Returning here leaves the response holding only the error set above.
      return;
    }

    // Produce output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");
    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Host host : hosts) out.writeHost(host);
    out.endCollection();
    out.endObject();
    out.flush();

  }

}
