package com.obvavik.base.thread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the process threads started by generators, runs them in the background and lists them.
 */
public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  private static final ProcessManager SINGLETON = new ProcessManager();

  /**
   * Threads by ID, until cleared once finished.
   */
  private final Map<String, ProcessThread> _threads = new ConcurrentHashMap<>();

  private final ProcessLogger _logger = new ProcessLogger();

  private ExecutorService _pool = newPool();

  private ProcessManager() {
  }

  public static ProcessManager getInstance() {
    return SINGLETON;
  }

  private static ExecutorService newPool() {
    return Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "ps-process");
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * @return the log of all processes
   */
  public ProcessLogger getLogger() {
    return this._logger;
  }

  /**
   * Registers the thread so that it is listed, without running it.
   *
   * @param thread The thread
   * @param log    Whether to write its start to the process log
   */
  public void prepareForStart(ProcessThread thread, boolean log) {
    this._threads.put(thread.getThreadID(), thread);
    if (log) thread.started();
  }

  /**
   * Runs in the background a thread already prepared (or prepares it first).
   *
   * @param thread  The thread
   * @param prepare Whether to prepare it first
   */
  public synchronized void execute(ProcessThread thread, boolean prepare) {
    if (prepare) prepareForStart(thread, true);
    if (this._pool.isShutdown()) this._pool = newPool();
    this._pool.execute(thread);
  }

  /**
   * Registers the thread and runs it in the background.
   */
  public void start(ProcessThread thread) {
    execute(thread, true);
  }

  /**
   * Runs the task now in the calling thread while the process thread is registered.
   *
   * @param thread The process thread the task reports to
   * @param task   The work, usually <code>() -&gt; thread.run(db, tr)</code>
   *
   * @return <code>false</code> if the process failed, was cancelled or threw an exception
   */
  public boolean runNow(ProcessThread thread, Runnable task) {
    prepareForStart(thread, true);
    try {
      task.run();
    } catch (RuntimeException ex) {
      LOGGER.error("Process {} failed", thread.getThreadID(), ex);
      thread.fail("Process failed unexpectedly: " + (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));
    }
    boolean ok = !thread.hasError() && !thread.wasCancelled();
    if (!thread.isFinished()) thread.complete(ok ? "Done" : "Failed");
    clearIfFinished(thread.getThreadID());
    return ok;
  }

  public @Nullable ProcessThread getThread(String id) {
    return id == null ? null : this._threads.get(id);
  }

  /**
   * @return a copy of the IDs of the threads kept
   */
  public Collection<String> getThreadIDs() {
    return new ArrayList<>(this._threads.keySet());
  }

  /**
   * Cancels the thread with this ID, if any.
   */
  public void cancel(String id) {
    ProcessThread thread = getThread(id);
    if (thread != null) thread.cancel();
  }

  /**
   * Forgets the thread with this ID if it has finished.
   */
  public void clearIfFinished(String id) {
    ProcessThread thread = getThread(id);
    if (thread != null && thread.isFinished()) this._threads.remove(id);
  }

  /**
   * Writes the threads of a group, or of all groups if <code>groupid</code> is <code>null</code>.
   */
  public void outputThreadsForGroup(@Nullable Long groupid, XMLWriter xml) throws IOException {
    xml.openElement("threads", true);
    if (groupid != null) xml.attribute("groupid", groupid.toString());
    for (ProcessThread thread : this._threads.values()) {
      if (groupid == null || groupid.equals(thread.getGroupID())) thread.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * Cancels the threads still running and stops the background pool.
   */
  public synchronized void shutdown() {
    for (ProcessThread thread : this._threads.values()) {
      if (!thread.isFinished()) thread.cancel();
    }
    this._pool.shutdown();
    try {
      if (!this._pool.awaitTermination(5, TimeUnit.SECONDS)) this._pool.shutdownNow();
    } catch (InterruptedException ex) {
      this._pool.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

}
