package com.obvavik.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the websocket subscribers of each channel and broadcasts the messages posted to a channel
 * to all its subscribers. A channel is removed when its last subscriber leaves.
 */
public final class ChannelManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChannelManager.class);

  private static final ChannelManager SINGLETON = new ChannelManager();

  private final Map<ChannelId, Channel> channels = new ConcurrentHashMap<>();

  private ChannelManager() {
  }

  /**
   * @return the single instance.
   */
  public static ChannelManager get() {
    return SINGLETON;
  }

  /**
   * @return the ID of the channel of that type for that object.
   */
  public ChannelId getId(Channel.Type type, long id) {
    return new ChannelId(type, id);
  }

  /**
   * Creates the channel if needed and adds the subscriber to it.
   */
  public void registerAndSubscribe(ChannelId id, Subscriber<?> subscriber) {
    this.channels.compute(id, (k, channel) -> {
      Channel c = channel != null ? channel : new Channel();
      c.subscribe(subscriber);
      return c;
    });
  }

  /**
   * Removes the subscriber with that connection ID from the channel; nothing happens for a
   * <code>null</code> channel or an unknown subscriber.
   */
  public void unsubscribe(ChannelId id, String connectionId) {
    if (id == null) return;
    this.channels.computeIfPresent(id, (k, channel) -> {
      channel.unsubscribe(connectionId);
      return channel.isEmpty() ? null : channel;
    });
  }

  /**
   * Sends the message to every subscriber of the channel.
   */
  public void post(ChannelId id, JsonMessage message) {
    Channel channel = id != null ? this.channels.get(id) : null;
    if (channel == null) return;
    LOGGER.debug("Post to {}: {}", id, message);
    for (Subscriber<?> subscriber : channel.getSubscribers()) {
      subscriber.post(message);
    }
  }

}
