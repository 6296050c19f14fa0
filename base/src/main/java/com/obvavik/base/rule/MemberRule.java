package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for members.
 *
 * <p>The user details map each group of a member to its flags: the editor flags of the
 * membership ('a' approver, 'e' manager, 'g' guest) with 'c' when the member is a contributor or
 * more. Membership in the "admin" group makes an administrator.
 *
 * <p>Member flags (Member.SubmitPref): 'u' not activated, 'p' generated password, 'v' on
 * vacation, 't' text emails.
 */
public final class MemberRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberRule.class);

  /** Usernames: letters, digits, '.', '_', '-' and '@', up to 100 characters. */
  private static final Pattern USERNAME = Pattern.compile("[a-zA-Z0-9_@.][a-zA-Z0-9_@.\\-]{0,99}");

  private MemberRule() {
  }

  // Members --------------------------------------------------------------------------------------

  public static boolean isNameValid(@Nullable String username) {
    return username != null && USERNAME.matcher(username).matches();
  }

  /**
   * @param idOrName an id, an email (with '@' after the first character) or a username
   * @return the member or null
   */
  public static @Nullable Member getMember(Database db, @Nullable String idOrName) {
    if (idOrName == null || idOrName.isEmpty()) return null;
    try {
      if (idOrName.matches("[1-9][0-9]{0,18}")) {
        Member m = DatabaseQuery.getMemberById(db, Long.valueOf(idOrName));
        if (m != null) return m;
      }
      if (idOrName.indexOf('@') > 0) {
        Member m = DatabaseQuery.getMemberByEmail(db, idOrName);
        if (m != null) return m;
      }
      return DatabaseQuery.getMemberByUsername(db, idOrName);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load member {}", idOrName, ex);
      return null;
    }
  }

  private static boolean hasPref(@Nullable Member member, char flag) {
    return member != null && member.getSubmitPref() != null && member.getSubmitPref().indexOf(flag) != -1;
  }

  public static boolean isMemberActivated(Member member) {
    return !hasPref(member, 'u');
  }

  public static boolean onVacation(Member member) {
    return hasPref(member, 'v');
  }

  /**
   * @return true if every membership of the member is disabled
   */
  public static boolean isMemberDisabled(Member member) {
    Collection<MemberForGroup> mfgs = member.getGroupsForMemberCol();
    if (mfgs.isEmpty()) return false;
    for (MemberForGroup mfg : mfgs) {
      if (!MemberForGroupRule.isDeletedMember(mfg)) return false;
    }
    return true;
  }

  public static boolean hasEmail(@Nullable Member member) {
    String email = member == null ? null : member.getEmail();
    return email != null && !email.trim().isEmpty() && !Member.NO_EMAIL.equals(email);
  }

  /**
   * @return "first surname", or the username when the member has no name
   */
  public static String getFullName(Member member) {
    String first = member.getFirstName() != null ? member.getFirstName() : "";
    String surname = member.getSurname() != null ? member.getSurname() : "";
    String full = (first + ' ' + surname).trim();
    return full.isEmpty() ? member.getUsername() : full;
  }

  /**
   * @return the key sent to a member to reset its password; it changes with the password
   */
  public static String getResetPasswordKey(Member member) {
    long changed = member.getLastPasswordChange() != null ? member.getLastPasswordChange().getTime() : 0;
    return RuleUtils.encodeKey(member.getId() + ":" + member.getUsername() + ":" + member.getPassword() + ":" + changed);
  }

  /**
   * @throws FoundationException if the member has no id
   */
  public static boolean checkResetPasswordKey(Member member, @Nullable String key) throws FoundationException {
    if (member.getId() == null) throw new FoundationException("Member not saved");
    if (key == null) return false;
    byte[] expected = getResetPasswordKey(member).getBytes(StandardCharsets.UTF_8);
    return MessageDigest.isEqual(expected, key.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @return true if the member has an active membership of the "admin" group
   */
  public static boolean isAdministrator(Database db, @Nullable Member member) {
    if (member == null) return false;
    try {
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      if (admin == null) return false;
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, admin.getId(), member.getId());
      return mfg != null && !MemberForGroupRule.isDeletedMember(mfg);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check administrator {}", member.getId(), ex);
      return false;
    }
  }

  // User details flags ---------------------------------------------------------------------------

  public static boolean isAdministrator(@Nullable Map<String, String> flags) {
    return flags != null && flags.containsKey("admin");
  }

  /**
   * @return true if the user manages at least one group
   */
  public static boolean isManager(@Nullable Map<String, String> flags) {
    if (flags == null) return false;
    for (String f : flags.values()) if (has(f, 'e')) return true;
    return false;
  }

  private static boolean has(@Nullable String flags, char flag) {
    return flags != null && flags.indexOf(flag) != -1;
  }

  private static @Nullable String flagsFor(@Nullable UserDetails details, String group) {
    return details == null || details.flags() == null ? null : details.flags().get(group);
  }

  public static boolean isContributorForGroup(@Nullable UserDetails details, String groupname) {
    return has(flagsFor(details, groupname), 'c');
  }

  public static boolean isManagerForGroup(@Nullable UserDetails details, String groupname) {
    return has(flagsFor(details, groupname), 'e');
  }

  public static boolean isApproverForGroup(@Nullable UserDetails details, String groupname) {
    return has(flagsFor(details, groupname), 'a');
  }

  /**
   * @return true if the user contributes to at least one of the groups
   */
  public static boolean isContributorForGroups(@Nullable UserDetails details, Collection<Group> groups) {
    for (Group g : groups) if (isContributorForGroup(details, g.getName())) return true;
    return false;
  }

  /**
   * @return true if the user manages at least one of the groups
   */
  public static boolean isManagerForGroups(@Nullable UserDetails details, Collection<Group> groups) {
    for (Group g : groups) if (isManagerForGroup(details, g.getName())) return true;
    return false;
  }

  /**
   * @return true if the user manages the project or one of its groups
   */
  public static boolean isManagerForProject(Map<String, String> flags, @Nullable String project) {
    if (project == null) return false;
    for (Map.Entry<String, String> e : flags.entrySet()) {
      if ((e.getKey().equals(project) || e.getKey().startsWith(project + '-')) && has(e.getValue(), 'e')) return true;
    }
    return false;
  }

  /**
   * @param flag the flag required in one of the groups of the URI, e.g. "c"
   * @return true if the user has the flag in a group sharing the URI
   */
  public static boolean isContributorForURIIdFlag(Database db, Map<String, String> flags, long uriid, String flag) {
    try {
      for (Group g : DatabaseQuery.getGroupsByURIIdCol(db, uriid)) {
        String f = flags.get(g.getName());
        if (f != null && f.contains(flag)) return true;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load groups of URI {}", uriid, ex);
    }
    return false;
  }

  public static List<String> getGroupnames(UserDetails details) {
    return new ArrayList<>(details.flags().keySet());
  }

  public static List<String> getManagerGroupnames(UserDetails details) {
    List<String> names = new ArrayList<>();
    for (Map.Entry<String, String> e : details.flags().entrySet()) {
      if (has(e.getValue(), 'e')) names.add(e.getKey());
    }
    return names;
  }

  /**
   * @return the groups the user is a member of
   */
  public static Collection<Group> removeNonMemberGroups(Collection<Group> groups, Map<String, String> flags) {
    List<Group> kept = new ArrayList<>();
    for (Group g : groups) if (flags.containsKey(g.getName())) kept.add(g);
    return kept;
  }

}
