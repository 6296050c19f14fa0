package com.obvavik.base.security;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Anti-CSRF tokens: one random token per session, which requests that change something must send
 * back in the <code>X-CSRF-Token</code> header or the <code>csrf-token</code> parameter.
 */
public final class CSRF {

  private static final String TOKEN_ATTRIBUTE = "com.obvavik.security.csrf";

  private static final String HEADER = "X-CSRF-Token";

  private static final String PARAMETER = "csrf-token";

  private CSRF() {
  }

  /**
   * @return the token of the session, created when needed; empty when there is no session.
   */
  public static String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return "";
    synchronized (session) {
      String token = (String) session.getAttribute(TOKEN_ATTRIBUTE);
      if (token == null) {
        token = Passwords.randomBytes(24, BinaryFormat.BASE_64_URL);
        session.setAttribute(TOKEN_ATTRIBUTE, token);
      }
      return token;
    }
  }

  /**
   * @return <code>true</code> for GET, HEAD and OPTIONS requests, otherwise only if the request
   *         sends the token of its session.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    String method = req.getMethod();
    if ("GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method)) return true;
    HttpSession session = req.getSession(false);
    String expected = session != null ? (String) session.getAttribute(TOKEN_ATTRIBUTE) : null;
    String token = req.getHeader(HEADER);
    if (token == null) token = req.getParameter(PARAMETER);
    return expected != null && token != null
        && MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), token.getBytes(StandardCharsets.US_ASCII));
  }

}
