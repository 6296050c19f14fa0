package com.obvavik.load.edits;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown when the system cannot deal with edits (MEDIATION)
 * or when the document is internally inconsistent.
 */
@Deprecated
public final class MediationException extends Exception {

  /**
   * As per requirement for <code>Serializable</code>.
   */
  private static final long serialVersionUID = 3016587159926803745L;

  /**
   * A list of errors encountered.
   */
  private final List<String> _errors = new ArrayList<>();

  /**
   * Constructs an exception with a detail message.
   */
  public MediationException(String message) {
    // A null errors list gives an empty one.
    this(message, null);
  }

  /**
   * Constructs an exception with a detail message and a list of errors.
   */
  public MediationException(String message, List<String> errors) {
    super(message);

    if (errors != null) {
      // The errors are copied, so later changes to the caller's list are not seen.
      _errors.addAll(errors);
    }
  }

  /**
   * Returns the list of errors contained in the Exception
   *
   * @return the list of errors in am exception
   */
  public List<String> getErrors() {
    // The live list is returned, so changes made through it change this exception.
    return _errors;
  }

  /**
   * Add the given error to the exception.
   *
   * @param error the error to add
   */
  public void addError(String error) {
    _errors.add(error);
  }

  /**
   * Sets the errors for this exception.
   *
   * @param errors the list of errors
   */
  public void setErrors(List<String> errors) {
    // Clears first, so this replaces the errors instead of adding to them. A null list throws
    // after the clear.
    _errors.clear();
    _errors.addAll(errors);
  }
}
