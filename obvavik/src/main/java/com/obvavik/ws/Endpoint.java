package com.obvavik.ws;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCode;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.Session;

/**
 * The base of the websocket endpoints: one instance per connection, knowing the member signed in
 * (see {@link EndpointConfigurator}).
 */
public abstract class Endpoint {

  /**
   * User properties set by the configurator.
   */
  static final String MEMBER_ID = "memberid";
  static final String USERNAME = "username";

  /**
   * Close codes in the private range (4000-4999), after the HTTP status codes.
   */
  public static final CloseCode BAD_REQUEST = CloseCodes.getCloseCode(4400);
  public static final CloseCode UNAUTHORIZED = CloseCodes.getCloseCode(4401);
  public static final CloseCode FORBIDDEN = CloseCodes.getCloseCode(4403);

  private static final AtomicLong COUNTER = new AtomicLong();

  private final String connectionId = Long.toString(COUNTER.incrementAndGet());

  private Session session = null;

  /**
   * @return the ID of this connection, unique in this JVM.
   */
  public final String getConnectionId() {
    return this.connectionId;
  }

  protected final void setSession(Session session) {
    this.session = session;
  }

  /**
   * @return the ID of the member signed in, <code>null</code> if none.
   */
  public final Long getMemberId() {
    return this.session != null ? (Long) this.session.getUserProperties().get(MEMBER_ID) : null;
  }

  /**
   * @return the username of the member signed in, <code>null</code> if none.
   */
  public final String getUsername() {
    return this.session != null ? (String) this.session.getUserProperties().get(USERNAME) : null;
  }

  /**
   * Sends a message posted to a channel this endpoint subscribed to.
   */
  public abstract void post(JsonMessage message);

  /**
   * Sends the message without waiting, running <code>onFailure</code> if it cannot be sent.
   */
  protected final void sendAsync(JsonMessage message, Runnable onFailure) {
    if (this.session == null || !this.session.isOpen()) {
      onFailure.run();
      return;
    }
    this.session.getAsyncRemote().sendText(message.toJSON(), result -> {
      if (!result.isOK()) onFailure.run();
    });
  }

  /**
   * Closes the session with that code and reason.
   */
  public final void close(CloseCode code, String reason) throws IOException {
    if (this.session != null) this.session.close(new CloseReason(code, reason));
  }

}
