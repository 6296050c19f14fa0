/*
 * Serves one publication as XML or JSON, chosen by the publicationid parameter within the host of
 * the request group's default group URI. getETag, getPermissionCheck and process each look first
 * for the publication cached as a request attribute and load it only when it is absent. The first
 * two store what they load, so later calls in the same request reuse it. The ETag is the
 * publication's root modified value, and access is checked against the publication's XLink. A
 * publication that cannot be found gets no ETag, a NoCheck, and a not-found error from process.
 */
package com.obvavik.publication;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Publication;

import java.io.IOException;

@Requires(database=true, group=true, parameters= { "publicationid" })
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetPublication implements Generator, SingleCheck, Cacheable {

  /**
   * Name of attribute in request
   */
  private static final String PUBLICATION_ATTRIBUTE = "com.obvavik.publication.GetPublication.publication";

  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null) {
      pub = loadPublication(req);
    }
    if (pub == null) return null;
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    // Any change to the root modified value gives a new ETag.
    return String.valueOf(pub.getRootModified());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null) {
      pub = loadPublication(req);
    }
    // With no matching publication, a NoCheck replaces the XLink check and process reports the
    // not-found error.
    if (pub == null) return new NoCheck();
    req.getHttpServletRequest().setAttribute(PUBLICATION_ATTRIBUTE, pub);
    return new ViewXLinkCheck(DatabaseQuery.getXLinkById(req.getDatabase(), pub.getXLinkId()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Publication pub = (Publication)req.getHttpServletRequest().getAttribute(PUBLICATION_ATTRIBUTE);
    if (pub == null) {
      pub = loadPublication(req);
    }
    if (pub == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid publicationid");
    } else {
      Publications.print(pub, res.getUniversalWriter());
    }
  }

  private Publication loadPublication(GeneratorRequest req) throws DatabaseException {
    // The lookup uses the host of the group's default group URI, so a publication ID is resolved
    // only within that host.
    Host host = GroupURIRule.getDefaultGroupURI(req.getGroup()).getHost();
    String publicationid = req.getParameter(StandardParameters.publicationid);
    return DatabaseQuery.getPublicationByPublicationIDHost(req.getDatabase(), publicationid, host);
  }

}
