/*
 * Starts a background `ProcessMetadataThread` that updates the metadata configuration for
 * documents of a group, for one `extension`, and returns as soon as it is queued. Permission
 * combines a view check for the requesting member with an edit check for the group. Project groups
 * are rejected before any thread is created. The response carries the thread's serialised state
 * with status `ACCEPTED`, since the work continues after the response.
 */
package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.thread.ProcessMetadataThread;

import java.io.IOException;

/**
 * A generator that can be used to enqueue a process to update the metadata configuration files
 * for documents in a group.
 *
 */
@Requires(database=true, group=true, member=true, parameters={"extension"})
public final class ProcessMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The `EditGroupCheck` for the group is passed inside a `ViewMemberCheck` built for the
    // requesting member.
    return new ViewMemberCheck(req.getMember(), new EditGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Can't do projects
    if (GroupRule.isProject(req.getGroup())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Metadata can only be processed from a group (not a project).");
      return;
    }

    // Parameters
    String extension    = req.getParameter(StandardParameters.extension);
    // Overwrite is on only for the exact value `true`; a missing parameter falls back to `false`,
    // and values such as `yes` count as false.
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));

    // Start the task
    ProcessMetadataThread thread = new ProcessMetadataThread(req.getMember().getUsername(), req.getGroup(), extension, overwrite);
    ProcessManager manager = ProcessManager.getInstance();
    // `start` hands the thread to the shared `ProcessManager`; the object written next reflects
    // the thread as it was just after being started.
    manager.start(thread);

    // Send the response
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject();

    // Return that it was enqueued
    res.setStatus(GeneratorStatus.ACCEPTED);
  }
}
