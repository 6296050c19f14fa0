// Stand-in for the outside library org.obvavik.psml (class MarkdownParser), written from its callers.
package org.obvavik.psml.md;

import java.io.IOException;
import java.io.Reader;

import org.commonmark.renderer.html.HtmlRenderer;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.model.PSMLElement;

/**
 * Parses Markdown into a PSML document or into HTML (the Markdown parsing is handed to commonmark).
 */
public class MarkdownParser {

  private static final HtmlRenderer HTML = HtmlRenderer.builder().escapeHtml(true).build();

  public MarkdownParser() {
  }

  /**
   * @return a PSML document whose one section holds one fragment with the Markdown blocks.
   */
  public PSMLElement parse(Reader markdown) throws IOException {
    PSMLElement fragment = new PSMLElement("fragment").setAttribute("id", "1");
    for (PSMLElement block : PSMLConverter.blocks(PSMLConverter.PARSER.parseReader(markdown))) {
      fragment.addNode(block);
    }
    return new PSMLElement("document").setAttribute("level", "portable")
        .addNode(new PSMLElement("section").setAttribute("id", "content").addNode(fragment));
  }

  /**
   * @return the Markdown as HTML in a <code>div</code>; raw HTML in the Markdown is escaped as text.
   */
  public HTMLElement parseToHTML(Reader markdown) throws IOException {
    return new HTMLElement("div", HTML.render(PSMLConverter.PARSER.parseReader(markdown)));
  }

}
