/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.security;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An immutable Content-Security-Policy; its string form is the value of the header.
 */
public final class ContentSecurityPolicy {

  private final Map<Directive, String> directives;

  private ContentSecurityPolicy(Map<Directive, String> directives) {
    this.directives = directives;
  }

  /**
   * @return a builder holding a copy of this policy.
   */
  public Builder builder() {
    Builder builder = new Builder();
    builder.directives.putAll(this.directives);
    return builder;
  }

  /**
   * @param directive The directive to allow the nonce for, usually {@link Directive#SCRIPT_SRC}
   * @param nonce     The nonce
   * @return a new policy where the directive also allows the source <code>'nonce-...'</code>.
   */
  public ContentSecurityPolicy withNonce(Directive directive, String nonce) {
    String value = this.directives.get(directive);
    String source = "'nonce-" + nonce + "'";
    return withValue(directive, value == null || value.isEmpty() ? source : value + " " + source);
  }

  /**
   * @param directive The directive to set
   * @param value     Its value
   * @return a new policy with the directive set to the value.
   */
  public ContentSecurityPolicy withValue(Directive directive, String value) {
    return builder().set(directive, value).build();
  }

  /**
   * @return the header value, e.g. "default-src 'self'; object-src 'none'".
   */
  @Override
  public String toString() {
    return this.directives.entrySet().stream()
        .map(e -> e.getKey() + " " + e.getValue())
        .collect(Collectors.joining("; "));
  }

  /**
   * Builds a policy directive by directive.
   */
  public static final class Builder {

    private final Map<Directive, String> directives = new EnumMap<>(Directive.class);

    /**
     * @param directive The directive
     * @param value     Its value, replacing any previous one
     * @return this builder
     */
    public Builder set(Directive directive, String value) {
      this.directives.put(directive, value);
      return this;
    }

    /**
     * @return a new policy with the directives set so far.
     */
    public ContentSecurityPolicy build() {
      return new ContentSecurityPolicy(new EnumMap<>(this.directives));
    }
  }

}
