// Stand-in for the outside library org.obvavik.psml (class FragmentNumbering), written from its callers.
package org.obvavik.psml.toc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The numbering of the numbered headings (<code>numbered="true"</code>) of a publication, e.g. "1.2.", counted
 * by level in publication order.
 */
public class FragmentNumbering {

  /** The prefix of each numbered heading. */
  final Map<PublicationTree.Entry, String> prefixes = new IdentityHashMap<>();

  /** The prefix of the first numbered heading of a document by "uriid/position". */
  private final Map<String, String> documents = new HashMap<>();

  public FragmentNumbering(PublicationTree tree) {
    int[] counters = new int[0];
    for (PublicationTree.Entry entry : tree.entries()) {
      if (!entry.heading.numbered || entry.level < 1) continue;
      if (counters.length < entry.level) counters = Arrays.copyOf(counters, entry.level);
      counters[entry.level - 1]++;
      for (int i = entry.level; i < counters.length; i++) counters[i] = 0;
      StringBuilder prefix = new StringBuilder();
      for (int i = 0; i < entry.level; i++) prefix.append(counters[i]).append('.');
      this.prefixes.put(entry, prefix.toString());
      this.documents.putIfAbsent(entry.uriid + "/" + entry.position, prefix.toString());
    }
  }

  /**
   * @param uriid    a document
   * @param position which inclusion of the document in the publication (from 1)
   * @return the prefix of its first numbered heading there, or <code>null</code> if it is not included that many
   *     times or not numbered.
   */
  public @Nullable String getPrefix(Long uriid, int position) {
    return this.documents.get(uriid + "/" + position);
  }

}
