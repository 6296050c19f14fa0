package com.obvavik.search.flint;

import com.obvavik.base.generator.ErrorID;

/**
 * The error feedback IDs for Flint.
 *
 */
public enum IndexErrorID implements ErrorID {

  /**
   * IDs in the 0x15xx range cover search request errors, and those in the 0x65xx range cover index
   * state errors. Every ID must be non-negative.
   */
  INVALID_GROUP(0x1501, "Invalid group"),
  MISSING_INDEX(0x1502, "No index to search."),
  INVALID_PREDICATE(0x1503, "Invalid predicate."),
  INVALID_SORT_FIELD(0x1504, "Invalid sort field."),
  FACET_SIZE_TOO_BIG(0x1505, "Facet size is too big."),
  INVALID_SEARCH_FIELD(0x1506, "Invalid search field."),
  NO_RESULTS(0x1507, "No results found."),
  TOO_MANY_RESULTS(0x1508, "Too many results."),

  ILLEGAL_NUMERIC_FACET(0x6506, "Cannot compute numeric facet."),
  INDEX_TOO_OLD(0x6501, "Index version is too old, please update."),
  MISSING_CATALOG(0x6502, "Missing catalog, please re-index group.");

  /**
   * The ID
   */
  private final int _id;

  /**
   * The user feedback message
   */
  private final String _message;

  /**
   * @param id            The number associated with this error
   * @param message       An explanation of this error
   */
  private IndexErrorID(int id, String message) {
    // Each constant is checked when the enum loads, so a negative ID makes the whole class fail to
    // initialise.
    if (id < 0) throw new IndexOutOfBoundsException ("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }
}
