package com.obvavik.member;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activate a member which is still inactive but requires a password, including when there is no active login.
 *
 * <p><code>/member/key-activate.xml?key={key}</code>
 *
 * <h3>Optional Parameters:</h3>
 * <ul>
 *   <li>key (encrypted password)</li>
 *   <li>token (activation token)</li>
 * </ul>
 *
 * <h3>Example XML Output:</h3>
 *
 * The following XML response shows an example of the activation process:
 *
 * <pre>
 *      &lt;member-activation&gt;
 *       &lt;member id="9876" last-accessed="2012-04-01T14:39:50+01:00"
 *          activated="true" group="309"
 *          created="2011-12-06T13:39:28+00:00"&gt;
 *        &lt;username&gt;bpascal&lt;/username&gt;
 *        &lt;email&gt;bp@acme.com&lt;/email&gt;
 *        &lt;first-name&gt;Blaise&lt;/first-name&gt;
 *        &lt;surname&gt;Pascal&lt;/surname&gt;
 *        &lt;description&gt;How do I love thee? Let me count the ways.&lt;/description&gt;
 *      &lt;/member&gt;
 *     &lt;/member-activation&gt;
 * </pre>
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true, member=true)
@PublicAPI
public final class ActivateMemberWithKey implements Generator, SingleCheck {

  /**
   * Generator logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ActivateMemberWithKey.class);

  /**
   * <p>No permission check required
   *  <table summary="">
   *   <thead>
   *     <tr><th>Authenticated Member</th><th>Group Membership</th><th>Result</th><tr>
   *   </thead>
   *   <tbody>
   *     <tr><td></td><td></td><td>no check (refer to token/key)</td></tr>
   *   </tbody>
   * </table>
   *
   */
  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // There is no permission check here because the key or token checked in process is the only
    // proof that the caller owns the account.
    return new NoCheck();
  }


  /**
   * Activate the member.
   *
   * <h3>Example XML Output:</h3>
   * <pre>
   *      &lt;member-activation&gt;
   *       &lt;member id="9876" last-accessed="2012-04-01T14:39:50+01:00"
   *          activated="true" group="309"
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

    // The database is only needed for the token path, to look up the token and delete it.
    Database db = req.getDatabase();
    Member member = req.getMember();

    // Activation key
    String key = req.getParameter(StandardParameters.key);

    // Activation token
    String tokenString = req.getParameter(StandardParameters.token);

    // Only set when a token is provided
    PersistentToken token = null;

    // A token takes precedence: when both are sent, the key is ignored and only the token is
    // checked.
    if (tokenString == null) {
      // To activate an inactive member, he will need the key
      // The key is the encoding of the desired password
      if (key == null) {
        // With neither a token nor a key there is nothing to verify, so the request is rejected
        // before the member is touched.
        res.setError(GeneratorStatus.BAD_REQUEST, "The parameter token or key is required.");
        return;
      }

      // It requires the key for the password
      try {
        // The key must decode to the member's current password. Any decode failure falls into the
        // catch below and is reported as the same invalid-key error.
        String password = SecurityUtils.decodePasswordForCookie(key);
        // A wrong password and a malformed key give the same error, so the response does not
        // reveal which check failed.
        if (!SecurityUtils.checkPassword(password, member.getPassword())) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_ACTIVATION_KEY);
          return;
        }

      } catch (Exception ex) {
        // The key itself is never logged, only the username.
        LOGGER.warn("Invalid activation for member: {}", member.getUsername());
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_ACTIVATION_KEY);
        return;
      }
    } else {
      // Checks the token
      token = OAuthQuery.getPersistentToken(db, tokenString, member);
      // The token must exist for this member, carry the activate_member purpose and not have
      // expired. A token issued for another purpose is rejected even when it is still valid.
      if (token == null || !token.hasPurpose(PersistentToken.Purpose.activate_member)
          || token.hasExpired()) {
        // Missing, wrong-purpose and expired tokens all produce the same error.
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);
        return;
      }
    }

    // This is the same activation step as in ActivateMember, but it only runs after the key or
    // token has passed.
    boolean alreadyActive = true;
    if (!MemberRule.isMemberActivated(member)) {
      alreadyActive = false;
      // Clearing 'u' marks the member as no longer waiting for activation.
      member.setSubmitPref(Flags.remove(member.getSubmitPref(), 'u'));
      // The token is deleted only when an activation actually happens, so a token sent for an
      // already-active member stays usable until it expires.
      member.setActivated(new Date());
      // Delete the token so we can't reuse it
      if (token != null) token.delete(db);
    }

    // The response shape matches ActivateMember, so clients can handle both endpoints the same
    // way.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("member-activation");
    if (alreadyActive) out.field("already-activated", true);
    out.writeMember(member);
    out.endObject();
    out.flush();
  }

}
