/*
 * Lets an authenticated member clear their cached user details on the server and, optionally, set
 * in their HTTP session whether archived groups are shown. It then writes an empty "reset-session"
 * object.
 */
package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Resets the member's session.
 *
 * <p>Removes the user details from the server and optionally sets whether archived groups are displayed.
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@PublicAPI
public final class ResetSession implements Generator, SingleCheck {

  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // AuthenticatedInternalCheck guards this generator, and the code relies on an authenticated
    // member being present.
    Member mem = req.getAuthenticatedMember();
    // Remove the user details cache
    UserDetailsManager user_manager = new UserDetailsManager();
    // Removing the cache entry forces the member's details to be built again on their next
    // request.
    user_manager.remove(mem.getId());
    // Display archived groups
    String displayArchived = req.getParameter(StandardParameters.displayarchived);
    if (displayArchived != null) {
      // Any value other than "true", such as "false" or "1", turns archived groups off; omitting
      // the parameter leaves the session setting unchanged.
      SecurityUtils.setArchivedGroups("true".equals(displayArchived), req.getHttpServletRequest().getSession());
    }
    // Print the output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("reset-session");
    out.endObject();
    out.flush();
  }

}
