/*
 * Registers the publisher with the current admin's identity and session, then prints whether the
 * publisher is set up. Setup only runs when the "setup" parameter is "true", so a request without
 * it just reports the current state.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Setup the publisher with access to the local instance.
 */
@Requires(database=true, member=true)
public final class SetupPublisher implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only callers that pass the admin system check may run this generator.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Member admin = req.getAuthenticatedMember();
    String jsessionid = req.getHttpServletRequest().getSession().getId();
    Database db = req.getDatabase();
    if ("true".equals(req.getParameter("setup"))) {
      PublisherUtils.setup(admin.getId(), jsessionid, db);
    }
    // The registered attribute reflects the state after any setup done above.
    res.getPrinter().print("<publisher-setup registered=\""+PublisherUtils.isSetup(db)+"\" />");
  }

}
