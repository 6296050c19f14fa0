package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify whether a username is valid for the current member.
 *
 * <p><code>/member/check-username.xml?username=jkennedy</code>
 *
 * <h3>Required Parameters:</h3>
 * <ul>
 *   <li>username</li>
 * </ul>
 *
 *
 * <h3>Example XML Output:</h3>
 *
 * The API will return whether the username is used by another member and whether the username is valid.
 *
 * <pre>{@code
 *  <username-check usedby='none' valid='true'/>
 * }</pre>
 *
 * <p>Above will be returned when the username has not been taken already and the username is valid.
 *
 * <pre>{@code
 *  <username-check usedby='current' valid='true'/>
 * }</pre>
 *
 * <p>Above will be returned if the username is associated to the current Member and the username is valid.
 *
 * <pre>{@code
 *  <username-check usedby='other' valid='true'/>
 * }</pre>
 *
 * <p>Above will be returned if the username belongs to a different Member and the username is valid.
 *
 * <pre>{@code
 *  <username-check usedby='[none|current|other]' valid='false'/>
 * }</pre>
 *
 * <p>Above will be returned if the username is not valid (perhaps contains invalid characters)
 */
@Output(types = {OutputType.JSON, OutputType.XML})
@Requires(database=true, parameters="username")
@PublicAPI
public final class CheckUsername implements Generator, SingleCheck {

  /**
   * Generator logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CheckUsername.class);

  /**
   * <p>The permission check is as follows:
   *  <table summary="">
   *   <thead>
   *     <tr><th>Member</th><th>Group Membership</th><th>Result</th><tr>
   *   </thead>
   *   <tbody>
   *    <tr><td>member and valid activation token provided</td><td></td><td>allow access</td>
   *    <tr><td>no token provided</td><td></td><td>access to system ({@link AdminSystemCheck})</td>
   *    <tr><td></td><td>else</td><td>no access ({@link ForbiddenCheck})</td></tr>
   *   </tbody>
   * </table>
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws QueryFailedException {
    // A token lets a member who is not yet activated check a username during activation; without a
    // token this is an admin-only call.
    String tokenString = req.getParameter(StandardParameters.token);

    // A token is only looked up when a member is present, because the lookup is tied to that
    // member.
    if (tokenString != null && req.getMember() != null) {
      // Checks the token
      PersistentToken token = OAuthQuery.getPersistentToken(req.getDatabase(), tokenString, req.getMember());

      // The token must be valid, unexpired and issued for member activation; any other token gives
      // no access at all, not admin access.
      if (token != null && !token.hasExpired() && token.hasPurpose(PersistentToken.Purpose.activate_member))
        return new NoCheck();

      // An invalid token is denied outright rather than falling back to the admin check.
      return new ForbiddenCheck();

    // Otherwise we will allow logged in users with the permission
    } else if (tokenString == null)
      return new AdminSystemCheck();

    // Failing both of those, we deny access
    else
      return new ForbiddenCheck();
  }

  // The result reports whether the username is free, taken by the caller or taken by someone else,
  // and whether its format is accepted.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    // This may be null even after the permission check, because the admin check alone does not
    // guarantee a member on the request.
    Member mem = req.getMember();

    // Must be logged in
    if (mem == null) {
      // Without a member, "current" versus "other" cannot be told apart, so the request is
      // rejected.
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.TOKEN_INVALID);

    // Search for members with username
    } else {
      Member m = null;
      boolean valid = true;

      // @Requires declares username as a required parameter, so it is not null-checked here.
      String username = req.getParameter(StandardParameters.username);

      // An empty username is invalid and is never looked up, so "usedby" is reported as "none".
      if (username.length() > 0) {
        // Usernames longer than 100 characters are invalid, but they are still looked up so
        // "usedby" stays accurate.
        if (username.length() > 100)
          valid = false;
        else if (!Members.USERNAME.matcher(username).matches())
          valid = false;

        // The lookup runs whether or not the format is valid, since an existing username can
        // predate the current format rules.
        m = DatabaseQuery.getMemberByUsername(req.getDatabase(), username);
      } else {
        valid = false;
      }

      // This is logged at warn level so that username probing can be traced back to the member who
      // made the request.
      LOGGER.warn("Username check by {} for username: {}", mem.getUsername(), username);

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("username-check");

      // Matching is by member equality: "current" means the caller already owns this username.
      out.field("usedby", (m == null ? "none" : m.equals(mem) ? "current" : "other"));
      out.field("valid", valid);

      out.endObject();
      out.flush();
    }
  }

}
