/*
 * Runs one purge pass: it opens a database, deletes expired refresh tokens and persistent tokens
 * via OAuthQuery (passing EXPIRED_DAYS to the latter) inside one transaction, commits, closes the
 * database and logs any nonzero counts.
 */
package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread used to purge expired tokens from the database.
 */
public class PersistentTokenPurgeThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  /**
   * Number of days passed when purging expired persistent tokens.
   */
  private static final int EXPIRED_DAYS = 30;

  @Override
  public void run() {
    int refresh = 0;
    int persistent = 0;
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      db = null;
      // Nothing was opened, so there is nothing to close.
      return;
    }

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      refresh = OAuthQuery.purgeRefreshTokens(db);
      persistent = OAuthQuery.purgePersistentTokens(db, EXPIRED_DAYS);
      tr.commit();
    } catch (StartTransactionException ex) {
      LOGGER.error("Unable to start transaction", ex);
    } catch (DatabaseException ex) {
      LOGGER.error("Database error", ex);
      tr.abort();
    } finally {
      // Runs on every path once the database is open, including a failed begin.
      db.close();
      db = null;
    }

    // The counts stay at zero if the transaction fails before a query returns, so nothing is
    // logged then.
    if (refresh > 0)
      LOGGER.info("Removed {} expired refresh tokens.", refresh);
    if (persistent > 0)
      LOGGER.info("Removed {} expired persistent tokens.", persistent);
  }

}
