package com.obvavik.db.oauth;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

public enum Scope {
  /** OpenID Connect scope. */
  OPENID,

  /** OpenID Connect scope. */
  PROFILE,

  /** OpenID Connect scope. */
  EMAIL,

  /** ObvaVik user permission to access documents. */
  GUEST,

  /** ObvaVik user permission to add and edit comments. */
  REVIEWER,

  /** ObvaVik user permission to edit & create documents. */
  CONTRIBUTOR,

  /** ObvaVik user permission to manage the group&apos;s documents. */
  MANAGER,

  /** ObvaVik user permission to accept document changes. */
  APPROVER,

  /** ObvaVik user permission to access documents from a specific project. */
  PROJECT_CONTRIBUTOR,

  /** ObvaVik user permission to access documents from a specific project. */
  PROJECT_MANAGER,
  
  /** ObvaVik user permission to access documents. */
  SERVER_GUEST,

  /** ObvaVik user permission to add and edit comments. */
  SERVER_REVIEWER,

  /** ObvaVik user permission to edit & create documents. */
  SERVER_CONTRIBUTOR,

  /** ObvaVik user permission to manage the group&apos;s documents. */
  SERVER_MANAGER,

  /** ObvaVik user permission to accept document changes. */
  SERVER_APPROVER,

  /** ObvaVik user permission to access documents from a specific project. */
  SERVER_PROJECT_CONTRIBUTOR,

  /** ObvaVik user permission to access documents from a specific project. */
  SERVER_PROJECT_MANAGER,
  
  /** ObvaVik user permission to create a group & project. */
  PROJECT_CREATOR,

  /** Allows manipulation of the account&apos;s app, such as its clients or webhooks. */
  DEVELOPER,

  /** An account manager can handle members and users. */
  ACCOUNT_MANAGER,

  /** An OAuth manager can manage other OAuth members. */
  OAUTH_MANAGER,

  /** Webhook manager scope. */
  WEBHOOK_MANAGER,

  /** An admin can add other admins. */
  ADMIN,

  /**
   * Filter to match all members with role lower than an admin.
   *
   * <p>Cannot be set on a client and should be considered a directive.
   */
  ALL, 
  
  /** Returned when a scope string does not match any known scope. */
  UNKNOWN;

  /**
   * The order of user group permissions.
   *
   * <p>Group roles lowest to highest: GUEST, REVIEWER, CONTRIBUTOR, MANAGER, APPROVER.
   *
   * <p>NB: above order is important and used by {@link #isLowerThan(Scope)}
   *
   * @see #isLowerThan(Scope)
   */
  private static final List<Scope> groupOrder =
      List.of(GUEST, REVIEWER, CONTRIBUTOR, MANAGER, APPROVER);

  /**
   * The order of user project permissions.
   *
   * <p>Project roles lowest to highest: PROJECT_CONTRIBUTOR, PROJECT_MANAGER.
   *
   * <p>NB: above order is important and used by {@link #isLowerThan(Scope)}
   *
   * @see #isLowerThan(Scope)
   */
  private static final List<Scope> projectOrder =
      List.of(PROJECT_CONTRIBUTOR, PROJECT_MANAGER);

  
  /**
   * The order of server group permissions.
   *
   * <p>Server group roles lowest to highest: SERVER_GUEST, SERVER_REVIEWER, SERVER_CONTRIBUTOR,
   * SERVER_MANAGER, SERVER_APPROVER.
   *
   * <p>NB: above order is important and used by {@link #isLowerThan(Scope)}
   *
   * @see #isLowerThan(Scope)
   */
  private static final List<Scope> serverGroupOrder =
      List.of(SERVER_GUEST, SERVER_REVIEWER, SERVER_CONTRIBUTOR, SERVER_MANAGER, SERVER_APPROVER);

  /**
   * The order of server project permissions.
   *
   * <p>Server project roles lowest to highest: SERVER_PROJECT_CONTRIBUTOR, SERVER_PROJECT_MANAGER.
   *
   * <p>NB: above order is important and used by {@link #isLowerThan(Scope)}
   *
   * @see #isLowerThan(Scope)
   */
  private static final List<Scope> serverProjectOrder =
      List.of(SERVER_PROJECT_CONTRIBUTOR, SERVER_PROJECT_MANAGER);
  
  /**
   * Filters a set of scopes with a filter set of scopes.
   *
   * <p>This method will apply the filter set to the scopes to determine if any scopes need to be
   * removed if they are superfluous.
   *
   * @param scopes The scopes to check
   * @param filter The filter set to apply
   * @return A subset of given scopes
   */
  public static final Set<Scope> filterScopes(Collection<Scope> scopes, Collection<Scope> filter) {
    // A scope kept when it is in the filter, or when it ranks below some filter scope in the same
    // ordered family.
    Set<Scope> filtered = new HashSet<>();
    for (Scope s : scopes) {
      if (filter.contains(s)) {
        filtered.add(s);
      } else {
        // A scope outside every ordered family never passes this loop, because isLowerThan returns
        // false for it.
        for (Scope fs : filter) {
          if (s.isLowerThan(fs)) {
            filtered.add(s);
          }
        }
      }
    }
    return filtered;
  }

  /**
   * Splits on runs of whitespace; the empty token produced by leading whitespace is filtered out,
   * and duplicates collapse in the set.
   */
  public static Set<Scope> fromDelimitedString(@Nullable String values) {
    if ((values == null) || values.isEmpty()) return Collections.emptySet();
    return Arrays.stream(values.split("\\s+"))
        .filter(s -> s.length() > 0)
        .map(Scope::fromString)
        .collect(Collectors.toSet());
  }

  /**
   * Accepts the hyphenated lower-case form written by toString, so "server-guest" maps to
   * SERVER_GUEST. Matching is case-sensitive, so "GUEST" returns UNKNOWN rather than throwing.
   */
  public static Scope fromString(String value) throws IllegalArgumentException {
    value = value.replace('-', '_');
    for (Scope n : values()) {
      // Returns UNKNOWN for unmatched input instead of throwing, so callers must check for it
      // themselves.
      if (n.name().toLowerCase().equals(value)) return n;
    }
    return UNKNOWN;
  }

  /**
   * Each scope is written in its toString form, and the output order follows the set's iteration
   * order.
   */
  public static String join(String delimiter, Set<Scope> scopes) {
    return scopes.stream().map(Object::toString).collect(Collectors.joining(delimiter));
  }

  // ----------------------------------------------------------------------

  /**
   * Whether this scope is lower than the supplied one.
   *
   * <p>Only works for group and project roles.
   *
   * @param scope The scope to compare
   * @return <code>true</code> if the current scope is lower than the given scope; <code>false</code>
   *     otherwise.
   */
  public boolean isLowerThan(Scope scope) {
    // The family is chosen by the argument scope, so this scope only ranks lower when both scopes
    // belong to the same list; across families the result is false.
    if (groupOrder.contains(scope)) return isBefore(scope, groupOrder);
    if (projectOrder.contains(scope)) return isBefore(scope, projectOrder);
    if (serverGroupOrder.contains(scope)) return isBefore(scope, serverGroupOrder);
    if (serverProjectOrder.contains(scope)) return isBefore(scope, serverProjectOrder);
    return false;
  }

  /**
   * Walks the list from lowest to highest. Reaching the target first means this scope is equal or
   * higher; for example REVIEWER against MANAGER meets REVIEWER first and returns true.
   */
  private boolean isBefore(Scope scope, List<Scope> order) {
    for (Scope s : order) {
      // Checked before this, so a scope is never lower than itself.
      if (s.equals(scope)) return false;
      if (s.equals(this)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // Produces lower-case hyphenated names, for example PROJECT_MANAGER becomes "project-manager",
    // which fromString reverses.
    return name().replace('_', '-').toLowerCase();
  }
}
