/*
 * Lists the publications reachable through the requesting member's groups, as XML or JSON. getETag
 * loads the list once, keeps it in a request attribute and hashes it. process reuses that
 * attribute when it is present, otherwise it loads the list again. It then sorts by title and
 * prints every publication inside a single "publications" object. Paging comes from the page and
 * pagesize parameters.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Requires(database=true,member=true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class ListPublicationsForMember implements Generator, SingleCheck, Cacheable {

  // Request-attribute key that hands the list loaded by getETag to process within the same
  // request, saving a second query.
  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForMember.publications";

  // Page size used when the request has no pagesize parameter.
  private static final int DEFAULT_MAX_NB = 100;

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> pubs = loadPublications(req);
    // A null list gives no ETag and stores nothing, so process will query again.
    if (pubs == null) return null;

    // save in the request for processing
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, pubs);

    // Loop through the publications
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      // Every root-modified value is followed by '|', so two publications with values A and B hash
      // the string "A|B|". Any change to a root makes the ETag change.
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The attribute is set only by getETag, so it is null when getETag was not called for this
    // request.
    List<Publication> pubs = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);

    // if not cached
    if (pubs == null) {
      pubs = loadPublications(req);
    }

    Publications.sortByTitle(pubs);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("publications");
    // A null list still yields an empty "publications" object.
    if (pubs != null) {
      for (Publication pub : pubs) {
        Publications.print(pub, out);
      }
    }
    out.endObject();
  }

  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {
    // The keys of the member's user-details flags serve as the group list for the query.
    List<String> groups = new ArrayList<>(SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId()).flags().keySet());
    // Parameters are read as long and narrowed to int; the page defaults to 1.
    int page     = (int)req.getParameter(StandardParameters.page,     1L);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    return DatabaseQuery.getPublicationsByGroups(req.getDatabase(), groups, page, pagesize);
  }

}
