/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The status a generator may give its content, with its HTTP status code.
 */
public enum ContentStatus {

  OK(200),
  CREATED(201),
  ACCEPTED(202),
  NO_CONTENT(204),
  BAD_REQUEST(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  METHOD_NOT_ALLOWED(405),
  CONFLICT(409),
  GONE(410),
  INTERNAL_SERVER_ERROR(500),
  NOT_IMPLEMENTED(501),
  SERVICE_UNAVAILABLE(503);

  private final int code;

  ContentStatus(int code) {
    this.code = code;
  }

  /**
   * @return the HTTP status code.
   */
  public int code() {
    return this.code;
  }

  /**
   * @param code An HTTP status code
   * @return the matching status or <code>null</code> for a code this enum does not list.
   */
  public static @Nullable ContentStatus forCode(int code) {
    for (ContentStatus status : values()) {
      if (status.code == code) return status;
    }
    return null;
  }

}
