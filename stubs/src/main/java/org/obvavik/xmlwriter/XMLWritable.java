// Stand-in for the outside library org.obvavik.xmlwriter (interface XMLWritable), written from its callers.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   */
  void toXML(XMLWriter xml) throws IOException;

}
