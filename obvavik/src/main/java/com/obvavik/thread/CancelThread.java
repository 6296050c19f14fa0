/*
 * Cancels a running process thread named by the "threadid" parameter and answers with an empty
 * thread-cancel element. When the request carries a group, the caller needs edit rights in that
 * group and the thread must belong to it; without a group, admin system permission is needed.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Cancels a thread cleanly through all the different stages. Some places might not support
 * cancelling threads, but we are trying to make it consistent.
 */
@Requires(parameters="threadid")
@PublicAPI
public final class CancelThread implements Generator, SingleCheck{

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group gp = req.getGroup();
    if (gp == null) return new AdminSystemCheck();
    return new EditURICheck(gp); // cancel - so we assume that the checks were always made before scheduling the thread
  }
  
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException{
    ProcessManager manager = ProcessManager.getInstance();
    String tid = req.getParameter(StandardParameters.threadid);
    ProcessThread t = manager.getThread(tid);
    
    // An ID with no matching thread skips the group check, goes straight to manager.cancel, and
    // still gets the thread-cancel reply.
    if (t != null){
      Group group = req.getGroup();
      // A thread of another group is reported as NOT_FOUND and is not cancelled.
      if (group != null && !group.getId().equals(t.getGroupID())){
        res.setError(GeneratorStatus.NOT_FOUND, "There are no threads in group "+group.getName()+" with ID "+tid);
        return;
      }
    }
    
    manager.cancel(tid);
    
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.emptyElement("thread-cancel");
    xml.flush();
  }

}
