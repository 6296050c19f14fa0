// Stand-in for the outside library org.obvavik.psml (class BlockParser), written from its callers.
package org.obvavik.psml.md;

import java.util.List;

import org.obvavik.psml.model.PSMLElement;

/**
 * Parses lines of Markdown into PSML block elements (the Markdown parsing is handed to commonmark).
 */
public class BlockParser {

  public BlockParser() {
  }

  /**
   * @param lines the lines of Markdown
   * @return the PSML blocks: <code>para</code>, <code>heading</code>, <code>list</code>, <code>preformat</code>...
   */
  public List<PSMLElement> parse(List<String> lines) {
    return PSMLConverter.blocks(PSMLConverter.PARSER.parse(String.join("\n", lines)));
  }

}
