// Stand-in for the outside library org.obvavik.psml (class PSMLDiffer), written from its callers.
// The sequence comparison is handed to java-diff-utils.
package org.obvavik.psml.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvavik.diffx.DiffException;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Compares two XML documents (e.g. PSML fragments) and writes the first marked with what differs from the second.
 *
 * <p>Elements with the same name are matched and compared in depth; text is compared word by word with white
 * space kept. Text only in the first is wrapped in <code>&lt;ins&gt;</code>, text only in the second in
 * <code>&lt;del&gt;</code>; an element only in the first gets <code>dfx:insert="true"</code>, one only in the
 * second <code>dfx:delete="true"</code>; an attribute only in the first or with a new value is repeated as
 * <code>ins:name</code>, one only in the second or with the old value as <code>del:name</code>.
 */
public final class PSMLDiffer {

  private static final String DFX = "http://www.topologi.com/2005/Diff-X";
  private static final String INS = "http://www.topologi.com/2005/Diff-X/Insert";
  private static final String DEL = "http://www.topologi.com/2005/Diff-X/Delete";

  private static final Pattern WORDS = Pattern.compile("\\s+|[^\\s]+");

  /** A child node of an element, or a word or white space of a text node. */
  private static final class Token {
    final Node node;
    final String key;
    Token(Node node, String key) {
      this.node = node;
      this.key = key;
    }
    boolean matches(Token other) {
      return this.node.getNodeType() == other.node.getNodeType() && this.key.equals(other.key);
    }
  }

  private final int maxEvents;

  /**
   * @param maxEvents the most nodes, attributes and words both documents may have together
   */
  public PSMLDiffer(int maxEvents) {
    this.maxEvents = maxEvents;
  }

  /**
   * @param first  the new document
   * @param second the old document
   * @param out    where the first document is written, marked with the differences
   * @throws DiffException if a document is not well-formed or they are too large to compare
   */
  public void diff(Reader first, Reader second, Writer out) throws IOException, DiffException {
    Node a = parse(first);
    Node b = parse(second);
    int events = count(a) + count(b);
    if (events > this.maxEvents) {
      throw new DiffException("Too many events to compare: " + events + " (at most " + this.maxEvents + ")");
    }
    XMLWriter xml = new XMLWriterImpl(out);
    diffChildren(a, b, xml, true);
    xml.flush();
  }

  private static Node parse(Reader reader) throws IOException, DiffException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
    } catch (SAXException | ParserConfigurationException ex) {
      throw new DiffException("Unable to parse XML to compare: " + ex.getMessage(), ex);
    }
  }

  private static int count(Node node) {
    int count = 1;
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      for (Matcher m = WORDS.matcher(node.getNodeValue()); m.find();) count++;
    } else if (node.getAttributes() != null) {
      count += node.getAttributes().getLength();
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) count += count(child);
    return count;
  }

  private static List<Token> tokens(Node parent) {
    List<Token> tokens = new ArrayList<>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE: tokens.add(new Token(child, child.getNodeName())); break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          for (Matcher m = WORDS.matcher(child.getNodeValue()); m.find();) tokens.add(new Token(child, m.group()));
          break;
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE: tokens.add(new Token(child, child.getNodeName() + ' ' + child.getNodeValue())); break;
        default:
      }
    }
    return tokens;
  }

  private void diffChildren(Node a, Node b, XMLWriter xml, boolean top) throws IOException {
    List<Token> first = tokens(a);
    List<Token> second = tokens(b);
    int i = 0;
    int j = 0;
    for (AbstractDelta<Token> delta : DiffUtils.diff(second, first, Token::matches).getDeltas()) {
      Chunk<Token> old = delta.getSource();
      for (; j < old.getPosition(); i++, j++) same(first.get(i), second.get(j), xml, top);
      write(old.getLines(), "del", xml, top);
      write(delta.getTarget().getLines(), "ins", xml, top);
      i += delta.getTarget().size();
      j += old.size();
    }
    for (; i < first.size(); i++, j++) same(first.get(i), second.get(j), xml, top);
  }

  private void same(Token a, Token b, XMLWriter xml, boolean top) throws IOException {
    Node node = a.node;
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      xml.openElement(node.getNodeName());
      if (top) declare(xml);
      NamedNodeMap now = node.getAttributes();
      Element before = (Element) b.node;
      for (int k = 0; k < now.getLength(); k++) {
        Node att = now.item(k);
        String old = before.hasAttribute(att.getNodeName()) ? before.getAttribute(att.getNodeName()) : null;
        if (att.getNodeValue().equals(old)) {
          xml.attribute(att.getNodeName(), att.getNodeValue());
        } else {
          xml.attribute("ins:" + local(att), att.getNodeValue());
          if (old != null) xml.attribute("del:" + local(att), old);
        }
      }
      NamedNodeMap then = before.getAttributes();
      for (int k = 0; k < then.getLength(); k++) {
        Node att = then.item(k);
        if (!((Element) node).hasAttribute(att.getNodeName())) xml.attribute("del:" + local(att), att.getNodeValue());
      }
      diffChildren(node, b.node, xml, false);
      xml.closeElement();
    } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
      xml.writeText(a.key);
    } else {
      copy(node, xml, null, top);
    }
  }

  /** Writes the tokens only in one document: text grouped in an 'ins' or 'del' element, elements marked. */
  private void write(List<Token> tokens, String mark, XMLWriter xml, boolean top) throws IOException {
    boolean open = false;
    for (Token token : tokens) {
      short type = token.node.getNodeType();
      boolean text = type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
      if (open && !text) {
        xml.closeElement();
        open = false;
      }
      if (text) {
        if (!open) xml.openElement(mark);
        open = true;
        xml.writeText(token.key);
      } else if (type == Node.ELEMENT_NODE || "ins".equals(mark)) {
        copy(token.node, xml, "ins".equals(mark) ? "insert" : "delete", top);
      }
    }
    if (open) xml.closeElement();
  }

  private static void copy(Node node, XMLWriter xml, String marker, boolean top) throws IOException {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
        xml.openElement(node.getNodeName());
        if (top) declare(xml);
        if (marker != null) xml.attribute("dfx:" + marker, "true");
        NamedNodeMap atts = node.getAttributes();
        for (int k = 0; k < atts.getLength(); k++) xml.attribute(atts.item(k).getNodeName(), atts.item(k).getNodeValue());
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) copy(child, xml, null, false);
        xml.closeElement();
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE: xml.writeText(node.getNodeValue()); break;
      case Node.COMMENT_NODE: xml.writeComment(node.getNodeValue()); break;
      case Node.PROCESSING_INSTRUCTION_NODE: xml.writePI(node.getNodeName(), node.getNodeValue()); break;
      default:
    }
  }

  private static void declare(XMLWriter xml) throws IOException {
    xml.attribute("xmlns:dfx", DFX);
    xml.attribute("xmlns:ins", INS);
    xml.attribute("xmlns:del", DEL);
  }

  private static String local(Node att) {
    String name = att.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

}
