package com.obvavik.base.publication;

import java.util.Date;
import java.util.Set;

import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;

/**
 * The table of contents of a publication with the numbering of its headings, as built at a time.
 */
public final class NumberedTOC {

  private final PublicationTree tree;

  private final FragmentNumbering numbering;

  private final Date updated;

  /** The IDs of the documents in the publication. */
  final Set<Long> documents;

  /**
   * Numbers the table of contents.
   */
  NumberedTOC(PublicationTree tree, Set<Long> documents) {
    this.tree = tree;
    this.documents = documents;
    this.numbering = new FragmentNumbering(tree);
    this.updated = new Date();
  }

  /**
   * @return when the table of contents was built
   */
  public Date getLastUpdated() {
    return this.updated;
  }

  public PublicationTree getPublicationTree() {
    return this.tree;
  }

  public FragmentNumbering getFragmentNumbering() {
    return this.numbering;
  }

}
