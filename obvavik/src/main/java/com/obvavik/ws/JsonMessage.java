package com.obvavik.ws;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object sent to websocket subscribers.
 */
public class JsonMessage {

  /**
   * The JSON object.
   */
  protected final ObjectNode json;

  public JsonMessage(ObjectNode json) {
    this.json = json;
  }

  /**
   * @return the message as JSON text.
   */
  public String toJSON() {
    return this.json.toString();
  }

  @Override
  public String toString() {
    return toJSON();
  }

}
