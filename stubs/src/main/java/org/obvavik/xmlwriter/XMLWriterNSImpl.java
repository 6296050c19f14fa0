// Stand-in for the outside library org.obvavik.xmlwriter (class XMLWriterNSImpl), written from its callers.
package org.obvavik.xmlwriter;

import java.io.Writer;

/**
 * A namespace-aware XML writer writing to a <code>Writer</code>.
 */
public class XMLWriterNSImpl extends XMLWriterBase {

  public XMLWriterNSImpl(Writer writer) {
    this(writer, false);
  }

  /**
   * @param indent whether to indent the output
   */
  public XMLWriterNSImpl(Writer writer, boolean indent) {
    super(writer, indent, true);
  }

}
