/*
 * Lists the release links of the request's URI one page at a time. The permission step requires
 * that the group can view the URI. process reads the paging parameters, fetches that page through
 * URIRule and writes each link as a version inside a versions object.
 */
package com.obvavik.version;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.List;

/**
 * Get the versions of a URI, paged.
 */
@Requires(database=true, uri=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetURIVersions implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert group != null && uri != null;
    return new ViewURICheck(group, uri);
  }

  /**
   * @param req The servlet request
   * @param res The servlet response
   *
   * @throws DatabaseException Should a database problem a occur
   * @throws IOException Should an I/O problem a occur
   */
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Defaults are 1000 entries per page and page 1, and only a pagesize below 1 is rejected here.
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, 1000L);
    int page = (int) req.getParameter(StandardParameters.page, 1L);

    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PAGING_PARAMETER, "pagesize must be larger than 0");
      return;
    }

    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    // getReleasesForURI sets the reached flag on this object, and the flag adds a limitreached
    // field so clients know the list was capped.
    URIRule.LimitReached limit = new URIRule.LimitReached();
    List<XLink> versions = URIRule.getReleasesForURI(db, uri, null, page, pagesize, limit);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("versions");
    if (limit.reached)
      out.field("limitreached", true);

      // JSON_ONLY emits the wrapping collection only in JSON output, so XML output holds the
      // version entries directly under the versions object.
      out.startCollection("versions", OutputPrinter.CollectionOption.JSON_ONLY);
      // An empty page still produces the versions object, with an empty collection in JSON.
      for (XLink version : versions) {
        out.writeVersion(version);
      }
      out.endCollection();

    out.endObject();
    out.flush();
  }

}
