/*
 * Wraps the JDO transaction of a Database's current PersistenceManager, taken once at
 * construction, so a Transaction built before Database.restartPersistenceManager keeps the old
 * manager's transaction. Every commit variant goes through doCommit, which commits only an active
 * transaction and rethrows JDO failures as CommitTransactionException, then times the call through
 * profiling. begin and abort act only when the state allows: begin skips an already active
 * transaction and abort skips an inactive one.
 */
package com.obvavik.db;

import javax.jdo.JDOException;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transaction {
  private final static Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final javax.jdo.Transaction tr;

  public Transaction(Database db) {
    this.tr = db.getPersistenceManager().currentTransaction();
  }

  /**
   * Abort a transaction cleanly.
   *
   * <p>Rolls back the current transaction if it is still active.
   */
  public void abort() {
    if (tr != null && tr.isActive()) {
      tr.rollback();
    }
  }

  /**
   * Commits, then opens a fresh transaction. The timing stops before begin, so only the commit is
   * measured, and if the commit throws no new transaction is begun.
   */
  public void commitAndStart() throws StartTransactionException, CommitTransactionException {
    long before = System.currentTimeMillis();
    doCommit();
    profiling("commitAndStart()", null, before);
    begin();
  }

  public void commitAndStart(String caller) throws StartTransactionException, CommitTransactionException {
    long before = System.currentTimeMillis();
    doCommit();
    profiling("commitAndStart()", caller, before);
    begin();

  }

  public void begin() throws StartTransactionException {
    try {
      if (tr != null && !tr.isActive()) {
        tr.begin();
      }
    } catch (JDOException ex) {
      throw new StartTransactionException("Exception: " + ex.getMessage());
    }
  }

  public void commit() throws CommitTransactionException {
    long before = System.currentTimeMillis();
    doCommit();
    profiling("commit()", null, before);
  }

  public void commit(String caller) throws CommitTransactionException {
    long before = System.currentTimeMillis();
    doCommit();
    profiling("commit()", caller, before);
  }

  /**
   * With justUpdated true nothing is committed and only the near-zero elapsed time is checked, so
   * the transaction stays open.
   */
  public void commit(boolean justUpdated) throws CommitTransactionException {
    long before = System.currentTimeMillis();
    if (!justUpdated)
      doCommit();

    profiling("commit(justUpdated)", null, before);
  }

  /**
   * A null or inactive transaction is a silent no-op; on failure the root cause is logged with its
   * stack trace before wrapping.
   */
  private void doCommit() throws CommitTransactionException {
    try {
      if (tr != null && tr.isActive()) {
        tr.commit();
      }
    } catch (JDOException ex) {
      if (ex.getCause() != null)
        LOGGER.error(ex.getCause().getMessage(), ex.getCause());
      throw new CommitTransactionException("Exception: " + ex.getMessage(), ex);
    }
  }

  /**
   * Warns only when elapsed milliseconds exceed DatabaseQuery.profiling, e.g. with a threshold of
   * 1000 a 1200 ms commit is logged and 800 ms is not.
   */
  private static void profiling(String method, @Nullable String caller, long before) {
    long after = System.currentTimeMillis();
    long diff = after - before;
    if (diff > DatabaseQuery.profiling) {
      String current = caller;
      if (current == null) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // Index 3 skips getStackTrace, profiling and the public commit method, leaving the class
        // that called it.
        current = st.length > 3? st[3].getClassName() : "Unknown class";
      }
      // substring(15) drops the 12-character prefix plus three more, so
      // "com.obvavik.db.Transaction" logs as "Transaction".
      if (current != null && current.startsWith("com.obvavik."))
        current = current.substring(15);
      // Logs "for" when the caller was supplied and "in" when the class came from the stack.
      LOGGER.warn("DB-JDO: {} {} {} ---> {}ms.", method, (caller == null? "in" : "for"), current, diff);
    }
  }

}
