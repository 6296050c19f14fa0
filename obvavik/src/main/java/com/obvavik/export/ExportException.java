/*
 * Checked exception carrying the ID of the URI an export failure concerns.
 */
package com.obvavik.export;

public final class ExportException extends Exception {

  private static final long serialVersionUID = -532318290840056288L;

  /**
   * A boxed Long, so it may be null; getURIID returns it unchanged.
   */
  private final Long uriID;

  public ExportException(Long uriid) {
    this.uriID = uriid;
  }

  public Long getURIID() {
    return this.uriID;
  }
}
