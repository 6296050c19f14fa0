/*
 * Serves the publish scheduler's events as XML to system administrators, and can reload them from
 * the WEB-INF folder first. getETag hashes the same XML that process prints, so the cache key
 * changes whenever any event's XML output changes. When the reload-schedule parameter is present,
 * getETag returns null so that the request is not answered from cache.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This service retrieves information regarding events that should be executed in the background.
 *
 */
public final class PublishSchedulerEvents implements Generator, SingleCheck, Cacheable {

  /**
   * System Administrator access level required for this service.
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    // The parameter only has to be present, whatever its value, for the ETag to be dropped.
    if (req.getParameter("reload-schedule") != null)
      return null;

    String xml = getXML();
    return MD5.hash(xml);
  }

  /**
   * Processes the selected parameters.
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Only the exact value "true" reloads the events; any other value just disables the ETag.
    if ("true".equals(req.getParameter("reload-schedule"))) {
      PublishScheduler.reloadAllEvents(new File(req.getHttpServletRequest().getServletContext().getRealPath("/WEB-INF")));
    }
    res.getPrinter().print(getXML());
  }

  private String getXML() throws IOException {
    StringWriter writer = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(writer);

    // The root schedule element holds one child per event, and each event writes its own XML.
    xml.openElement("schedule");
    for (PublishEvent event : PublishScheduler.getInstance().getEvents()) {
      event.toXML(xml);
    }
    xml.closeElement();

    return writer.toString();
  }

}
