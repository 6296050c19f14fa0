package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.common.io.KitResources;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for the details members give for a group (MEMBER_GROUP_DETAILS.Field1..15).
 *
 * <p>The details types of a group are the files <code>Member/&lt;type&gt;.xml</code> of
 * its template; the type of a group is its details form.
 */
public final class MemberGroupDetailsRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberGroupDetailsRule.class);

  private static final String FOLDER = "Member";

  private MemberGroupDetailsRule() {
  }

  /**
   * @return the configuration of the details form of the group, null if the group has none
   * @throws FoundationException if the configuration cannot be found or read
   */
  public static @Nullable MemberDetailsConfig getMemberDetailsConfig(Group group) throws FoundationException {
    String form = group.getDetailsForm();
    if (form == null) return null;
    File file = new KitResources(GroupRule.getTemplate(group)).findFile(FOLDER + '/' + form + ".xml");
    if (file == null || !file.isFile())
      throw new FoundationException("No configuration for member details " + form + " of group " + group.getName());
    try {
      return MemberDetailsConfig.load(file);
    } catch (IOException ex) {
      throw new FoundationException("Unable to load member details " + form, ex);
    }
  }

  /**
   * @return the details types available to the group
   */
  public static Set<String> listDetailsTypes(Group group) {
    Set<String> types = new TreeSet<>();
    File folder = new KitResources(GroupRule.getTemplate(group)).findFile(FOLDER);
    File[] files = folder != null ? folder.listFiles() : null;
    if (files != null) {
      for (File f : files) {
        if (f.isFile() && f.getName().endsWith(".xml")) types.add(f.getName().substring(0, f.getName().length() - 4));
      }
    }
    return types;
  }

  /**
   * @return the values of the parameters "field1" to "field15" (null when not given)
   */
  public static List<String> toFieldValues(GeneratorRequest req) {
    List<String> values = new ArrayList<>(MemberDetailsConfig.FIELDS);
    for (int i = 1; i <= MemberDetailsConfig.FIELDS; i++) {
      values.add(req.getParameter("field" + i));
    }
    return values;
  }

  /**
   * Stores the details of a member for a group. Shared details are those of the member for the
   * groups of the same owner and form.
   *
   * @param values    the values of fields 1 to 15
   * @param overwrite whether a null value clears the field (otherwise it is left as is)
   * @return the details, null if they cannot be stored
   */
  public static @Nullable MemberGroupDetails updateDetails(Database db, Member member, List<String> values, Group group,
      MemberForGroup mfg, boolean overwrite) {
    try {
      MemberGroupDetails mgd = mfg.getMemberGroupDetails();
      if (mgd == null && group.getOwner() != null && group.getDetailsForm() != null) {
        MemberDetailsConfig config = getMemberDetailsConfig(group);
        if (config != null && config.isShared())
          mgd = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db, member.getId(), group.getOwner(), group.getDetailsForm());
      }
      if (mgd == null) mgd = MemberGroupDetails.create(db).insert(db);
      for (int i = 1; i <= MemberDetailsConfig.FIELDS && i <= values.size(); i++) {
        String value = values.get(i - 1);
        if (value != null || overwrite) mgd.setField(i, value);
      }
      return mgd;
    } catch (DatabaseException | FoundationException ex) {
      LOGGER.error("Unable to update details of member {} in {}", member.getId(), group.getName(), ex);
      return null;
    }
  }

}
