package com.obvavik.base.oauth.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A response to an OAuth request, sent as a JSON object (RFC 6749, section 5).
 */
public class OAuthResponse {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final int status;

  private final Map<String, Object> fields = new LinkedHashMap<>();

  /**
   * @param status The HTTP status of the response
   */
  public OAuthResponse(int status) {
    this.status = status;
  }

  /**
   * Sets a field of the JSON object; a <code>null</code> value removes it.
   */
  protected void put(String name, @Nullable Object value) {
    if (value == null) this.fields.remove(name);
    else this.fields.put(name, value);
  }

  /**
   * Writes the response: status, no caching, and the JSON object.
   */
  public void toJSONMessage(HttpServletResponse res) throws IOException {
    res.setStatus(this.status);
    res.setContentType("application/json;charset=UTF-8");
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    res.getOutputStream().write(MAPPER.writeValueAsBytes(this.fields));
    res.getOutputStream().flush();
  }

}
