package com.obvavik.ws;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel of websocket subscribers: every message posted to the channel is sent to each of them.
 */
public final class Channel {

  /**
   * The kinds of channel.
   */
  public enum Type {

    /**
     * The members editing the same URI.
     */
    URI_EDITING
  }

  /**
   * Subscribers by connection ID.
   */
  private final Map<String, Subscriber<?>> subscribers = new ConcurrentHashMap<>();

  void subscribe(Subscriber<?> subscriber) {
    this.subscribers.put(subscriber.getId(), subscriber);
  }

  boolean unsubscribe(String connectionId) {
    return this.subscribers.remove(connectionId) != null;
  }

  boolean isEmpty() {
    return this.subscribers.isEmpty();
  }

  Collection<Subscriber<?>> getSubscribers() {
    return this.subscribers.values();
  }

}
