/*
 * Counts URIs in standard format for a system administrator and, unless start_thread is "false",
 * starts a background ResolveStandardThread told that total. The count is taken first, so that it
 * can seed the thread and also answer the count-only request.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generator to manually change the standard of existing URIs
 **/
@Requires(member=true, database=true)
@PublicAPI
public final class ResolveStandard implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    long total = DatabaseQuery.getNumberURIsStandardFormat(db);
    // Any value other than "false", including no value at all, starts the thread.
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      ResolveStandardThread thread = ResolveStandardThread.newInstance(req.getMember().getUsername());
      thread.setTotalDocuments(total);

      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // The response wraps the thread's own XML in a standard-resolution element and returns
      // ACCEPTED, because the work continues after the request ends.
      XMLWriter w = new XMLWriterImpl(res.getPrinter());
      w.openElement("standard-resolution");
      thread.toXML(w);
      w.closeElement();

      res.setStatus(GeneratorStatus.ACCEPTED);

    } else {
      // Count-only mode writes a bare total-uris element, e.g. "<total-uris>42</total-uris>".
      res.getPrinter().write("<total-uris>"+total+"</total-uris>");
    }
  }
}
