/*
 * Restarts mail handling by stopping it and then initialising it again from the servlet context,
 * and replies with a fixed mailserver-restart element. Only callers that pass AdminSystemCheck may
 * run it.
 */
package com.obvavik.system;

import com.obvavik.Initialise;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.properties.Settings;

import java.io.IOException;

/**
 * Restarts the mail server.
 *
 */
public final class RestartMailServer implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  /**
   * @throws IOException if any error occurs while processing the output
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Stop runs before init, so the new mail setup is created only after the old one has been shut
    // down.
    Initialise.stopMail();
    Initialise.initMail(Settings.getServletContext());
    // Return content
    res.getPrinter().print("<mailserver-restart/>");
  }
}
