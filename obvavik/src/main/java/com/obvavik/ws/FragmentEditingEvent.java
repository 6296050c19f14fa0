package com.obvavik.ws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An event sent by a member editing a fragment of a URI, relayed to the other editors of the URI.
 *
 * <p>It is a JSON object with a "type" of "fragment-editing" and the "fragment" ID, for example
 * <code>{"type":"fragment-editing","fragment":"2","action":"start"}</code>; other fields are relayed
 * as they are.
 */
public final class FragmentEditingEvent extends JsonMessage {

  public static final String TYPE = "fragment-editing";

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private FragmentEditingEvent(ObjectNode json) {
    super(json);
  }

  /**
   * @return the fragment ID.
   */
  public String getFragment() {
    return this.json.get("fragment").asText();
  }

  /**
   * @param message The JSON text received.
   * @return the event or <code>null</code> if the message is not a fragment editing event.
   *
   * @throws JsonProcessingException if the message is not JSON.
   */
  public static FragmentEditingEvent parse(String message) throws JsonProcessingException {
    JsonNode node = MAPPER.readTree(message);
    if (node == null || !node.isObject()) return null;
    if (!TYPE.equals(node.path("type").asText()) || !node.path("fragment").isValueNode()) return null;
    return new FragmentEditingEvent((ObjectNode) node);
  }

}
