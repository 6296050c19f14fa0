package com.obvavik.ws;

import com.obvavik.base.security.SecurityUtils;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Passes the member signed in on the HTTP session of the handshake to the websocket session
 * (user properties read by {@link Endpoint#setSession(javax.websocket.Session)}).
 */
public final class EndpointConfigurator extends ServerEndpointConfig.Configurator {

  /**
   * The session attribute holding the username of the signed-in member.
   */
  private static final String USERNAME_ATTRIBUTE = "com.obvavik.security.username";

  @Override
  public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
    HttpSession session = (HttpSession) request.getHttpSession();
    Object memberId = session != null ? session.getAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE) : null;
    if (memberId instanceof Long) {
      sec.getUserProperties().put(Endpoint.MEMBER_ID, memberId);
      sec.getUserProperties().put(Endpoint.USERNAME, session.getAttribute(USERNAME_ATTRIBUTE));
    } else {
      sec.getUserProperties().remove(Endpoint.MEMBER_ID);
      sec.getUserProperties().remove(Endpoint.USERNAME);
    }
  }

}
