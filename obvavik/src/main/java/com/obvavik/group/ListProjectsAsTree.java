package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns a list of the projects the current user is registered to as a tree.
 *
 * <p>Each project structure contains the groups associated to it.
 *
 * <p>Projects structure are nested in their parent so it is easy to visualise the tree.
 *
 * <pre>
 *    {
 *         "groups": [{
 *             "name": "A",
 *             "groups": [{
 *                 "name": "A-Commisions",
 *                 "groups": [{
 *                     "name": "A-Commisions-Sales",
 *                     "groups": []
 *                 }]
 *              }]
 *         },
 *         {
 *             "name": "B",
 *             "groups": []
 *         },
 *         ...
 *         ]
 *      }
 *  </pre>
 *
 *  Alternative parameters can modify how projects are selected and output:
 * <ul>
 *   <li><code>groups</code> – whether to include groups in a project.
 *   <li><code>for</code> – if <code>server</code>, then all valid projects on the server are returned.
 *   <li><code>resultsize</code> – number of projects returned (1000 by default).
 *   <li><code>archived</code> – if <code>true</code>, archived projects are returned.
 *   <li><code>nameprefix</code> – returns only the projects that start with this prefix.
 *   <li><code>relationship</code> – if <code>children</code>, only immediate children groups will be returned.
 *   <li><code>allprojects</code> – if <code>true</code>, the current project is ignored.
 * </ul>
 *
 */
@Requires(database=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListProjectsAsTree implements Generator, SingleCheck {

  // Maximum number of visible groups listed when the resultsize parameter is absent.
  private static final long DEFAULT_MAX_NB = 1000;

  // Parent key used for groups whose name has no dash, so they sort under the default project.
  private static final String NO_PROJECT = "";

  // Orders groups by name so that a parent such as "A" always comes before "A-B" and is emitted
  // first.
  private static final Comparator<Group> SORT_BY_GROUP_NAME = new Comparator<Group>() {
    @Override
    public int compare(Group g1, Group g2) {
      return g1.getName().compareTo(g2.getName());
    }
  };

  private static final Comparator<Membership> SORT_BY_MEMBERSHIP_GROUP_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      return m1.getGroup().getName().compareTo(m2.getGroup().getName());
    }
  };

  // Server-wide listings expose every project, so they need system admin rights; otherwise the
  // caller must be able to view the member.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if ("server".equals(req.getParameter(StandardParameters.for_)))
      return new AdminSystemCheck();
    return new ViewMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Member m = req.getMember();

    // The long parameter is narrowed to int; values above Integer.MAX_VALUE would wrap.
    int results = (int)req.getParameter(StandardParameters.resultsize, DEFAULT_MAX_NB);
    String nameprefix = req.getParameter(StandardParameters.nameprefix);

    // Any value other than "children" behaves like "descendants".
    String relationship = req.getParameter(StandardParameters.relationship, "descendants");
    boolean include_groups = req.getParameter(StandardParameters.groups, true);

    boolean server = "server".equals(req.getParameter(StandardParameters.for_));

    boolean archived = req.getParameter(StandardParameters.archived, false);

    boolean children = relationship.equals("children");

    Map<String, Group> registered = new HashMap<String, Group>();
    Map<Group, String> subgroups = new HashMap<Group, String>();

    // With allprojects=true the current group is ignored, so the listing is not limited to one
    // project.
    Group context = req.getParameter(StandardParameters.allprojects, false) ? null : req.getGroup();
    if (context != null) {
      // We have a project context
      if (nameprefix == null || context.getName().startsWith(nameprefix)) {
        // Use the context as the nameprefix
        nameprefix = context.getName() + "-";
      } else if (nameprefix.startsWith(context.getName() + "-")) {
        // nothing to do
      } else {
        // A nameprefix that is neither inside the context project nor a prefix of its name cannot
        // match anything below it, so it is rejected.
        res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_NAMEPREFIX_PARAMETER,
            "The nameprefix parameter is not valid for project: "+context.getName());
        return;
      }
    }

    // Server mode reads groups straight from the database, with the limit and prefix applied by
    // the query.
    if (server) {

      // find all registered groups
      List<Group> grps = DatabaseQuery.getGroupsByNameprefix(db, 1, results, nameprefix, archived, !children, false);
      for (Group group : grps) {
        registered.put(group.getName(), group);
      }

    } else {

      Predicate p = Predicates.predicateMemberForGroupRegistered(db);
      // Ordering by name means the first results kept below are the alphabetically first ones.
      p.setOrdering("this.group.name ascending");
      List<Membership> memberships = MemberForGroupRule.getMemberMemberships(m.getGroupsForMemberCol(p), true, db);

      // Sorted again in memory only when truncation will happen, so the cut stays alphabetical
      // whatever order the collection returns.
      if (memberships.size() > results) {
        Collections.sort(memberships, SORT_BY_MEMBERSHIP_GROUP_NAME);
      }

      // find all registered groups
      int total = 0;
      for (Membership membership : memberships) {
        Group group = membership.getGroup();
        // Visibility is checked before the limit, so hidden groups never use up a result slot.
        if (isGroupVisible(group, nameprefix, archived)) {
          // total keeps counting past the limit but is not read after the loop.
          if (total < results) {
            registered.put(group.getName(), group);
          }
          total++;
        }
        // Subgroup info is recorded even for groups that are filtered out or past the limit;
        // printing only looks it up for listed groups.
        if (membership.isSubGroupMember()) {
          subgroups.put(membership.getGroup(), membership.getSubgroupsAsString());
        }
      }
    }

    // make sure that we have all the parents of the groups, even if the user can't see them.
    // this is skipped for server-wide listings without a nameprefix, otherwise, all empty projects will be included.
    if (!server || nameprefix != null || archived) {
      // Parents are collected first and added after the loop, because the map cannot change while
      // its key set is iterated.
      Set<String> parents = new HashSet<String>();
      for (String name : registered.keySet()) {
        addMissingParents(name, registered, parents);
      }
      for (String parent : parents) {
        // A missing parent name that matches no group is skipped, so that branch has no project
        // node.
        Group group = DatabaseQuery.getGroupByName(db, parent);
        if (group != null) {
          registered.put(group.getName(), group);
        }
      }
    }

    // sort groups by name
    List<Group> groups = new ArrayList<Group>(registered.values());
    // The ordering is needed because each project's list is filled in this order and printed as it
    // stands.
    Collections.sort(groups, SORT_BY_GROUP_NAME);

    // index projects with their groups
    // default project name is ""
    Map<String, List<Group>> projects = new HashMap<String, List<Group>>();

    // used to detect subgoups.
    int project_len = context != null ? context.getName().length() + 1 : 0;

    // Top level means no dash after the context prefix; with no context, project_len is 0 and any
    // dash counts. For context "A", project_len is 2, so "A-B" is top level and "A-B-C" is not.
    List<Group> top_level = new ArrayList<Group>();

    for (Group g : groups) {

      // Drops the context project itself and any parent added above it, keeping only groups
      // strictly inside it.
      if (context != null && !g.getName().startsWith(context.getName() + "-")) {
        // irrelevant group 
        continue;
      }

      // top level have no '-' in their name or the parent is "" (default project)
      if (g.getName().indexOf('-', project_len) == -1) {
        top_level.add(g);
      } else if (children) {
        // In children mode deeper groups are neither indexed nor printed.
        continue;
      }

      // add project to map to group column
      if (GroupRule.isProject(g)) {
        // The project's own list is created here, so a project with no children prints an empty
        // groups collection rather than failing on null.
        projects.put(g.getName(), new ArrayList<Group>());
      }

      // Plain groups are attached to their parent only when include_groups is true; sub-projects
      // are always attached so the tree stays connected.
      if (g.getName().indexOf('-') != -1 && (include_groups || GroupRule.isProject(g))) {
        // The parent is the name up to the last dash, e.g. "A-Commisions-Sales" gives
        // "A-Commisions".
        String project = getParentName(g);
        List<Group> sub = projects.get(project);
        if (sub == null) {
          sub = new ArrayList<Group>();
          projects.put(project, sub);
        }
        sub.add(g);
      }
    }

    // Write
    UniversalPrinter out = res.getUniversalWriter();
    // With a context the root object is the project itself, otherwise a "projects" wrapper.
    if (context != null) {
      out.startObject("project");
      out.fields(context, false);
    } else {
      out.startObject("projects");
      // The owner name is printed only for per-user listings.
      if (!server) {
        out.field("for", m.getUsername());
      }
    }
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);

    for (Group g : top_level) {
      // Projects recurse into their own list; other groups are printed as leaves.
      if (GroupRule.isProject(g)) {
        print(out, g, projects.get(g.getName()), projects, subgroups);
      } else {
        out.startObject("group");
        out.fields(g, false);
        String sg = subgroups.get(g);
        if (sg != null)
          out.field("subgroups", sg);
        out.endObject();
      }
    }

    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Recursively prints a project and its nested groups. groups must not be null; every project in
  // the sorted list has its list created in process.
  private static void print(UniversalPrinter out, Group project, List<Group> groups, Map<String, List<Group>> projects,
      Map<Group, String> subgroups) throws IOException {
    out.startObject("project");
    out.fields(project, false);
    out.startCollection("groups", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Group g : groups) {
      if (GroupRule.isProject(g)) {
        print(out, g, projects.get(g.getName()), projects, subgroups);
      } else {
        out.startObject("group");
        out.fields(g, false);
        String sg = subgroups.get(g);
        if (sg != null)
          out.field("subgroups", sg);
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
  }

  private static boolean isGroupVisible(Group group, String nameprefix, boolean archived) {
    // "admin" and "public" are never listed. A group must have the requested archived state
    // exactly and, when a prefix is given, start with it.
    return "admin".equals(group.getName()) ? false : "public".equals(group.getName()) ? false : archived == GroupRule
        .isArchived(group) ? nameprefix == null || group.getName().startsWith(nameprefix) : false;
  }

  // Returns the name before the last dash, or NO_PROJECT when there is no dash; null input gives
  // null.
  private static String getParentName(Group group) {
    if (group == null) {
      return null;
    }

    String name = group.getName();
    int dash = name.lastIndexOf('-');

    return dash != -1 ? name.substring(0, dash) : NO_PROJECT;
  }

  /**
   * Add the missing parent to the map when parents are not registered for the user
   *
   * @param name Name of the group to check
   * @param groups Map of groups used to check
   * @param parents Missing parents that will need to be added.
   */
  private static void addMissingParents(String name, Map<String, Group> groups, Set<String> parents) {
    // Walks up dash by dash: "A-B-C" adds "A-B" and then "A" if they are absent. It stops at the
    // first ancestor already in the map, assuming that ancestor's own parents are handled on its
    // own pass.
    int dash = name.lastIndexOf('-');
    if (dash != -1) {
      String parent = name.substring(0, dash);
      if (!groups.containsKey(parent)) {
        parents.add(parent);
        addMissingParents(parent, groups, parents);
      }
    }
  }

}
