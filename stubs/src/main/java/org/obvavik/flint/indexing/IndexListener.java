// Stand-in for the outside library org.obvavik.flint (interface IndexListener), written from its callers.
package org.obvavik.flint.indexing;

/**
 * Told about the progress of indexing jobs and batches.
 */
public interface IndexListener {

  void startJob(IndexJob job);

  void endJob(IndexJob job);

  void warn(IndexJob job, String message);

  void error(IndexJob job, String message, Throwable throwable);

  void startBatch(IndexBatch batch);

  void endBatch(IndexBatch batch);

}
