/*
 * Renders or indexes a single XLink. The permission check loads it from the "xl" parameter and
 * denies access when it is absent; otherwise it checks edit rights on the XLink's URI. process
 * loads the XLink again. Then it either renders it (translated, or processed as-is, with the
 * astask flag) with the XML declaration and DOCTYPE removed, or queues urgent indexing for the
 * request group and returns "indexed".
 */
package com.obvavik.search;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.XLink;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;

import org.obvavik.flint.IndexException;

@Requires(database=true, group=true)
public final class IndexXLink implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditXLinkCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    XLink xlink = loadXLink(req);
    if (xlink == null)
      return new ForbiddenCheck();
    else
      return new EditXLinkCheck(URIRule.getURIByXLink(xlink), xlink);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Loaded a second time; a missing XLink has already been refused by the ForbiddenCheck.
    XLink xl = loadXLink(req);

    IndexMaster master = IndexMaster.getInstance();

    boolean index = "true".equals(req.getParameter(StandardParameters.index, "true"));
    boolean translate = "true".equals(req.getParameter(StandardParameters.translate, "false"));
    // astask affects only the rendering calls and is not passed when indexing.
    boolean astask = "true".equals(req.getParameter(StandardParameters.astask, "false"));
    if (!index) {
      // or translate only
      try {
        StringWriter sw = new StringWriter();
        if (translate)
          master.translateXLink(req.getDatabase(), xl, astask, req.getGroup(), req.getParameters(), sw);
        else
          master.process(xl, astask, req.getGroup(), sw);
        String xml = sw.toString();
        // Same stripping as for URIs: text up to the first '>' of a leading declaration or DOCTYPE
        // is removed.
        if(xml.startsWith("<?xml "))
          xml = xml.substring(xml.indexOf('>') + 1);
        if(xml.trim().startsWith("<!DOCTYPE "))
          xml = xml.substring(xml.indexOf('>') + 1);
        res.getXMLWriter().writeXML(xml);
      } catch(IndexException ex) {
        req.getLogger(this).error("Failed to translate xlink {}", xl.getId());
        req.getLogger(this).error("Error is:", ex);
        // Both log lines name the XLink id; the exception is rethrown as an IOException.
        throw new IOException(ex);
      }
    } else {
      // Index it
      master.indexUrgent(req.getDatabase(), xl, Collections.singleton(req.getGroup()).iterator(),
          new PSRequester("Indexing single XLink " + xl.getId()));

      // return success
      res.getXMLWriter().emptyElement("indexed");
    }
  }

  private XLink loadXLink(GeneratorRequest req) throws DatabaseException {
    // A missing parameter becomes id -1; a null result leads to a ForbiddenCheck in the permission
    // check.
    long id = req.getParameter(StandardParameters.xl, -1L);
    return DatabaseQuery.getXLinkById(req.getDatabase(), id);
  }
}
