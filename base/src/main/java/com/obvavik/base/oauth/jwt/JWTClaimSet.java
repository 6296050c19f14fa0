package com.obvavik.base.oauth.jwt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The claims of a JSON Web Token (RFC 7519).
 */
public final class JWTClaimSet {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, Object> claims = new LinkedHashMap<>();

  /**
   * Sets a claim; a <code>null</code> value removes it.
   */
  public JWTClaimSet put(String name, @Nullable Object value) {
    if (value == null) this.claims.remove(name);
    else this.claims.put(name, value);
    return this;
  }

  public @Nullable Object get(String name) {
    return this.claims.get(name);
  }

  public Map<String, Object> claims() {
    return Collections.unmodifiableMap(this.claims);
  }

  /**
   * @return the claims as a JSON object.
   */
  public String toJSON() {
    try {
      return MAPPER.writeValueAsString(this.claims);
    } catch (JsonProcessingException ex) {
      throw new IllegalStateException(ex);
    }
  }

}
