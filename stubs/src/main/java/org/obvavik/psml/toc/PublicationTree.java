// Stand-in for the outside library org.obvavik.psml (class PublicationTree), written from its callers.
package org.obvavik.psml.toc;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The table of contents of a publication: a root document and the documents it embeds, in depth.
 */
public class PublicationTree {

  /** A heading of a document at the n-th place the document is included. */
  static final class Entry {
    final Long uriid;
    final int position;
    final int level;
    final DocumentTree.Part heading;
    Entry(Long uriid, int position, int level, DocumentTree.Part heading) {
      this.uriid = uriid;
      this.position = position;
      this.level = level;
      this.heading = heading;
    }
  }

  private final DocumentTree root;

  private final Map<Long, DocumentTree> trees = new HashMap<>();

  private @Nullable List<Entry> entries;

  /**
   * @param root the outline of the root document
   */
  public PublicationTree(DocumentTree root) {
    this.root = root;
    this.trees.put(root.getId(), root);
  }

  /**
   * Adds the outline of a document embedded in the publication (see {@link DocumentTree#getReferences()}).
   */
  public void add(DocumentTree tree) {
    this.trees.put(tree.getId(), tree);
    this.entries = null;
  }

  /**
   * @return the headings of the publication in order, the levels of embedded documents below the level they
   *     are embedded at; a document embedded in itself is left out.
   */
  List<Entry> entries() {
    List<Entry> entries = this.entries;
    if (entries == null) {
      entries = new ArrayList<>();
      flatten(this.root, 0, new HashMap<>(), new ArrayDeque<>(), entries);
      this.entries = entries;
    }
    return entries;
  }

  private void flatten(DocumentTree tree, int shift, Map<Long, Integer> positions, Deque<Long> path, List<Entry> entries) {
    int position = positions.merge(tree.getId(), 1, Integer::sum);
    path.push(tree.getId());
    for (DocumentTree.Part part : tree.parts) {
      if (part.reference == null) {
        entries.add(new Entry(tree.getId(), position, shift + part.level, part));
      } else if (this.trees.containsKey(part.reference) && !path.contains(part.reference)) {
        flatten(this.trees.get(part.reference), shift + part.level, positions, path, entries);
      }
    }
    path.pop();
  }

  /**
   * Writes the whole table of contents as nested <code>toc-element</code> elements.
   */
  public void toXML(XMLWriter xml) throws IOException {
    toXML(xml, null, -1, null, false);
  }

  /**
   * Writes the table of contents as nested <code>toc-element</code> elements (level, title, uriid, position,
   * fragment, the numbering prefix if numbered).
   *
   * @param uriid     a document whose elements are flagged <code>current="true"</code>, or <code>null</code>
   * @param position  which inclusion of that document (from 1), or -1 for all of them
   * @param numbering the numbering of the headings, or <code>null</code>
   * @param only      whether to write only the elements of that document
   */
  public void toXML(XMLWriter xml, @Nullable Long uriid, int position, @Nullable FragmentNumbering numbering,
      boolean only) throws IOException {
    Deque<Integer> open = new ArrayDeque<>();
    for (Entry entry : entries()) {
      boolean current = entry.uriid.equals(uriid) && (position < 0 || position == entry.position);
      if (only && !current) continue;
      while (!open.isEmpty() && open.peek() >= entry.level) {
        xml.closeElement();
        open.pop();
      }
      xml.openElement("toc-element", true);
      xml.attribute("level", entry.level);
      xml.attribute("title", entry.heading.title);
      xml.attribute("uriid", entry.uriid.toString());
      xml.attribute("position", entry.position);
      if (entry.heading.fragment != null) xml.attribute("fragment", entry.heading.fragment);
      String prefix = numbering == null ? null : numbering.prefixes.get(entry);
      if (prefix != null) xml.attribute("prefix", prefix);
      if (current && !only) xml.attribute("current", "true");
      open.push(entry.level);
    }
    for (int i = open.size(); i > 0; i--) xml.closeElement();
  }

}
