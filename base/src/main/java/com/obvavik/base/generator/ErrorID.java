package com.obvavik.base.generator;

/**
 * An error ID returned to the client when a service fails, with a default message.
 *
 * <p>IDs are grouped in ranges per area, for example 0x10xx for members.
 */
public interface ErrorID {

  /**
   * @return the numeric ID of this error
   */
  int id();

  /**
   * @return the default human-readable message for this error
   */
  String message();

}
