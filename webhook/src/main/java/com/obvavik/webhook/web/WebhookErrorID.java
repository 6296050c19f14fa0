/*
 * Lists the webhook API's error codes, each pairing a numeric ID with a user-facing message
 * exposed through ErrorID. loadDetails reports its validation failures with the INVALID and
 * NAME_IN_USE codes. IDs run consecutively from 0x1701 to 0x170C.
 */
package com.obvavik.webhook.web;

import com.obvavik.base.generator.ErrorID;

/**
 * Error IDs for the webhook API.
 */
public enum WebhookErrorID implements ErrorID {

  INVALID_CLIENT(0x1701, "Invalid client."),

  NAME_IN_USE(0x1702, "The name is already in use."),

  INVALID_URL(0x1703, "Invalid URL."),

  /**
   * The message names the accepted values, so it must change if ObjectType accepts others.
   */
  INVALID_OBJECT(0x1704, "Invalid object parameter, only \"minimal\" and \"basic\" are supported."),

  INVALID_FORMAT(0x1705, "Invalid format parameter, only \"xml\" and \"json\" are supported."),

  INVALID_PROJECT(0x1706, "Invalid project."),

  INVALID_GROUP(0x1707, "Invalid group."),

  INVALID_EVENT(0x1708, "Invalid event."),

  INVALID_STATUS(0x1709, "Invalid status."),

  PING_ERROR_HTTP_CODE(0x170A, "Error HTTP code."),

  PING_ERROR_HEADER(0x170B, "Invalid or missing PING header."),

  PING_ERROR_OTHER(0x170C, "Other error from ping request.");

  /**
   * The error ID.
   */
  private final int id;

  /**
   * The message associated with this error.
   */
  private final String message;

  /**
   * A negative ID would throw during enum initialisation and break class loading; every constant
   * here is positive.
   */
  private WebhookErrorID(int id, String message) {
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    return this.message;
  }

}
