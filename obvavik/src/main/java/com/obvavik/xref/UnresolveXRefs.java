/*
 * Runs an UnresolveXRefsThread for a single archived URI and reports the thread's state as XML or
 * JSON. The permission check refuses external URIs and otherwise combines the member check with
 * edit rights on the URI in the request group. Folders are handed to the ProcessManager in the
 * background and answered with ACCEPTED. Any other URI is processed at once within the request's
 * own database and transaction.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.thread.UnresolveXRefsThread;

import java.io.IOException;

/**
 * Un-Resolve crossrefs based on URI.
 *
 */
@Requires(group = true, member = true, uri=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class UnresolveXRefs implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // check not external URI
    URI uri = req.getURI();
    // External URIs are refused before any member or group check is built.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    // check permissions
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    Member member = req.getMember();
    Group group = req.getGroup();
    Database db = req.getDatabase();
    if (member == null || uri == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.OBJECT_NOT_FOUND, "Missing member or URI");
      return;
    }

    // Make sure that the URI is archived
    if (!URIRule.isArchived(uri)) {
      // Only archived URIs go on; any other URI gets NOT_ARCHIVED and no thread is created.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.NOT_ARCHIVED);
      return;
    }

    // ok lets run this in a separate tread so use a manager
    UnresolveXRefsThread thread = UnresolveXRefsThread.newInstance(member.getUsername(), group);
    thread.addURI(uri.getId());
    ProcessManager manager = ProcessManager.getInstance();

    // if it's a folder simply start the thread else run now
    if (URIRule.isFolder(uri)) {
      // The folder run continues in the background, so the state printed below is whatever the
      // thread holds at this moment.
      manager.start(thread);
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else if (!manager.runNow(thread, () -> thread.run(db, req.getTransaction()))) {
      // When runNow reports failure, the request's transaction is aborted and the thread's current
      // status message becomes the error text.
      req.getTransaction().abort();
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PROCESS_FAILED, thread.getCurrentStatus().getMessage());
    }

    // The thread state is written in every case that reaches here, including after a failed
    // immediate run.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("xref-unresolve");
    thread.print(out);
    out.endObject();
    out.flush();
  }

}
