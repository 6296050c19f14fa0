/*
 * Lists the memberships of one group as XML, JSON or CSV. The permission check chooses admin, edit
 * or view rights from the group and the role parameter. Process reads the paging and filter
 * parameters and loads the optional member details config, then fetches rows through one of two
 * DatabaseQuery calls. It sorts the memberships by member name and streams them through the
 * UniversalPrinter. Rows past pagesize are dropped and flagged with limitreached. The role
 * parameter picks the details visibility, which shapes both the CSV columns and the fields
 * written.
 */
package com.obvavik.membership;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generate a list of members for a specific group.
 *
 * <h3>Results</h3>
 * <ul>
 *   <li>group.</li>
 *   <li>memberships.</li>
 * </ul>
 *
 * <h3>Input</h3>
 * <ul>
 *   <li>Parameter page: pageno.</li>
 *   <li>Parameter pagesize: page size.</li>
 *   <li>Parameter members: list of members of IDs to check.</li>
 *   <li>Parameter usernames: list of member usernames to check.</li>
 *   <li>Parameter subgroups: flag to indicate if we should return members of sub groups.</li>
 *   <li>Parameter deleted: flag for showing deleted memberships.</li>
 * </ul>
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class ListMembersForGroup implements Generator, SingleCheck {

  /**
   * Default maximum number of users.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  /**
   * Standard CSV column names.
   *
   * Additional details fields will include 'details.<name>' columns.
   */
  private static final Map<String,String> CSV_COLUMNS = new LinkedHashMap<String,String>();
  static {
    // The LinkedHashMap keeps insertion order, so these puts fix the left-to-right CSV column
    // order; toCSVColumns copies this map and appends any details columns after these.
    CSV_COLUMNS.put("member.id",       "Member ID");
    CSV_COLUMNS.put("member.firstname","First name");
    CSV_COLUMNS.put("member.surname",  "Surname");
    CSV_COLUMNS.put("member.email",    "Email");
    CSV_COLUMNS.put("member.username", "Username");
    CSV_COLUMNS.put("status",          "Status");
    CSV_COLUMNS.put("notification",    "Notification");
    CSV_COLUMNS.put("role",            "Role");
    CSV_COLUMNS.put("created",         "Created");
  }

  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) {
      // pre-check in case the group isn't supplied (avoids reflection overheads)
      return new AdminSystemCheck();
    } else if ("manager".equals(req.getParameter(StandardParameters.role))) {
      // A caller asking for the manager role needs edit rights on the group, matching process,
      // where role=manager raises details visibility to MANAGER.
      return new EditGroupCheck(group);
    } else {
      return new ViewMembersCheck(group);
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();

    // Both values are read as longs and cast to int; when absent, page defaults to 1 and pagesize
    // to DEFAULT_MAX_NB (1000).
    int  page         = (int) req.getParameter(StandardParameters.page, 1L);
    int  pagesize     = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    String members    = req.getParameter(StandardParameters.members);
    String usernames  = req.getParameter(StandardParameters.usernames);
    // Subgroup members are included by default, and deleted memberships are excluded by default.
    boolean subgroups = req.getParameter(StandardParameters.subgroups, true);
    boolean deleted   = req.getParameter(StandardParameters.deleted, false);

    boolean limitReached = false;

    MemberDetailsConfig config = null;
    // The details config is only loaded for groups with a details form; a load failure ends the
    // request with SERVER_ERROR before any query runs, and a null config means no details columns.
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR,
            MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    Collection<String> membernames = null;
    Collection<Long> memberids = null;
    // When both members and usernames are given, only members is used. Each comma-separated id
    // must parse as a long with nothing trimmed, so "12,x" or "12, 13" stops at the first bad
    // entry with BAD_REQUEST.
    if (members != null) {
      memberids = new ArrayList<Long>();
      for (String memberid : members.split(",")) {
        try {
          memberids.add(Long.parseLong(memberid));
        } catch (NumberFormatException ex) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBER_ID,
            "Invalid member id: " + memberid);
          return;
        }
      }

    } else if (usernames != null) {
      // Usernames are split on commas without trimming and passed as-is to the filtered query.
      membernames = Arrays.asList(usernames.split(","));
    }

    List<Membership> memberships;

    // The subgroup query is used only when no member filter is present; any id or username filter
    // always goes to the paged query below, whatever the subgroups flag says.
    if (subgroups && ((memberids == null || memberids.isEmpty()) && (membernames == null || membernames.isEmpty()))) {
      // Page is not passed here, so in this branch only the first batch is returned whatever page
      // is requested.
      List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdSubgroups(db, pagesize, group.getId(), deleted);
      if (mfgs.size() > pagesize && mfgs.size() > 0) {
        // this makes sure you're not excluding any memberships
        // those memberforgroup are sorted first by group then by members
        // so we work back until we hit a different member
        Long lastmemberid = mfgs.get(mfgs.size()-1).getMember().getId();
        // Worked example with pagesize 3 and member ids [5, 7, 9, 9]: lastmemberid is 9, indexes 3
        // and 2 are removed, the loop stops at 7, leaving [5, 7].
        for (int i = mfgs.size()-1; i >= 0 && lastmemberid.equals(mfgs.get(i).getMember().getId()); i--) {
          mfgs.remove(i);
        }
        limitReached = true;
      }
      // Unlike the filtered branch, the group's member groups are passed along with the rows
      // fetched across subgroups.
      memberships = MemberForGroupRule.getGroupMemberships(group.getMemberGroups(), mfgs);
    } else {
      List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, group.getId(), deleted, membernames, memberids);
      // One row beyond pagesize signals that more exist: with pagesize 1000 and 1001 rows, the
      // last is dropped and limitReached is set.
      if (mfgs.size() > pagesize) {
        mfgs.remove(mfgs.size()-1);
        limitReached = true;
      }
      memberships = MemberForGroupRule.getGroupMemberships(null, mfgs);
    }

    // Sorting happens after trimming, so the output order is by member name regardless of the
    // order the query returned.
    Collections.sort(memberships, MemberForGroupRule.SORT_MEMBERSHIP_BY_MEMBER_NAME);

    boolean manager = "manager".equals(req.getParameter(StandardParameters.role));
    // The same visibility drives both the CSV headers and each written membership, so columns and
    // fields stay aligned.
    MemberDetailsConfig.Visibility visibility = (manager) ? MemberDetailsConfig.Visibility.MANAGER : MemberDetailsConfig.Visibility.GROUP;

    // start building output
    UniversalPrinter out = res.getUniversalWriter();

    // CSV configuration
    if (out.getType() == OutputType.CSV) {
      // CSV columns and the created date-time field are configured before anything is written.
      out.setCSVOutput("membership", toCSVColumns(config, visibility));
      out.setCSVDateTimeFields(Arrays.asList("created"));
    }

    out.startObject("memberships");
    // Count reflects the memberships after trimming, not the total available.
    out.field("count", memberships.size());
    if (limitReached) {
      // The limitreached field is only written when true and is absent otherwise.
      out.field("limitreached", true);
    }
    out.writeGroup(group);

    out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Membership m : memberships) {
      out.writeMembership(m, UniversalPrinter.MembershipFormatOption.MEMBER_ONLY, config, visibility, db);
    }
    out.endCollection();

    out.endObject();
    out.flush();
  }

  // Builds the CSV header map from the standard columns plus one details.<name> column for each
  // details slot 1 to 15 that is defined and visible at the given visibility. For example, slot 3
  // named dept with no title adds details.dept with the header "Field 3".
  private Map<String, String> toCSVColumns(MemberDetailsConfig config, MemberDetailsConfig.Visibility visibility) {
    Map<String,String> columns = new LinkedHashMap<String,String>();
    columns.putAll(CSV_COLUMNS);
    if (config != null) {
      for (int i = 1; i <= 15; i++) {
        if (config.isDefined(i) && config.isVisibleTo(i, visibility)) {
          MemberDetailsConfig.FieldConfig fc = config.getFieldConfig(i);
          columns.put("details."+fc.name(), fc.getTitle() != null ? fc.getTitle() : "Field "+i);
        }
      }
    }
    return columns;
  }

}
