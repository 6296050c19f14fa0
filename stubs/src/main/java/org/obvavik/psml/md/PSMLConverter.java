// Stand-in for the outside library org.obvavik.psml: turns Markdown parsed by commonmark into PSML elements.
package org.obvavik.psml.md;

import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.obvavik.psml.model.PSMLElement;

/**
 * Markdown blocks to PSML: paragraphs to <code>para</code>, headings to <code>heading level="n"</code>, lists to
 * <code>list</code> or <code>nlist</code> of <code>item</code>, code blocks to <code>preformat</code>, quotes to
 * <code>block label="quote"</code>; inline: <code>bold</code>, <code>italic</code>, <code>monospace</code>,
 * <code>link href</code>, <code>image src alt</code>, <code>br</code>. Raw HTML is kept as text.
 */
final class PSMLConverter {

  static final Parser PARSER = Parser.builder().build();

  private PSMLConverter() {
  }

  /**
   * @return the PSML blocks of the children of a Markdown node.
   */
  static List<PSMLElement> blocks(Node parent) {
    List<PSMLElement> blocks = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
      PSMLElement block = block(node);
      if (block != null) blocks.add(block);
    }
    return blocks;
  }

  private static PSMLElement block(Node node) {
    if (node instanceof Paragraph) return inlines(new PSMLElement("para"), node);
    if (node instanceof Heading) {
      return inlines(new PSMLElement("heading").setAttribute("level", Integer.toString(((Heading) node).getLevel())), node);
    }
    if (node instanceof ListBlock) {
      PSMLElement list = new PSMLElement(node instanceof BulletList ? "list" : "nlist");
      if (node instanceof OrderedList && ((OrderedList) node).getStartNumber() != 1) {
        list.setAttribute("start", Integer.toString(((OrderedList) node).getStartNumber()));
      }
      for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
        PSMLElement psml = new PSMLElement("item");
        for (Node child = item.getFirstChild(); child != null; child = child.getNext()) {
          PSMLElement block = child instanceof Paragraph && ((ListBlock) node).isTight() ? null : block(child);
          if (block != null) psml.addNode(block);
          else if (child instanceof Paragraph) inlines(psml, child);
        }
        list.addNode(psml);
      }
      return list;
    }
    if (node instanceof FencedCodeBlock) {
      FencedCodeBlock code = (FencedCodeBlock) node;
      PSMLElement pre = new PSMLElement("preformat");
      if (code.getInfo() != null && !code.getInfo().isEmpty()) pre.setAttribute("role", code.getInfo().trim());
      return pre.addText(code.getLiteral());
    }
    if (node instanceof IndentedCodeBlock) return new PSMLElement("preformat").addText(((IndentedCodeBlock) node).getLiteral());
    if (node instanceof BlockQuote) {
      PSMLElement quote = new PSMLElement("block").setAttribute("label", "quote");
      for (PSMLElement child : blocks(node)) quote.addNode(child);
      return quote;
    }
    if (node instanceof HtmlBlock) return new PSMLElement("para").addText(((HtmlBlock) node).getLiteral());
    return null;
  }

  private static PSMLElement inlines(PSMLElement target, Node parent) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
      if (node instanceof Text) target.addText(((Text) node).getLiteral());
      else if (node instanceof Code) target.addNode(new PSMLElement("monospace").addText(((Code) node).getLiteral()));
      else if (node instanceof Emphasis) target.addNode(inlines(new PSMLElement("italic"), node));
      else if (node instanceof StrongEmphasis) target.addNode(inlines(new PSMLElement("bold"), node));
      else if (node instanceof Link) target.addNode(inlines(new PSMLElement("link").setAttribute("href", ((Link) node).getDestination()), node));
      else if (node instanceof Image) {
        StringBuilder alt = new StringBuilder();
        for (Node t = node.getFirstChild(); t != null; t = t.getNext()) if (t instanceof Text) alt.append(((Text) t).getLiteral());
        target.addNode(new PSMLElement("image").setAttribute("src", ((Image) node).getDestination()).setAttribute("alt", alt.toString()));
      }
      else if (node instanceof SoftLineBreak) target.addText(" ");
      else if (node instanceof HardLineBreak) target.addNode(new PSMLElement("br"));
      else if (node instanceof HtmlInline) target.addText(((HtmlInline) node).getLiteral());
    }
    return target;
  }

}
