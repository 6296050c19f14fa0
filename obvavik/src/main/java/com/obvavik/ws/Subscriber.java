package com.obvavik.ws;

/**
 * A websocket endpoint subscribed to a channel, identified by its connection ID.
 *
 * @param <T> The type of endpoint
 */
public final class Subscriber<T extends Endpoint> {

  private final T endpoint;

  public Subscriber(T endpoint) {
    this.endpoint = endpoint;
  }

  public String getId() {
    return this.endpoint.getConnectionId();
  }

  /**
   * Sends the message to the endpoint.
   */
  void post(JsonMessage message) {
    this.endpoint.post(message);
  }

}
