/*
 * Lists as XML the reverse cross-references that point at a URI, one page at a time, limited to
 * the groups named in the requesting member's user-details flags. Process checks the paging
 * parameters and resolves the member's groups. It then runs one paged query and, unless the
 * first-page administrator shortcut applies, a separate count query. Finally it writes each link,
 * up to the page size, inside a reversexrefs element.
 */
package com.obvavik.xref;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * <p>
 * Returns a list of all reverse xrefs for a URI.
 *
 */
@Requires(uri = true, member = true, database = true)
@PublicAPI
public final class ListURIReverseXRefs implements Generator, SingleCheck {

  /**
   * Maximum number of results
   */
  private static final int MAX_NB_RESULTS = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database   db    = req.getDatabase();
    URI        uri  = req.getURI();
    Member     user  = req.getMember();
    int        page = (int)req.getParameter(StandardParameters.page, 1L);
    // Page size defaults to 1000 and is capped at MAX_NB_RESULTS, so a requested 5000 becomes
    // 1000; zero or negative values get through the cap and are rejected below.
    int        pagesize = (int)Math.min(req.getParameter(StandardParameters.pagesize, 1000L), MAX_NB_RESULTS);

    if (page < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PAGING_PARAMETER, "Parameter page must be larger than 0");
      return;
    }

    if (pagesize < 1) {
      res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PAGING_PARAMETER, "Parameter pagesize must be larger than 0");
      return;
    }

    // The same flags map decides administrator status, and its keys are taken as the group names
    // to filter by.
    UserDetails userdetails = new UserDetailsManager().get(db, user.getId(), false);
    boolean admin = MemberRule.isAdministrator(userdetails.flags());
    Collection<String> grps = new ArrayList<>(userdetails.flags().keySet());
    // Replace keys by group names
    Collection<Group> groups = GroupRule.getGroupsByNames(db, grps);

    // List of reverse xrefs
    List<XLink> reversexrefs = DatabaseQuery.getReverseXRefsByURIGroups(db, uri.getId(), groups, page, pagesize, true);
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("reversexrefs");
    // count total reverse xrefs
    int countAll = (admin && reversexrefs.size() <= pagesize) && page == 1 ?
        reversexrefs.size():
        DatabaseQuery.getReverseXRefCountByURI(db, uri);
    xml.attribute("count-all-groups", countAll);
    // The query can return more rows than pagesize; only this attribute reports that surplus.
    if (reversexrefs.size() > pagesize)
      xml.attribute("limitreached", "true");

    // List the reverse xrefs, results beyond the page size only flag that the limit was reached
    for (int i = 0; i < reversexrefs.size() && i < pagesize; i++) {
      XLink xl = reversexrefs.get(i);
      XRef xref = new XRef(xl);
      xref.reverseXRefToPSML(xml, true);
    }
    // The element is closed and written even when the page holds no links, with count-all-groups
    // still set.
    xml.closeElement();
  }

}
