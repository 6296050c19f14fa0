package com.obvavik.load;

import com.obvavik.base.serial.UniversallyPrintable;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * An interface to describe the actions performed by the LoadingThread.
 *
 * <p>
 * So far, the action may be an ANT script or server-side processing of files.
 */
public interface LoadingThreadAction extends XMLWritable, UniversallyPrintable {

  /**
   * Cancels this action.
   */
  void cancel();
  String name();

}
