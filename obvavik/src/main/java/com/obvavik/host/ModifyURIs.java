/*
 * Starts a process, run through ProcessManager, that changes the URIs of a named host; only
 * logged-in members who pass the admin-system check can start it. The process is set up from the
 * request parameters and handed to the manager. Its state is then printed straight away inside a
 * host-update object, so the response describes the started process rather than its result.
 */
package com.obvavik.host;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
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
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.thread.HostModifyURIsThread;

import java.io.IOException;

@Requires(member = true, parameters = "host")
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ModifyURIs implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    HostModifyURIsThread thread = new HostModifyURIsThread(req.getMember().getUsername(), req.getParameter(StandardParameters.host));
    thread.setNewScheme(req.getParameter(StandardParameters.scheme));
    // A port of -1 means none was given; only other values are cast to int and set on the process.
    long port = req.getParameter(StandardParameters.port, -1L);
    if (port != -1)
      thread.setNewPort((int)port);

    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("host-update");
    thread.print(out);
    out.endObject();

    // ACCEPTED signals that the request was taken on while the work may still be running.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
