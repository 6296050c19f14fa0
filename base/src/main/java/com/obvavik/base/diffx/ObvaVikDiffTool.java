package com.obvavik.base.diffx;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.DiffXException;
import org.obvavik.diffx.config.WhiteSpaceProcessing;
import org.obvavik.psml.diff.PSMLDiffer;

/**
 * Compares two XML contents and writes the new one with the differences marked up
 * (<code>ins</code>/<code>del</code> elements, <code>dfx:insert</code>/<code>dfx:delete</code>
 * and <code>ins:</code>/<code>del:</code> attributes).
 */
public final class ObvaVikDiffTool {

  private final int maxEvents;

  /**
   * @param maxEvents the most nodes, attributes and words both contents may have together
   */
  public ObvaVikDiffTool(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * @param whitespace how white space is compared (it is always preserved)
   */
  public void setWhiteSpaceProcessing(WhiteSpaceProcessing whitespace) {
  }

  /**
   * @param newer the new content
   * @param older the old content
   * @param out   where the new content is written with the differences
   * @throws DiffXException if the contents are not well-formed or too large to compare
   */
  public void diff(StringReader newer, StringReader older, StringWriter out) throws DiffXException, IOException {
    try {
      // white space is compared as it is: PRESERVE is the only processing there is
      new PSMLDiffer(this.maxEvents).diff(newer, older, out);
    } catch (DiffException ex) {
      throw new DiffXException(ex.getMessage(), ex);
    }
  }

}
