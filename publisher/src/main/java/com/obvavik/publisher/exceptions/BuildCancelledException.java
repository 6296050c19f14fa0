package com.obvavik.publisher.exceptions;

import org.apache.tools.ant.BuildException;

/**
 * This exception is thrown when a publishing build was cancelled by the user.
 *
 */
public final class BuildCancelledException extends BuildException {

  /**
   * Serialisation ID.
   */
  private static final long serialVersionUID = 2230177006814128982L;

}
