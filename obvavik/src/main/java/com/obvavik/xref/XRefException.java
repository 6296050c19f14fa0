package com.obvavik.xref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception thrown when an error occurs while attempting to resolve an xref.
 *
 */
public final class XRefException extends Exception {

  /**
   * As per interface.
   */
  private static final long serialVersionUID = -8073955180460093422L;

  /**
   * Linked up errors.
   */
  private final List<String> _errors;

  /**
   * Constructor.
   *
   * @param message The basic message.
   */
  public XRefException(String message) {
    this(message, null);
  }

  /**
   * Constructor.
   *
   * @param message The basic message.
   * @param errors  The errors that lead to this exception.
   */
  public XRefException(String message, List<String> errors) {
    super(message);
    // The list is copied, so later changes to the caller's list do not alter this exception. A
    // null list becomes an empty list.
    if (errors != null) {
      this._errors = new ArrayList<>(errors);
    } else {
      this._errors = Collections.emptyList();
    }
  }

  /**
   * @return The errors that lead to this exception.
   */
  public List<String> errors() {
    // Never null. When no errors were given, the list is empty and cannot be modified.
    return this._errors;
  }

}
