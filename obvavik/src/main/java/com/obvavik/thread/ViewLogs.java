package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Generator for viewing logs; it writes no output.
 *
 * <p><b>Request parameters:</b>
 * <ul>
 *   <li><i>allgroups</i> boolean - Whether the logs across all groups are requested.</li>
 * </ul>
 *
 * @deprecated This generator no longer produces any output.
 */
@Deprecated
public final class ViewLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact lowercase string "true" asks for all groups and requires a system
    // administrator. Anything else needs edit rights on the request group.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
      return new AdminSystemCheck();
    } else
      return new EditURICheck(req.getGroup());
  }

  /**
   * The permission check above still applies even though the response stays empty.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Intentionally writes nothing
  }

}
