// Stand-in for the outside library org.obvavik.flint (class NoOpListener), written from its callers.
package org.obvavik.flint.log;

import org.obvavik.flint.indexing.IndexBatch;
import org.obvavik.flint.indexing.IndexJob;
import org.obvavik.flint.indexing.IndexListener;

/**
 * A listener that ignores every event, for when no logging is wanted.
 */
public final class NoOpListener implements IndexListener {

  private static final NoOpListener INSTANCE = new NoOpListener();

  private NoOpListener() {
  }

  public static IndexListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void startJob(IndexJob job) {
  }

  @Override
  public void endJob(IndexJob job) {
  }

  @Override
  public void warn(IndexJob job, String message) {
  }

  @Override
  public void error(IndexJob job, String message, Throwable throwable) {
  }

  @Override
  public void startBatch(IndexBatch batch) {
  }

  @Override
  public void endBatch(IndexBatch batch) {
  }

}
