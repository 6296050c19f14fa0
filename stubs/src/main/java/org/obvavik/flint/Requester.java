// Stand-in for the outside library org.obvavik.flint (class Requester), written from its callers.
package org.obvavik.flint;

/**
 * Who asked for an indexing job.
 */
public abstract class Requester {

  private final String id;

  protected Requester(String id) {
    this.id = id;
  }

  /**
   * @return the ID of this requester
   */
  public String getRequesterID() {
    return this.id;
  }

}
