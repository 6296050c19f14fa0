/*
 * Lists projects for a member or, with for_ set to "server", for a system administrator. Unless
 * allprojects is set, the request's group narrows the list to its direct sub-projects, named
 * "<group>-<x>". Without that group only names containing no dash are shown. In member mode each
 * visible name is loaded and kept when its archived state matches the parameter, then paged. In
 * server mode the database query pages the results. The output names the member and carries
 * "limitreached" when more than pagesize groups were collected.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Returns the list of visible projects
 *
 */
@Requires(database=true, member=true)
@Output(types = {OutputType.JSON, OutputType.XML})
public final class ListProjects implements Generator, SingleCheck {

  // Page size used when the pagesize parameter is absent.
  private static final long DEFAULT_MAX_NB = 1000;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Unlike the other generators, this admin check is built from the HTTP servlet request.
    if ("server".equals(req.getParameter(StandardParameters.for_))) return new AdminSystemCheck(req.getHttpServletRequest());
    else return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Member m = req.getMember();

    // Parameter
    int pagesize  = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    // A missing for_ parameter means a member listing.
    boolean server = "server".equals(req.getParameter(StandardParameters.for_));
    boolean archived = req.getParameter(StandardParameters.archived, false);
    // When allprojects is set, the request's group is ignored and top-level projects are listed.
    Group context = req.getParameter(StandardParameters.allprojects, false) ? null : req.getGroup();
    // Example: a context group named "acme" gives the prefix "acme-".
    String nameprefix = context == null ? null : context.getName() + '-';

    // Search for the list of groups
    List<Group> groups;
    if (server) {
      groups = DatabaseQuery.getGroupsByNameprefix(db, page, pagesize, nameprefix, archived, false, true);
    } else {
      groups = new ArrayList<>();

      // Loop through all groups
      List<String> groupnames = MemberRule.getGroupnames(SecurityUtils.getUserDetails(db, archived, m.getId()));
      // Names are sorted only when there are more of them than fit on one page. Otherwise they
      // keep the order in which they were returned.
      if (groupnames.size() > pagesize) Collections.sort(groupnames);
      int i = 0;
      int start = pagesize * (page - 1);
      // Example: pagesize 5 and page 1 give indexes 0 to 5, one more than a page, so limitreached
      // can be detected.
      int end = pagesize * page + 1;
      for (String groupname : groupnames) {
        if (isGroupVisible(groupname, nameprefix)) {
          // Every visible name is loaded before paging, so i counts only existing groups whose
          // archived state matches.
          Group group = DatabaseQuery.getGroupByName(db, groupname);
          if (group != null && archived == GroupRule.isArchived(group)) {
            if (i >= start && i < end)
              groups.add(group);
            i++;
          }
        }
      }
    }

    // Output
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("projects");
    // Member mode names the member the list was built for.
    if (!server) out.field("for", m.getUsername());
    // Only the entry past pagesize makes this true, and that entry is never written.
    if (groups.size() > pagesize) out.field("limitreached", true);
    int nb = 0;
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      if (nb < pagesize) {
        out.writeGroup(g, true, false, false);
      }
      nb++;
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  private static boolean isGroupVisible(String name, String prefix) {
    // Because && binds tighter than ||, there are two cases. Example with no prefix: "acme" is
    // shown and "acme-docs" is not. Example with prefix "acme-": "acme-docs" is shown, while
    // "acme" and "acme-docs-old" are not.
    return !"admin".equals(name)
        && !"public".equals(name)
        && (prefix == null && name.indexOf('-') == -1
        || (prefix != null && name.startsWith(prefix) && name.substring(prefix.length()).indexOf('-') == -1));
  }

}
