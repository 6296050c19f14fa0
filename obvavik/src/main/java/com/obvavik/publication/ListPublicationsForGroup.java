package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Retrieves the list of publications for the specified group.
 *
 * <p>Uses the following parameters:<dl>
 * <dt>group</dt><dd>The name of the group to get publications from</dd>
 * <dt>page</dt><dd>The page to return (used for pagination)</dd>
 * <dt>pagesize</dt><dd>The number of publications to return per page</dd>
 * </dl>
 *
 *
 * <p>Returns the following data:
 * <pre>
 * &lt;publications&gt;
 *   &lt;publication&gt;
 *     ...
 *   &lt;/publication&gt;
 * &lt;/publications&gt;
 * </pre>
 */
@Requires(database=true, group=true)
@Output(types= { OutputType.XML, OutputType.JSON })
public final class ListPublicationsForGroup implements Generator, SingleCheck, Cacheable {

  /**
   * Name of attribute in request
   */
  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForGroup.publications";

  /**
   * Default number of publications per page.
   */
  private static final int DEFAULT_MAX_NB = 100;

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> pubs = loadPublications(req);
    if (pubs == null) return null;
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, pubs);
    // Compute complex Etag for publications
    StringBuilder etag = new StringBuilder();
    for (Publication pub : pubs) {
      // Only root modification times go into the hash, so a change in page or page size alone
      // keeps the same ETag.
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    List<Publication> pubs = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);
    if (pubs == null) {
      pubs = loadPublications(req);
    }
    // Sorting runs before the null check below, so a null list reaches the sort.
    Publications.sortByTitle(pubs);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("publications");
    if (pubs != null) {
      for (Publication pub : pubs) {
        Publications.print(pub, out);
      }
    }
    out.endObject();
  }

  /**
   * Loads the list of publications in the group
   */
  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException {
    // Page defaults to 1 and page size to 100 publications.
    int page = (int)req.getParameter(StandardParameters.page, 1);
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    return DatabaseQuery.getPublicationsByGroups(req.getDatabase(), Collections.singleton(req.getGroup().getName()), page, pagesize);
  }

}
