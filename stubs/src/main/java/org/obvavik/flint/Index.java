// Stand-in for the outside library org.obvavik.flint (class Index), written from its callers.
package org.obvavik.flint;

/**
 * An index: identified by an ID, its fields described by a named catalog.
 */
public abstract class Index {

  /**
   * @return the ID of this index
   */
  public abstract String getIndexID();

  /**
   * @return the name of the catalog listing the fields of this index
   */
  public abstract String getCatalog();

}
