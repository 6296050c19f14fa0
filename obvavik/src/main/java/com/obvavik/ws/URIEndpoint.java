/*
 * Runs the WebSocket endpoint at /ws/uris/{uriid}, which lets a signed-in member with edit rights
 * join the editing channel of one URI and exchange fragment editing events on it. Opening parses
 * the id and checks permission, then registers a subscriber on the URI_EDITING channel. Text from
 * the client is parsed and posted to that channel. Messages from the channel come back through
 * post and are sent asynchronously. Closing unsubscribes from the channel id stored at open.
 */
package com.obvavik.ws;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/ws/uris/{uriid}" , configurator = EndpointConfigurator.class)
public class URIEndpoint extends Endpoint {

  /**
   * The logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(URIEndpoint.class);

  /**
   * Channel ID
   */
  private ChannelId channelId = null;

  @OnOpen
  public void onOpen(final Session session, @PathParam("uriid") String param) {
    LOGGER.debug("Open Sub#{}", getConnectionId());

    // Keep session
    setSession(session);

    // Authenticate and ensure the user can edit the URI
    try {
      // A non-numeric id such as "abc" throws NumberFormatException, a subclass of
      // IllegalArgumentException, so it is caught below and answered with BAD_REQUEST.
      long uriid = Long.parseLong(param);

      // Check authorisation
      if (!hasEditPermission(uriid)) {
        closeSilently(session, new CloseReason(UNAUTHORIZED, "No permission URI ID"));
        return;
      }

      // Create and register a channel and subscriber
      ChannelId id = ChannelManager.get().getId(Channel.Type.URI_EDITING, uriid);
      // Stored so that incoming messages, posts and the close handler all address the same
      // channel.
      this.channelId = id;
      ChannelManager.get().registerAndSubscribe(id, new Subscriber<URIEndpoint>(this));
      LOGGER.debug("Created subscriber {} for channel {}", getConnectionId(), id);

    } catch (IllegalArgumentException ex) {
      closeSilently(session, new CloseReason(BAD_REQUEST, "Invalid URI ID"));
    } catch (Exception ex) {
      // Other failures, including an IOException from the permission check, are only logged here.
      LOGGER.error("Error opening Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnClose
  public void end(CloseReason reason) {
    try {
      LOGGER.debug("Close Sub#{} ({}) due to {}", getConnectionId(), getUsername(), reason);
      // Exceptions from unsubscribing are logged, so the close handler never throws.
      ChannelManager.get().unsubscribe(this.channelId, getConnectionId());
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }

  @OnMessage
  public void incoming(String message) {
    try {
      LOGGER.debug("Incoming Sub#{} ({}): {}", getConnectionId(), getUsername(), message);
      FragmentEditingEvent event = FragmentEditingEvent.parse(message);
      // A message that parses to null is dropped without posting.
      if (event != null)
        ChannelManager.get().post(this.channelId, event);
    } catch (Exception ex) {
      LOGGER.warn("Error Sub#{}: Unable to parse message", getConnectionId(), ex);
    }
  }

  @OnError
  public void onError(Throwable t) {
    // Errors that carry no message are not logged.
    if (t.getMessage() != null)
      LOGGER.warn("Error Sub#{}: {}", getConnectionId(), t.getMessage());
  }

  @Override
  public synchronized void post(JsonMessage message) {
    LOGGER.debug("Post Sub#{} ({}): {}", getConnectionId(), getUsername(), message);
    // The callback removes this connection from its channel; sendAsync decides when to call it.
    sendAsync(message, () -> ChannelManager.get().unsubscribe(this.channelId, getConnectionId()));
  }

  /**
   * Returns true only when a member id is present, the URI exists and EditURICheck passes. Each
   * other result closes the session first with UNAUTHORIZED, BAD_REQUEST or FORBIDDEN. The
   * exception is a DatabaseException, which is logged and returns false without closing.
   */
  private boolean hasEditPermission(long uriid) throws IOException {
    Long memberId = getMemberId();

    // Check authenticated
    if (memberId == null) {
      close(UNAUTHORIZED, "Unauthorized");
      return false;
    }

    // Get the URI
    try (Database db = Database.open()) {
      URI uri = DatabaseQuery.getURIById(db, uriid);
      if (uri == null) {
        close(BAD_REQUEST, "Invalid URI ID");
        return false;
      }

      // Check edit permission
      UserDetails userdetails = new UserDetailsManager().get(db, memberId);
      Permissions perm = new Permissions();
      if (PermissionManager.check(memberId, userdetails, db, perm, new EditURICheck(uri)))
        return true;

      close(FORBIDDEN, "Forbidden");
      return false;

    } catch (DatabaseException ex) {
      LOGGER.error("Database error: {}", ex.getMessage(), ex);
      return false;
    }
  }

  /**
   * Attempts to close the session, logging any error instead of throwing it.
   */
  private void closeSilently(Session session, CloseReason reason) {
    try {
      LOGGER.debug("Closing Sub#{}: {}", getConnectionId(), reason);
      session.close(reason);
    } catch (Exception ex) {
      LOGGER.error("Error closing Sub#{}: {}", getConnectionId(), ex.getMessage(), ex);
    }
  }
}
