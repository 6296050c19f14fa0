package com.obvavik.system;

final class Threads {

  private Threads() {
  }

  /**
   * Returns the root thread group.
   *
   * @return The root thread group.
   */
  protected static ThreadGroup getRootThreadGroup() {
    ThreadGroup current = Thread.currentThread().getThreadGroup();
    ThreadGroup parent;
    while ((parent = current.getParent()) != null) {
      current = parent;
    }
    return current;
  }

  /**
   * Returns the thread with the matching ID.
   *
   * @param id Thread ID
   *
   * @return The thread or <code>null</code> if not found
   */
  protected static Thread getThread(long id) {
    final ThreadGroup root = getRootThreadGroup();
    // activeCount is only an estimate, so the array may be too small.
    Thread[] threads = new Thread[root.activeCount()];

    // Grow the array until all active threads fit
    while (root.enumerate(threads, true) == threads.length) {
      // A full array may mean threads were left out, so the size is doubled until enumerate
      // returns fewer than the length.
      threads = new Thread[threads.length * 2];
    }

    for (Thread t : threads) {
      // Slots past the last enumerated thread are null.
      if (t != null && t.getId() == id) return t;
    }
    return null;
  }

}
