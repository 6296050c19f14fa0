/*
 * Starts a background job that applies the group's sharing setting, run under the calling member's
 * username, and answers at once with status 202. When the optional guriid and uriid parameters are
 * given, they are handed to the job as a non-default group URI and URI, with -1 marking each one
 * absent. The response wraps the thread's printed state in a "uri-sharing" object.
 */
package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.thread.ApplySharingThread;

import java.io.IOException;

/**
 * Apply Sharing setting of the group to every files in the group.
 *
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class ApplySharing implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    ApplySharingThread thread = ApplySharingThread.newInstance(req.getMember().getUsername(), req.getGroup());

    // An absent parameter falls back to -1, which skips the setter and leaves the thread on its
    // defaults.
    Long guriid = req.getParameter(StandardParameters.guriid, -1L);
    if (guriid != -1L) {
      thread.setNonDefaultGuri(guriid);
    }

    Long uriid = req.getParameter(StandardParameters.uriid, -1L);
    if (uriid != -1L) {
      thread.setNonDefaultUri(uriid);
    }

    ProcessManager manager = ProcessManager.getInstance();
    // The thread is started before anything is printed, so the printed state is the thread's state
    // just after start.
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("uri-sharing");
    thread.print(out);
    out.endObject();

    // ACCEPTED is set once the output is written, since the job carries on after the response.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
