// Stand-in for the outside library org.obvavik.xmlwriter (class XMLWriterImpl), written from its callers.
package org.obvavik.xmlwriter;

import java.io.Writer;

/**
 * An XML writer without namespace handling, writing to a <code>Writer</code>.
 */
public class XMLWriterImpl extends XMLWriterBase {

  public XMLWriterImpl(Writer writer) {
    this(writer, false);
  }

  /**
   * @param indent whether to indent the output
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    super(writer, indent, false);
  }

}
