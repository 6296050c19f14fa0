/*
 * Checks that a message posted to a channel reaches every subscriber of that channel and no other,
 * that it stops reaching a subscriber once unsubscribed, and that FragmentEditingEvent.parse
 * returns null for a wrong type or a missing fragment.
 */
package com.obvavik.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChannelManagerTest {

  /** An endpoint keeping what is posted to it. */
  private static final class Recorder extends Endpoint {
    /**
     * Holds the JSON of each posted message in arrival order, so it can be compared with
     * event.toJSON().
     */
    private final List<String> received = new ArrayList<>();

    @Override
    public void post(JsonMessage message) {
      this.received.add(message.toJSON());
    }
  }

  @Test
  void fragmentEditingEventsReachOnlyTheSubscribersOfTheirChannel() throws Exception {
    ChannelManager manager = ChannelManager.get();
    ChannelId uri1 = manager.getId(Channel.Type.URI_EDITING, 1);
    ChannelId uri2 = manager.getId(Channel.Type.URI_EDITING, 2);
    Recorder a = new Recorder(), b = new Recorder(), c = new Recorder();
    manager.registerAndSubscribe(uri1, new Subscriber<>(a));
    manager.registerAndSubscribe(uri1, new Subscriber<>(b));
    manager.registerAndSubscribe(uri2, new Subscriber<>(c));

    FragmentEditingEvent event = FragmentEditingEvent.parse("{\"type\":\"fragment-editing\",\"fragment\":\"2\",\"action\":\"start\"}");
    // A freshly built ID for the same type and number is expected to address the same channel as
    // uri1.
    manager.post(manager.getId(Channel.Type.URI_EDITING, 1), event);
    assertEquals(List.of(event.toJSON()), a.received);
    assertEquals(List.of(event.toJSON()), b.received);
    assertEquals(List.of(), c.received);

    manager.unsubscribe(uri1, a.getConnectionId());
    manager.post(uri1, event);
    // The second post skips a, so a keeps 1 message while b reaches 2.
    assertEquals(1, a.received.size());
    assertEquals(2, b.received.size());

    assertNull(FragmentEditingEvent.parse("{\"type\":\"other\",\"fragment\":\"2\"}"));
    assertNull(FragmentEditingEvent.parse("{\"type\":\"fragment-editing\"}"));
    // Leaves no subscriptions behind in the manager returned by get().
    manager.unsubscribe(uri1, b.getConnectionId());
    manager.unsubscribe(uri2, c.getConnectionId());
  }

}
