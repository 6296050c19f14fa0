package com.obvavik.base.security;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.annotation.Nullable;

/**
 * How members sign in, from the organization config: members whose email is in one of the
 * identity provider domains may sign in with an ID token, and, when the provider says so, not
 * with a password.
 */
public final class IdentityConfig {

  /**
   * The portal members are sent to for signing in with the identity provider.
   */
  public static final class Portal {

    /** How the link to the portal is displayed. */
    public enum Display { BUTTON, LINK, REDIRECT }

    private final String href;
    private final String title;
    private final Display display;

    public Portal(String href, String title, Display display) {
      this.href = href;
      this.title = title;
      this.display = display;
    }

    public String getHref() {
      return this.href;
    }

    public String getTitle() {
      return this.title;
    }

    public Display getDisplay() {
      return this.display;
    }
  }

  /** The identity configuration when there is none: passwords only. */
  public static final IdentityConfig NONE = new IdentityConfig(Collections.emptyList(), true, null);

  private final List<String> domains;

  private final boolean password;

  private final @Nullable Portal portal;

  /**
   * @param domains  The email domains of the identity provider
   * @param password Whether members of those domains may also sign in with a password
   * @param portal   The portal, if any
   */
  public IdentityConfig(List<String> domains, boolean password, @Nullable Portal portal) {
    this.domains = domains;
    this.password = password;
    this.portal = portal;
  }

  public boolean allowsIDTokenForEmail(@Nullable String email) {
    if (email == null) return false;
    String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
    return this.domains.contains(domain);
  }

  public boolean allowsPasswordForEmail(@Nullable String email) {
    return this.password || !allowsIDTokenForEmail(email);
  }

  public @Nullable Portal getPortal() {
    return this.portal;
  }

}
