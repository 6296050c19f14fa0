/*
 * Lists, as XML, the external URIs of the request group on a given host, for anyone allowed to
 * view that group. The query can be filtered by type, include archived URIs and archived folders,
 * and include descendants, and is paged with a default page size of 200.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Returns a list of external URIs matching a given group and host.
 *
 */
@Requires(database=true,group=true,parameters="host")
public final class GetExternalURIsForHost implements Generator, SingleCheck {

  /**
   * Maximum number of results to return if not specified.
   */
  private static final int MAX_NB_RESULTS = 200;

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Long groupid = req.getGroup().getId();
    String host = req.getParameter(StandardParameters.host);
    String type = req.getParameter(StandardParameters.type);
    boolean includeArchived = req.getParameter(StandardParameters.archived, false);
    boolean includeArchivedFolders = req.getParameter(StandardParameters.archivedfolders, false);
    // The relationship parameter falls back to level, then to "children"; only "descendants"
    // widens the query.
    boolean includeDescendants = "descendants".equals(req.getParameter(StandardParameters.relationship, req.getParameter(StandardParameters.level, "children")));
    // Page defaults to 1 and pagesize to MAX_NB_RESULTS.
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();
    List<GroupForURI> gfus = DatabaseQuery.getExternalURIsByGroupHost(db, groupid, host, type, includeArchived, includeArchivedFolders, includeDescendants, page, pagesize, true);
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("uris");
    // When the query returns more rows than pagesize, the extra rows are not written and
    // limitreached is set.
    if (gfus.size() > pagesize)
      xml.attribute("limitreached", "true");
    for (int i = 0; i < gfus.size() && i < pagesize; i++) {
      GroupForURI gfu = gfus.get(i);
      URIXMLPrinter.toXMLExternal(gfu.getURI(), gfu, xml);
    }
    xml.closeElement();
  }

}
