/*
 * Lists the external hosts of the request's group one page at a time, for callers allowed to view
 * that group. The group comes from the request, as the Requires annotation demands, and its ID
 * drives DatabaseQuery.getExternalHostsByGroup. Unlike the other host listings, the output is
 * capped at the page size and flags when the query returned more hosts than that.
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
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Host;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

/**
 * Get external hosts for a given group - essentially a variant of GetExternalHosts,
 * but restricted according to permissions.
 */
@Requires(group = true, database = true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class GetExternalHostsForGroup implements Generator, SingleCheck {

  /**
   * Default number of results per page
   */
  private static final int MAX_NB_RESULTS = 200;

  @ContentPermission(ViewGroupCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The check is tied to the same group whose ID is later passed to the query.
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Logger logger = req.getLogger(this);
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();

    // Try to get the external hosts of the group
    List<Host> hosts;
    try {
      hosts = DatabaseQuery.getExternalHostsByGroup(req.getDatabase(), req.getGroup().getId(), page, pagesize, true);
    } catch (QueryFailedException ex) {
      logger.error("Failed to load all hosts", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load hosts from DB: " + ex.getMessage());
      return;
    }

    // Produce output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("hosts");
    // For example, with the default page size of 200 and 201 hosts returned, limitreached is
    // written as true; with 200 or fewer the field is left out entirely.
    if (hosts.size() > pagesize) {
      out.field("limitreached", true);
    }
    out.startCollection("hosts", OutputPrinter.CollectionOption.JSON_ONLY);
    // The loop stops at whichever is smaller, pagesize or the list size, so 201 returned hosts
    // still yield only 200 entries.
    for (int i = 0 ; i < pagesize && i < hosts.size(); i++) {
      out.writeHost(hosts.get(i));
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
