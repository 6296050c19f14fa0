/*
 * Serves the recent log entries as XML, behind an AdminSystemCheck permission, first emptying
 * every recent log filter when the clear parameter is true. Clearing happens before the snapshot
 * is taken, so a clear request returns only what was logged after the clear.
 */
package com.obvavik.content;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.RecentLogFilter;
import com.obvavik.base.logback.RecentLogs;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Prints out the recent logs, optionally clearing them first.
 */
public final class GetRecentLog implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Maybe we should empty the recent logs!
    if (req.getParameter(StandardParameters.clear, false)) RecentLogFilter.clearAll();

    // Fetch the complete recent logs to XML
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // A new snapshot is created for each request and written straight to the response printer.
    RecentLogs.newInstance().toXML(xml);
  }

}
