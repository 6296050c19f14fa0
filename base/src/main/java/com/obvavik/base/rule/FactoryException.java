package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;

/**
 * Thrown when the custom factory cannot create one of the objects it is configured for.
 */
public class FactoryException extends FoundationException {

  private static final long serialVersionUID = 1L;

  public FactoryException(String message) {
    super(message);
  }

}
