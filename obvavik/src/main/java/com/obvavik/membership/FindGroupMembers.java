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
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.PSQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Perform a search for members of a group.
 *
 * <p>This is a read-only operation.
 *
 * <h2>Parameters</h2>
 * <table>
 *   <tr><th> Parameter          </th><th> Description                                                      </th></tr>
 *   <tr><td> <code>field1</code>       </td><td> <i>optional</i> Detail field 1                             </td></tr>
 *   <tr><td> <code>field2</code>       </td><td> <i>optional</i> Detail field 2                             </td></tr>
 * <tr><td> ...               </td><td>                                                                  </td></tr>
 *   <tr><td> <code>username</code>     </td><td> <i>optional</i> Username to match                          </td></tr>
 *   <tr><td> <code>firstname</code>    </td><td> <i>optional</i> first name to match                        </td></tr>
 *   <tr><td> <code>surname</code>      </td><td> <i>optional</i> surname to match                           </td></tr>
 *   <tr><td> <code>email</code>        </td><td> <i>optional</i> Email to match                             </td></tr>
 *   <tr><td> <code>role</code>         </td><td> <i>optional</i> Role to match                              </td></tr>
 *   <tr><td> <code>status</code>       </td><td> <i>optional</i> Member status to match                     </td></tr>
 *   <tr><td> <code>page</code>         </td><td> <i>optional</i> Page number (base 1)             (1) </td></tr>
 *   <tr><td> <code>pagesize</code>     </td><td> <i>optional</i> Page size                  (1 000) </td></tr>
 *   <tr><td> <code>countonly</code>    </td><td> <i>optional</i> Whether to only return the number.        </td></tr>
 * </table>
 *
 * <h2>Response</h2>
 * <p>This service outputs a response consisting of:
 * <ul>
 * <li>a group element</li>
 * <li>the list of memberships (the list is empty if no members match)</li>
 * <li>an error element if one occurred</li>
 * </ul>
 *
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML,OutputType.JSON})
@PublicAPI
public final class FindGroupMembers implements Generator, SingleCheck {

  /**
   * Default page size.
   */
  private static final long DEFAULT_MAX_NB = 1000;

  // The "manager" view shows more member details, so it needs group edit permission instead of
  // view permission.
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if ("manager".equals(req.getParameter(StandardParameters.role)))
      return new EditGroupCheck(req.getGroup());
    else
      return new ViewMembersCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    Database db = req.getDatabase();
    Group group = req.getGroup();

    // Get the field parameters
    Map<String, String> fields = new HashMap<>();
    for (String param : req.getParameters().keySet()) {
      // Only parameters named "field" followed by one or two digits are used, so field1 to field99
      // match and field100 does not.
      if (param.matches("field\\d\\d?")) {
        String value = req.getParameter(param);
        if (value != null) {
          fields.put(param, req.getParameter(param));
        }
      }
    }

    // Get details (if any)
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Paging
    int pagesize  = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int    page   = (int) req.getParameter(StandardParameters.page, 1L);


    // Get the options
    boolean subgroups  = req.getParameter(StandardParameters.subgroups, true);
    String username = req.getParameter(StandardParameters.member_username);
    String firstname  = req.getParameter(StandardParameters.firstname);
    String surname  = req.getParameter(StandardParameters.surname);
    String email    = req.getParameter(StandardParameters.email);
    Role role       = Role.forAttribute(req.getParameter(StandardParameters.member_role));
    String status   = req.getParameter(StandardParameters.status);
    boolean countOnly = req.getParameter(StandardParameters.countonly, false);

    MemberForGroupStatus memberForGroupStatus = MemberForGroupStatus.forName(status);
    // An unknown or missing status means no status filter is applied.
    if (memberForGroupStatus == MemberForGroupStatus.UNKNOWN) {
      memberForGroupStatus = null;
    }

    // Get the memberships
    Long            count = null;
    boolean   limitReached = false;
    List<Membership> memberships = null;
    Collection <GroupForGroup> groupForGroups = group.getMemberGroups();

    // Subgroup memberships are only merged when the group actually has member groups; otherwise
    // the plain paged query below is used.
    if (subgroups && !groupForGroups.isEmpty()) {
      List<MemberForGroup> memberForGroups = DatabaseQuery.getMemberForGroupByGroupIDDetailsSubgroups
          (db, group.getId(), username, firstname, surname, email, role, memberForGroupStatus, fields, pagesize);

      // Did we reach the limit?
      // The unique ids allow us to figure out if all the memberForGroups for the same member were
      // obtained, or if the list has been cut in the middle of the records for one member.
      // If the last person in the list has more than one entry, we need to remove them entirely.
      if (memberForGroups.size() > pagesize) {
        // This check is always true here because the list is already longer than pagesize.
        if (memberForGroups.size() > 0) {
          // Find the last entry
          Long          lastMemberId = memberForGroups.get(memberForGroups.size() - 1).getMember().getId();
          // Rows for one member come together at the end of the list, so the loop walks backwards
          // and stops at the first different member, dropping that member completely.
          for (int i = memberForGroups.size() - 1; i >= 0; i--) {
            if (lastMemberId.equals(memberForGroups.get(i).getMember().getId())) {
              // Remove from list
              memberForGroups.remove(i);
            } else {
              break;
            }
          }
        }
        limitReached  = true;
      }

      // Merge all the group and subgroup memberships for each member into a single membership
      memberships = MemberForGroupRule.getGroupMemberships(groupForGroups, memberForGroups);

      // Filter members by role
      if (role != null) {
        List<Membership> roleMembers = new ArrayList<Membership>();
        for (Membership m : memberships) {
          // A member who is both moderator and approver matches a search for either role.
          if (role == m.getRole() ||
              (m.getRole() == Role.MODERATOR_AND_APPROVER &&
                   (role == Role.APPROVER || role == Role.MODERATOR))) {
            roleMembers.add(m);
          }
        }
        memberships = roleMembers;
      }

      // Count
      if (countOnly) {
        // In the subgroup path the count is the size of the merged and filtered list, so it is
        // capped by pagesize.
        count = (long)memberships.size();
        memberships = null;
      }

    } else {
      // Query the memberships of this group only
      PSQuery<MemberForGroup> memberQuery = DatabaseQuery.queryMemberForGroupByGroupIDDetails(db,
          group.getId(), username, firstname, surname, email, role, memberForGroupStatus, fields,
          page, pagesize);
      if (countOnly) {
        count = memberQuery.executeCount();
      } else {
        List<MemberForGroup> memberForGroups = memberQuery.execute();
        // Did we reach the limit?
        if (memberForGroups.size() > pagesize) {
          // The plain query returns one extra row to show that more results exist; that row is
          // dropped and the limit is flagged.
          memberForGroups.remove(memberForGroups.size() - 1);
          limitReached = true;
        }
        // Turn each membership into a single membership
        memberships = MemberForGroupRule.getGroupMemberships(null, memberForGroups);
      }
    }

    // Write the output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("memberships");

    // Write result count as 'count'
    out.field("count", (count != null) ? count.longValue() : memberships.size());

    // Indicate whether the number of results was limited
    if (limitReached) {
      out.field("limitreached", true);
    }

    // Write the group
    out.writeGroup(group);

    if (!countOnly) {
      MemberDetailsConfig.Visibility visibility = "manager".equals(req.getParameter(StandardParameters.role)) ? MemberDetailsConfig.Visibility.MANAGER : MemberDetailsConfig.Visibility.GROUP;

      // Sort by last name and first name
      Collections.sort(memberships, MemberForGroupRule.SORT_MEMBERSHIP_BY_MEMBER_NAME);

      // Write every member
      out.startCollection("memberships", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Membership m : memberships) {
        out.writeMembership(m, UniversalPrinter.MembershipFormatOption.MEMBER_ONLY, config, visibility, db);
      }
      out.endCollection();
    }
    out.endObject();
    out.flush();
  }

}
