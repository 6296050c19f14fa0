package com.obvavik.webhook.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Enum defining the different events that can be handled
 */
public enum EventAction implements Serializable {

  /**
   * Each constant lists the Event.Object names it accepts; EventBuilder.build rejects any other
   * pairing.
   */
  created("uri", "comment", "group", "groupfolder", "membership", "member", "project", "publication"),
  modified("uri", "comment", "group", "groupfolder", "groupproperties", "membership", "member", "project", "publication"),
  archived("uri", "comment", "group", "project"),
  deleted("uri", "comment", "group", "groupfolder", "membership", "member", "project", "publication"),
  unarchived("comment"),
  updated("task", "workflow"),
  ping("webhook"),
  started("server"),
  ;

  /** Supported types**/
  private final Collection<String> supportedObjects = new ArrayList<>();

  /**
   * @param object the object type
   * @return true if this action supports this object
   */
  public boolean supportsObject(String object) {
    // Object names are compared with exact, case-sensitive string equality.
    return this.supportedObjects.contains(object);
  }

  private EventAction(String ... supported) {
    this.supportedObjects.addAll(Arrays.asList(supported));
  }

  /**
   * @param action the action name
   * @return the action associated with this name
   */
  public static EventAction fromString(String action) {
    // Returns null for a null or unknown name rather than throwing, unlike valueOf.
    if (action == null) return null;
    for (EventAction a : EventAction.values()) {
      if (action.equals(a.toString()))
        return a;
    }
    return null;
  }
}
