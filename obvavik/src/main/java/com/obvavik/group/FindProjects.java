/*
 * Lists groups one page at a time and prints them as a "projects" collection. With for_ set to
 * "server", a system administrator gets every group matching the name and title prefixes straight
 * from a paged database query. Otherwise the member's group names, or only the names of groups
 * they manage when for_ is "manager", are sorted and filtered by isGroupVisible. A page window is
 * then cut from them and each group in it is loaded by name. The printed list is capped at
 * pagesize and carries "limitreached" when one more group was collected.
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
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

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
public final class FindProjects implements Generator, SingleCheck {

  // Page size used when the pagesize parameter is absent.
  private static final long DEFAULT_MAX_NB = 1000;

  /**
   * Get permission check if server parameter is specified, system administrator required. Otherwise, authenticated member required.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // A missing for_ parameter fails this comparison and falls through to the member check, so the
    // "manager" mode that process supports is checked as an ordinary member view.
    if ("server".equals(req.getParameter(StandardParameters.for_))) {
      return new AdminSystemCheck();
    }
    else return new ViewMemberCheck(req.getMember());
  }

  /**
   * Returns the list of visible projects
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Parameter
    int pagesize  = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    // Pages are 1-based, and start and end below are derived from this value.
    int page = (int)req.getParameter(StandardParameters.page, 1L);
    String nameprefix = req.getParameter(StandardParameters.nameprefix);
    String titleprefix = req.getParameter(StandardParameters.titleprefix);
    // Only "server" and "manager" change behaviour, and any other value is handled as a plain
    // member listing.
    String forParam = req.getParameter(StandardParameters.for_, "member");
    boolean server = "server".equals(forParam);
    boolean manager = "manager".equals(forParam);
    // The archived flag reaches only the server query below, and the member path does not look at
    // it.
    boolean archived = req.getParameter(StandardParameters.archived, false);
    // Search for the list of groups
    List<Group> groups;
    if (server) {
      groups = DatabaseQuery.getGroupsByNameTitleprefix(db, page, pagesize, nameprefix, titleprefix, archived, true);
    } else {
      groups = new ArrayList<>();

      UserDetailsManager user_manager = new UserDetailsManager();
      UserDetails userdetails = user_manager.get(db, req.getMember().getId());
      // "manager" narrows the list to the groups the member manages.
      List<String> groupnames = manager ? MemberRule.getManagerGroupnames(userdetails) : MemberRule.getGroupnames(userdetails);
      // Sorting the names before cutting the window keeps each page's contents in a consistent
      // order across requests.
      Collections.sort(groupnames);

      // Loop through all groups
      int i = 0;
      // Example: pagesize 10 and page 2 give start 10 and end 21, so visible indexes 10 to 20 are
      // kept. That is one entry more than a page, which lets the output detect that more exist.
      int start = pagesize * (page - 1);
      int end = pagesize * page + 1;
      for (String groupname : groupnames) {
        if (isGroupVisible(groupname, nameprefix)) {
          // The counter i advances for every visible name, even one whose group is missing below,
          // so a page can hold fewer groups than its window.
          if (i >= start && i < end) {
            Group group = DatabaseQuery.getGroupByName(db, groupname);
            if (group != null)
               groups.add(group);
          }
          i++;
        }
      }
    }

    // Output
    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("projects");
    // True only when the extra entry past pagesize was collected.
    if (groups.size() > pagesize) out.field("limitreached", true);
    int nb = 0;
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      // Entries beyond pagesize are only counted and never written.
      if (nb < pagesize) {
        out.writeGroup(g, true, false, false);
      }
      nb++;
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Hides the "admin" and "public" groups, and applies a case-sensitive prefix filter only when a
  // prefix was given.
  private static boolean isGroupVisible(String name, String nameprefix) {
    return !"admin".equals(name)
        && !"public".equals(name)
        && (nameprefix == null || name.startsWith(nameprefix));
  }

}
