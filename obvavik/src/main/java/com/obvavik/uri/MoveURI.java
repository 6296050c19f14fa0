/*
 * Moves a URI to a new location and optionally renames it, handing the work to a MoveURIThread.
 * Permission checks require edit rights on the URI, on each destination named by destination_uri
 * or destination_guri, and on the group when comment groups are given. process checks the name and
 * configures the thread. A folder move then runs in the background and the request answers
 * ACCEPTED with the thread's state. Any other move runs inline in the request transaction and
 * answers with the moved URI, or aborts the transaction on failure.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generator to move an existing URI to a new path.
 *
 */
@Requires(member=true, group=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
@PublicAPI
public final class MoveURI implements Generator, MultipleCheck {

  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    List<PermissionCheck> checks = new ArrayList<PermissionCheck>();
    checks.add(new EditURICheck(req.getURI()));
    // -1 means the parameter is absent; destination_uri is looked up as a URI and destination_guri
    // as a group URI.
    long id = req.getParameter(StandardParameters.destination_uri, -1L);
    if (id != -1)
      checks.add(new EditURICheck(DatabaseQuery.getURIById(req.getDatabase(), id)));
    id = req.getParameter(StandardParameters.destination_guri, -1L);
    if (id != -1)
      checks.add(new EditURICheck(DatabaseQuery.getGroupURIById(req.getDatabase(), id)));
   // Any non-empty comment_groups value requires edit rights on the request's group.
   String commentgroups = req.getParameter(StandardParameters.comment_groups, "");
    if (!commentgroups.isEmpty())
      checks.add(new EditGroupCheck(req.getGroup()));
    return checks;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {

    String newName = req.getParameter(StandardParameters.name);
    // An empty name keeps the current name, as MoveURIThread reads it.
    if (newName != null && !newName.isEmpty() && newName.charAt(0) == '.') {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "File name cannot start with a '.'.");
      return;
    }

    URI uri = req.getURI();
    Group grp = req.getGroup();
    Database db = req.getDatabase();
    Long uriid = uri.getId();

    String group_param = req.getParameter(StandardParameters.comment_groups, "");
    // Comma-separated names, e.g. "a,b" gives ["a", "b"]; an empty or absent parameter gives an
    // empty list.
    List<String> commentGroups = "".equals(group_param) ? new ArrayList<String>() : Arrays.asList(req.getParameter(StandardParameters.comment_groups, "").split(","));

    MoveURIThread thread = MoveURIThread.newInstance(false, req.getMember().getUsername(), grp);
    thread.addURIToMove(uriid, newName);
    thread.setCommentGroups(commentGroups);
    // Both destinations are passed as given, including -1 when absent.
    thread.setDestinationURIID(req.getParameter(StandardParameters.destination_uri, -1L));
    thread.setDestinationGroupURIID(req.getParameter(StandardParameters.destination_guri, -1L));

    // Folders run asynchronously; the response carries the thread's printed state rather than the
    // moved URI.
    if ("folder".equals(uri.getType())) {
      // start in a separate thread
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      res.setStatus(GeneratorStatus.ACCEPTED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("uri-move");
      thread.print(out);
      out.endObject();
      out.flush();

    } else {

      ProcessManager manager = ProcessManager.getInstance();
      // The thread is registered with the manager and then run on the request's own database and
      // transaction, so its changes commit or abort with the request.
      manager.prepareForStart(thread, true);
      if (!thread.run(db, req.getTransaction())) {
        res.setError(GeneratorStatus.BAD_REQUEST, thread.getCurrentStatus().getMessage());
        // Aborting discards whatever the failed move already wrote in this transaction.
        req.getTransaction().abort();

      } else {
        UniversalPrinter out = res.getUniversalWriter();
        out.startObject("uri-move");
        // The URI is read again by id so the response shows it after the move.
        out.writeURI(DatabaseQuery.getURIById(db, uriid));
        out.endObject();
        out.flush();
      }

      // Reached on success and failure alike.
      manager.clearIfFinished(thread.getThreadID());
    }
  }

}
