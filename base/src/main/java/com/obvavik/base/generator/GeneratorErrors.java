package com.obvavik.base.generator;

/**
 * Utility methods for error IDs.
 */
public final class GeneratorErrors {

  private GeneratorErrors() {
  }

  /**
   * Formats an error ID the way it is displayed to clients: as a four digit hexadecimal
   * number, for example <code>0x1101</code>.
   *
   * @param id The numeric error ID
   *
   * @return the formatted error ID
   */
  public static String format(int id) {
    return String.format("0x%04x", id);
  }

}
