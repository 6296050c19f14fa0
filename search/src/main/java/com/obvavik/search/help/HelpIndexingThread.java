package com.obvavik.search.help;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that re-indexes the help content.
 */
public final class HelpIndexingThread extends ProcessThread {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexingThread.class);

  /**
   * Whether the index must be cleared first.
   */
  private boolean clearFirst = false;

  /**
   * Number of expected objects to index.
   */
  private volatile int total = 0;

  /**
   * Number of already indexed objects.
   */
  private volatile int alreadyDone = 0;

  /**
   * The batch used to update the indexing.
   */
  private final IndexBatch batch = new IndexBatch("help/help/Indexing help content");

  /**
   * The requester used to index the help content.
   */
  private final PSRequester requester;

  /**
   * Private constructor as this should be created using #newInstance()
   * @param username The user who requested the indexing.
   */
  private HelpIndexingThread(String username) {
    super(username, "Help content indexing", null);
    this.requester = new PSRequester("Indexing help content");
  }

  /**
   * @param clear Whether the index should be cleared first.
   */
  public void setClearFirst(boolean clear) {
    this.clearFirst = clear;
  }

  @Override
  public void process() {
    String message = "Finished adding objects to the indexing queue";
    try {
      // List all the files we want to index
      updateStatus(ProcessStage.Status.INPROGRESS, "Computing objects to index");
      List<String> documents = listPSMLFiles(PSHelpContent.CONTENT_ROOT.toPath());

      // Clearing the index counts as one extra unit of work in the batch total.
      this.total = documents.size() + (clearFirst ? 1 : 0);
      this.batch.increaseTotal(this.total);
      this.batch.setComputed();
      updateStatus(ProcessStage.Status.INPROGRESS, "Found " + documents.size() + " documents to index");
      // With no documents the thread returns early; the finally block still calls complete.
      if (documents.isEmpty()) {
        message = "Nothing to index!";
        return;
      }
      IndexMaster master = IndexMaster.getInstance();
      if (this.clearFirst) {
        // The help index is only cleared when requested. The catalog below is cleared on every
        // run.
        master.clearHelpIndex(this.batch, this.requester);
      }
      Catalog helpCat = Catalogs.getCatalog(HelpIndex.CATALOG_NAME);
      if (helpCat != null) {
        helpCat.clear();
      }
      for (String path : documents) {
        // This call queues the document; the counter tracks queued documents, not indexed ones.
        master.indexHelpDocument(path, this.batch, this.requester);
        updateStatus(ProcessStage.Status.INPROGRESS, "Added " + path + " to indexing queue");
        this.alreadyDone++;
      }
    } finally {
      // Completion is always signalled, even when an exception escapes.
      complete(message);
    }
  }

  public static HelpIndexingThread newInstance(String username) {
    return new HelpIndexingThread(username);
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("indexing");
    out.startObject("progress");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.endObject();
    out.endObject();
  }

  /**
   * Lists all the relative paths of PSML files in the given directory.
   *
   * @param root Path to folder to search in.
   * @return A list of relative paths.
   */
  public static List<String> listPSMLFiles(Path root) {

    // List all the relative paths in a list of strings
    final List<String> relativePaths = new ArrayList<>();
    try {
      final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:*.psml");
      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {

        // This offset skips the root path and its separator, so the paths returned are relative to
        // the root.
        private final int from = root.toString().length() + 1;

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          Path name = file.getFileName();
          if (name != null && matcher.matches(name)) {
            // Backslashes are normalised so that relative paths use forward slashes on every
            // platform.
            relativePaths.add(file.toString().substring(this.from).replace('\\', '/'));
          }
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ex) {
      // On an IO error the list may be partial; the files found so far are still returned.
      LOGGER.error("Unable to retrieve list of PSML help files to index: {}", ex.getMessage(), ex);
    }
    return relativePaths;
  }
}
