package com.obvavik.base.mail;

import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when an email cannot be built or sent.
 */
public final class EmailException extends Exception {

  private static final long serialVersionUID = 1L;

  /** The XLink saved before the email failed */
  private transient @Nullable XLink xlink;

  public EmailException(String message) {
    super(message);
  }

  public EmailException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause the email failure
   * @param xlink the XLink saved before the email failed
   */
  public EmailException(EmailException cause, XLink xlink) {
    super(cause.getMessage(), cause);
    this.xlink = xlink;
  }

  /**
   * @return the XLink saved before the email failed, if any
   */
  public @Nullable XLink getXLink() {
    return this.xlink;
  }

}
