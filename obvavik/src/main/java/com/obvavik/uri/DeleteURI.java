package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DeleteURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;

/**
 * Deletes a URI.
 */
@Requires(group = true, member = true, uri = true)
@Output(types = { OutputType.XML, OutputType.JSON })
@PublicAPI
public final class DeleteURI implements Generator, SingleCheck {

  /**
   * Returns the permission check required complete this request.
   *
   * @param req the request
   *
   * @throws DatabaseException if thrown by the database during the query.
   */
  @Override
  @ContentPermission(DeleteURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new DeleteURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Delete the specified URI.
   *
   * <p>If the URI is a folder, the deletion will be done asynchronously via a process thread and status messages.
   *
   * <p>If the URI is not a folder, the deletion is synchronous
   *
   * <pre>
   * DELETE /uri/XGk8JVWkTQ1/delete?
   * </pre>
   *
   * @param req The request
   * @param res The response to send back
   *
   * @throws IOException       If thrown by the transformation.
   * @throws DatabaseException If thrown by the database during the query.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri = req.getURI();
    Group grp = req.getGroup();
    Long uriid = uri.getId();

    // The same thread object serves both paths; only folders run it in the background.
    DeleteURIThread thread = new DeleteURIThread(req.getMember().getUsername(), grp);
    thread.addURIToDelete(uriid);

    // build the response
    UniversalPrinter out = res.getUniversalWriter();
    if ("folder".equals(uri.getType())) {

      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // The status is ACCEPTED because the folder deletion is still running when the response is
      // written.
      res.setStatus(GeneratorStatus.ACCEPTED);
      out.startObject("uri-delete");
      thread.print(out);
      out.endObject();

    } else {

      // Register the processing thread without starting it
      ProcessManager manager = ProcessManager.getInstance();
      // The thread is registered so its status can be tracked, but it is not started on its own
      // worker.
      manager.prepareForStart(thread, true);

      // Execute the thread using the existing transaction and database connection
      if (!thread.run(req.getDatabase(), req.getTransaction())) {
        req.getTransaction().abort();
        // The thread's last status message explains why the delete failed.
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
      } else {
        out.startObject("uri-delete");
        out.endObject();
      }
      // Removes the registration whether the run succeeded or failed, so inline deletes do not
      // linger in the process manager.
      manager.clearIfFinished(thread.getThreadID());
    }
    out.flush();
  }

}
