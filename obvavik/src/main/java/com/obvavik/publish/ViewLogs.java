/*
 * Keeps a deprecated generator registered, but its process method writes nothing. Only the
 * permission check still has an effect on a request.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Deprecated log viewer which no longer produces any output.
 */
@Deprecated
public final class ViewLogs implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Asking for all groups requires the admin system check. Otherwise the caller needs view
    // rights on the request's group.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck();
    return new ViewGroupCheck(req.getGroup());
  }

  /**
   * The body is empty, so the generator response gets no content.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
  }

}
