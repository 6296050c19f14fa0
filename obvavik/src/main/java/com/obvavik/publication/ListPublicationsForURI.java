/*
 * Lists the publications linked to the request URI within the request group, printed as a
 * "publications" collection. getETag loads the list, stores it as a request attribute and hashes
 * the root-modified values. process prints that stored list, or loads it again when the attribute
 * is absent. With rootonly the result is at most the single publication whose root is the URI.
 * Otherwise it holds the ancestor publications visible to the member, sorted by title before being
 * returned, so the ETag and the output share the same order.
 */
package com.obvavik.publication;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Publication;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Returns a list of publications associated with a URI.
 *
 */
@Requires(database=true,uri=true,group=true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class ListPublicationsForURI implements Generator, SingleCheck, Cacheable {

  // Request-attribute key used to pass the loaded list from getETag to process.
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.publication.ListPublicationsForURI.publications";

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException, IOException {
    List<Publication> pubs = loadPublications(req);
    // The list is stored even when empty, so process does not query again.
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pubs);

    // Loop through the publications
    StringBuilder etag = new StringBuilder();
    // Because the list is already sorted, the ETag also changes when titles reorder it, not only
    // when a root is modified.
    for (Publication pub : pubs) {
      etag.append(pub.getRootModified()).append('|');
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access depends on the request's group and URI, not on the member.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    List<Publication> pubs = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    // if not cached
    if (pubs == null) {
      pubs = loadPublications(req);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("publications");
    for (Publication pub : pubs) {
      Publications.print(pub, out);
    }
    out.endCollection();

    // Flushes so the whole collection is written before the generator returns.
    out.flush();
  }

  private List<Publication> loadPublications(GeneratorRequest req) throws DatabaseException, IOException {
    // Check if we need the root publications only
    if (req.getParameter(StandardParameters.rootonly, false)) {
      Publication pub = DatabaseQuery.getPublicationByRootURIGroup(req.getDatabase(), req.getURI(), req.getGroup());
      // A missing root publication gives an empty list rather than null.
      return pub == null? Collections.emptyList() : Collections.singletonList(pub);
    }

    // Get the publications (@transclusions=true includes those referenced via transclusions)
    boolean transclusions = req.getParameter(StandardParameters.transclusions, false);
    List<Publication> pubs;
    try {
      // Requests without a member fall back to the default user details, so anonymous access still
      // resolves visibility.
      UserDetails userdetails = req.getMember() == null? SecurityUtils.getDefaultUserDetails() :
          SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
      pubs = Publications.getAncestorPublications(req.getDatabase(), req.getURI(), userdetails, transclusions);
    } catch (FoundationException ex) {
      // Wrapped so that the failure fits the IOException that getETag and process declare.
      throw new IOException("Failed to load publications", ex);
    }

    // Sort the list by title
    Publications.sortByTitle(pubs);
    return pubs;
  }
}
