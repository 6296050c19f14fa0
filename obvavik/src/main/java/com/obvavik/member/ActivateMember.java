package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Date;

/**
 * Activate a member which is still inactive.
 *
 * <p><code>/member/activate.xml?username={username}</code>
 *
 * <h3>Optional Parameters:</h3>
 * <ul>
 *   <li>username (subject matter)</li>
 * </ul>
 *
 * <p>For security reasons, only Administrators of the site can set the user active.
 *
 * If no username is provided, the current logged in user will be activated.
 *
 * <h3>Example XML Output:</h3>
 *
 * The following XML response shows an example of the activation process:
 *
 * <pre>
 *      &lt;member-activation&gt;
 *       &lt;member id="9876" last-accessed="2012-04-01T14:39:50+01:00"
 *          activated="true"
 *          group="309"
 *          created="2011-12-06T13:39:28+00:00"&gt;
 *        &lt;username&gt;bpascal&lt;/username&gt;
 *        &lt;email&gt;bp@acme.com&lt;/email&gt;
 *        &lt;first-name&gt;Blaise&lt;/first-name&gt;
 *        &lt;surname&gt;Pascal&lt;/surname&gt;
 *        &lt;description&gt;How do I love thee? Let me count the ways.&lt;/description&gt;
 *      &lt;/member&gt;
 *     &lt;/member-activation&gt;
 * </pre>
 *
 * @note 'p' can be set in the submit preferences of a member to remind the user to change the password.
 *
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true, member=true)
@PublicAPI
public final class ActivateMember implements Generator, SingleCheck {


  // Method from the interface
  //--------------------------------------------------------------------------------------------

  /**
   * <p>The permission check is as follows:
   *
   * <table summary="">
   *   <thead>
   *     <tr><th>Authenticated Member</th><th>Group Membership</th><th>Result</th><tr>
   *   </thead>
   *   <tbody>
   *     <tr><td rowspan="2">logged in as Admin</td><td></td><td>access to system                  ({@link AdminSystemCheck})</td></tr>
   *     <tr><td></td><td>can ACTIVATE member</td></tr>
   *     <tr><td>none or not admin</td><td></td><td>no access       ({@link ForbiddenCheck)</td></tr>
   *   </tbody>
   * </table>
   *
   */
  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only administrators pass this check, so a member can never activate their own account
    // through this generator; the key-based generator handles that case.
    return new AdminSystemCheck();
  }

  /**
   * Activate the member.
   *
   * <h3>Example XML Output:</h3>
   * <pre>
   *      &lt;member-activation&gt;
   *       &lt;member id="9876" last-accessed="2012-04-01T14:39:50+01:00"
   *          activated="true"
   *          group="309"
   *          created="2011-12-06T13:39:28+00:00"&gt;
   *        &lt;username&gt;bpascal&lt;/username&gt;
   *        &lt;email&gt;bp@acme.com&lt;/email&gt;
   *        &lt;first-name&gt;Blaise&lt;/first-name&gt;
   *        &lt;surname&gt;Pascal&lt;/surname&gt;
   *        &lt;description&gt;How do I love thee? Let me count the ways.&lt;/description&gt;
   *      &lt;/member&gt;
   *     &lt;/member-activation&gt;
   * </pre>
   *
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // The member comes from the request and is never looked up by username here, so whatever
    // member the request resolves to is the one activated.
    Member member = req.getMember();

    // Starts true so an already-activated member is left untouched and the response carries an
    // "already-activated" field instead of changing any dates.
    boolean alreadyActive = true;
    if (!MemberRule.isMemberActivated(member)) {
      alreadyActive = false;
      // Clearing the 'u' flag and setting the activation date happen together, so the submit
      // preferences and the activation date do not disagree about the member's state.
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      // The activation time is the server's current time, not a value taken from the request.
      member.setActivated(new Date());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-activation");
    // The field is written only when nothing changed, so a client can tell a repeat call from a
    // real activation.
    if (alreadyActive) out.field("already-activated", true);
    out.writeMember(member);
    out.endObject();
    out.flush();
  }

}
