package com.obvavik.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs background tasks on a shared cached thread pool with low-priority threads.
 */
public final class BackgroundThreadsManager {

  private volatile static BackgroundThreadsManager singleton = null;
  
  /**
   * Evaluates to 2, below the default priority of 5, so background tasks yield to request threads.
   */
  private static final int THREAD_PRIORITY = Math.round(2.0f);
  
  private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      // give a custom thread name
      Thread t = new Thread(r, "ps-background-p"+THREAD_PRIORITY);
      t.setPriority(THREAD_PRIORITY);
      return t;
    }
  });
  
  private BackgroundThreadsManager(){}
  
  /**
   * Returns the singleton of the <code>BackgroundThreadsManager</code> class.
   * @return the singleton of the <code>BackgroundThreadsManager</code> class
   */
  public static BackgroundThreadsManager getInstance(){
    // The check is repeated under the class lock, so two threads calling this at once build only
    // one pool; the volatile field makes it visible to all threads.
    if (singleton == null){
      synchronized (BackgroundThreadsManager.class) {
        if (singleton == null){
          singleton = new BackgroundThreadsManager();
        }
      }
    }
    return singleton;
  }
  
  /**
   * Starts a new thread that will execute the method of the <code>Runnable</code> object.
   * @param thread the <code>Runnable</code> object, what the thread will execute.
   */
  public void start(Runnable thread){
    this.threadPool.execute(thread);
  }
  
  public void shutdown() {
    // shutdownNow interrupts running tasks and drops queued ones; the pool takes no new tasks
    // afterwards.
    this.threadPool.shutdownNow();
  }
  
}
