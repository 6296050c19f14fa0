package com.obvavik.base.changes;

/**
 * A named set of changes reported together between <code>startBatch</code> and
 * <code>completeBatch</code>, so that listeners can process them at once.
 */
public final class ChangesBatch {

  private final String _name;

  /**
   * How many times the batch was started and not yet completed.
   */
  int depth = 1;

  ChangesBatch(String name) {
    this._name = name;
  }

  public String getBatchName() {
    return this._name;
  }

  @Override
  public String toString() {
    return "ChangesBatch[" + this._name + ']';
  }

}
