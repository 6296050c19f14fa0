/*
 * Reports, as XML, the progress of one process thread that ProcessManager finds by the threadid
 * parameter. If no thread has that id, the permission step applies no check so that process can
 * answer NOT_FOUND. Otherwise the caller must pass a view-member check on the member who owns the
 * thread. When the request carries a group, process also requires the thread to belong to it, and
 * it asks the manager to clear the thread if it has finished before writing it out.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;

/**
 * Generator to return the progress of a process thread as XML
 *
 */
@Requires(parameters = "threadid")
@PublicAPI
public final class GetThreadProgress implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String tid = req.getParameter(StandardParameters.threadid);
    ProcessThread thread = ProcessManager.getInstance().getThread(tid);
    // An unknown id gets NoCheck, so the NOT_FOUND reply in process can be reached.
    if (thread == null) return new NoCheck();
    else return new ViewMemberCheck(DatabaseQuery.getMemberByUsername(req.getDatabase(), thread.getUsername()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ProcessManager manager = ProcessManager.getInstance();
    String tid = req.getParameter(StandardParameters.threadid);
    ProcessThread t = manager.getThread(tid);
    if (t != null) { // Get results
      Group group = req.getGroup(); // Check the groupid is ok (needed?)
      // With no group in the request, any thread id is accepted; with a group, the thread's group
      // id must equal the group's id.
      if (group == null || group.getId().equals(t.getGroupID())) {
        // Remove process
        manager.clearIfFinished(tid);
        res.getPrinter().write(t.toXML());
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, "There are no threads in group "+group.getName()+" with ID "+tid);
      }
    } else res.setError(GeneratorStatus.NOT_FOUND, "There are no threads with ID "+tid);
  }

}
