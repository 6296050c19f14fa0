/*
 * Lists the process threads as XML, either for one group or for all of them. The groupid
 * parameter, defaulting to -1, chooses the mode. -1 requires the system admin check, built from
 * the servlet request, and passes null to the manager to list every thread. Any other id is looked
 * up as a group, which must pass an edit-URI check, and only that group's threads are output.
 */
package com.obvavik.thread;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generator to return the descriptions of the process threads as XML
 *
 */
@PublicAPI
public final class ListThreads implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Long groupid = req.getParameter(StandardParameters.groupid, -1L);
    // -1 is the sentinel for "no groupid given"; the boxed Long is unboxed for the comparison.
    if (groupid == -1L) {
      return new AdminSystemCheck(req.getHttpServletRequest());
    } else {
      // The looked-up group is handed to EditURICheck as is, even when no group has that id.
      Group group = DatabaseQuery.getGroupById(req.getDatabase(), groupid);
      return new EditURICheck(group);
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    ProcessManager manager = ProcessManager.getInstance();
    Long groupid = req.getParameter(StandardParameters.groupid, -1L);
    // Output
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // The sentinel is mapped back to null here, so groupid=7 lists group 7 while an absent groupid
    // lists all threads.
    manager.outputThreadsForGroup(groupid == -1 ? null : groupid, xml);
    xml.flush();
  }

}
