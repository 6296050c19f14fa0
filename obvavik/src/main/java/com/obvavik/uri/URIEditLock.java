package com.obvavik.uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock held while an edit of a URI is being saved, so that only one save per document runs at a
 * time; the URI counterpart of {@link com.obvavik.comment.XLinkEditLock}.
 *
 * <p>The lock is owned by the thread that acquired it; a lock not acquired for 5 minutes is
 * considered expired and replaced.
 */
public final class URIEditLock {

  private static final Logger LOGGER = LoggerFactory.getLogger(URIEditLock.class);

  /**
   * Time to wait for the lock to be acquired (in ms)
   */
  private static final int LOCK_TIMEOUT = 30000;

  /**
   * Time after which a lock is considered expired (in ms)
   */
  private static final int LOCK_EXPIRES = 300000;

  /**
   * If the number of locks exceed this number, expired locks are removed.
   */
  private static final int MAX_LOCKS = 1000;

  /**
   * One shared lock per URI ID.
   */
  private static final Map<Long, URIEditLock> LOCKS = new ConcurrentHashMap<>();

  private final ReentrantLock lock = new ReentrantLock(true);

  private long lastAcquired = System.currentTimeMillis();

  /**
   * Number of callers given this instance and not yet finished with it (guarded by the class lock).
   */
  private int users;

  private final Long uriid;

  private URIEditLock(Long uriid) {
    this.uriid = uriid;
  }

  /**
   * @param uriid The URI ID
   * @return the lock shared by every editor of that URI.
   */
  public static URIEditLock newInstance(Long uriid) {
    synchronized (URIEditLock.class) {
      long now = System.currentTimeMillis();
      if (LOCKS.size() > MAX_LOCKS) {
        LOCKS.values().removeIf(l -> l.lastAcquired + LOCK_EXPIRES < now && !l.lock.isLocked());
      }
      URIEditLock l = LOCKS.get(uriid);
      if (l == null || l.lastAcquired + LOCK_EXPIRES < now) {
        if (l != null) LOGGER.warn("Lock for URI ID {} removed because it expired", uriid);
        l = new URIEditLock(uriid);
        LOCKS.put(uriid, l);
      }
      l.users++;
      return l;
    }
  }

  /**
   * @return true if the lock was acquired within 30 seconds, false otherwise
   */
  public boolean lock() {
    try {
      if (this.lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
        this.lastAcquired = System.currentTimeMillis();
        LOGGER.debug("Lock for URI ID {} acquired", this.uriid);
        return true;
      }
      LOGGER.error("Lock for URI ID {} not acquired due to timeout", this.uriid);
    } catch (InterruptedException ex) {
      LOGGER.error("Lock for URI ID {} not acquired due to interrupt", this.uriid);
      Thread.currentThread().interrupt();
    }
    return false;
  }

  /**
   * Releases the lock, which the calling thread must hold.
   */
  public void unlock() {
    synchronized (URIEditLock.class) {
      if (this.lock.getHoldCount() == 1 && --this.users <= 0 && !this.lock.hasQueuedThreads()) LOCKS.remove(this.uriid, this);
    }
    this.lock.unlock();
    LOGGER.debug("Lock for URI ID {} released", this.uriid);
  }

}
