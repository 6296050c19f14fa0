package com.obvavik.search.flint;

import org.obvavik.flint.Requester;

/**
 * The obvavik requester.
 *
 * <p>Overrides the {@code Requester} to provide additional properties.
 */
public class PSRequester extends Requester {

  private final String _process;
  private final String _groupName;

  /**
   * Creates a new ObvaVik requester.
   *
   * @param process The name of the process submitting the request.
   */
  public PSRequester(String process) {
    // The requester ID is the hash of the current nanosecond time, so two requesters can share an
    // ID if the hashes collide.
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    this._process = process;
    this._groupName = null;
  }

  /**
   * Creates a new ObvaVik requester.
   *
   * @param groupname Name of the group.
   * @param process   The name of the process submitting the request.
   */
  private PSRequester(String groupname, String process) {
    // A fresh ID is generated here as well, so a clone for a group does not share the original's
    // ID.
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    this._groupName = groupname;
    this._process = process;
  }

  /**
   * @return The name of group of the request. Optional.
   */
  public String groupName() {
    return this._groupName;
  }

  /**
   * @return The name of the process of the request.
   */
  public String process() {
    return this._process;
  }

  /**
   * @param groupname The group name of the request.
   * @return The cloned requester.
   */
  public PSRequester cloneForGroup(String groupname) {
    // Only the process name is carried over; the group replaces any earlier one.
    return new PSRequester(groupname, this._process);
  }

}
