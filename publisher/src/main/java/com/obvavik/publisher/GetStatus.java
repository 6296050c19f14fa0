/*
 * Serves the current messages of publish processes as XML, only to users who pass an admin system
 * check. The optional ps-processId parameter holds comma-separated process IDs. They are passed to
 * the publish manager's peek as a list, or as null when the parameter is absent. Each returned
 * buffer is then copied into one status element.
 */
package com.obvavik.publisher;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.publisher.core.PublishManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * For an overview on build and publish processes.
 */
public final class GetStatus implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String processIDs = req.getParameter("ps-processId");
    Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(processIDs == null? null : Arrays.asList(processIDs.split(",")));
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("status");
    for (String key : msgs.keySet()) {
      // Buffers are written as raw XML, not escaped text, so each must already hold well-formed
      // markup.
      xml.writeXML(msgs.get(key).toString());
    }
    xml.closeElement();
  }

}
