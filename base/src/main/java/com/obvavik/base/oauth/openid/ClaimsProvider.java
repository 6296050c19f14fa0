package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Provides the OpenID Connect claims of a member for the scopes granted.
 */
public final class ClaimsProvider {

  public ClaimsProvider() {
  }

  /**
   * @return the claims: <code>profile</code> gives the names and username, <code>email</code> the
   *         email; <code>null</code> if there is no such member.
   */
  public @Nullable JWTClaimSet getClaims(Database db, long memberId, Set<Scope> scopes) throws DatabaseException {
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) return null;
    JWTClaimSet claims = new JWTClaimSet();
    if (scopes.contains(Scope.PROFILE)) {
      String given = member.getFirstName();
      String family = member.getSurname();
      claims.put("name", given != null && family != null ? given + " " + family : given != null ? given : family);
      claims.put("given_name", given);
      claims.put("family_name", family);
      claims.put("preferred_username", member.getUsername());
    }
    if (scopes.contains(Scope.EMAIL)) {
      claims.put("email", member.getEmail());
      claims.put("email_verified", member.getActivated() != null);
    }
    return claims;
  }

}
