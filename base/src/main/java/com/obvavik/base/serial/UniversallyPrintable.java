package com.obvavik.base.serial;

/**
 * An object that can print itself to an output printer.
 */
public interface UniversallyPrintable {

  /**
   * @param out The printer to print this object to
   */
  void print(OutputPrinter out);

}
