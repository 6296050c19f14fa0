// Stand-in for the outside library org.obvavik.flint (class IndexIO), written from its callers.
package org.obvavik.flint.lucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.obvavik.flint.OpenIndexManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lucene writer and near-real-time readers of an index folder, opened on demand.
 */
public final class IndexIO {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);

  private final Directory directory;

  private final Analyzer analyzer;

  private IndexWriter writer = null;

  private ReaderManager readers = null;

  private boolean dirty = false;

  private volatile long lastUsed = System.currentTimeMillis();

  IndexIO(File folder, Analyzer analyzer) throws IOException {
    this.directory = FSDirectory.open(folder.toPath());
    this.analyzer = analyzer;
  }

  /**
   * @return when the index was last read or written (milliseconds since the epoch)
   */
  public long getLastTimeUsed() {
    return this.lastUsed;
  }

  /**
   * @return the writer, opening the index if needed
   */
  public IndexWriter writer() throws IOException {
    IndexWriter w;
    synchronized (this) {
      open();
      w = this.writer;
      this.dirty = true;
    }
    OpenIndexManager.used(this);
    return w;
  }

  /**
   * @return a reader to give back with IndexReader.decRef()
   */
  public DirectoryReader acquireReader() throws IOException {
    ReaderManager rm;
    synchronized (this) {
      open();
      rm = this.readers;
    }
    OpenIndexManager.used(this);
    rm.maybeRefresh();
    return rm.acquire();
  }

  /**
   * Makes the changes made so far visible to new readers.
   */
  public void refresh() throws IOException {
    ReaderManager rm;
    synchronized (this) {
      rm = this.readers;
    }
    if (rm != null) rm.maybeRefreshBlocking();
  }

  /**
   * Commits the changes made since the last commit.
   */
  public synchronized void commit() throws IOException {
    if (this.writer != null && this.dirty) {
      this.writer.commit();
      this.dirty = false;
    }
  }

  /**
   * Commits and closes the writer; the index reopens when next used.
   */
  public void close() {
    synchronized (this) {
      if (this.writer == null) return;
      try {
        commit();
        this.readers.close();
        this.writer.close();
      } catch (IOException ex) {
        LOGGER.error("Failed to close index {}", this.directory, ex);
      } finally {
        this.writer = null;
        this.readers = null;
      }
    }
    OpenIndexManager.closed(this);
  }

  private void open() throws IOException {
    this.lastUsed = System.currentTimeMillis();
    if (this.writer != null) return;
    IndexWriterConfig config = new IndexWriterConfig(this.analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    IndexWriter w = new IndexWriter(this.directory, config);
    try {
      if (!DirectoryReader.indexExists(this.directory)) w.commit();
      this.readers = new ReaderManager(w, true, true);
    } catch (IOException ex) {
      w.close();
      throw ex;
    }
    this.writer = w;
  }

}
