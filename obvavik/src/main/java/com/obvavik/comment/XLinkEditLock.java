package com.obvavik.comment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lock for an XLink.
 */
public class XLinkEditLock {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkEditLock.class);

  /**
   * Time to wait for the lock to be acquired (in ms)
   */
  private static final int LOCK_TIMEOUT = 30000;

  /**
   * Time after which a lock is considered expired (in ms)
   */
  private static final int LOCK_EXPIRES = 300000;

  /**
   * If the number of locks exceed this number, lock will be removed as soon as they are expired
   */
  private static final int MAX_LOCKS = 1000;

  /**
   * Holds one shared lock per XLink ID, so every editor of the same XLink waits on the same
   * instance.
   */
  private static final Map<Long, XLinkEditLock> LOCKS = new ConcurrentHashMap<>();

  /**
   * The lock is fair, so waiting threads acquire it in arrival order.
   */
  private final ReentrantLock lock = new ReentrantLock(true);
  /**
   * Set at creation so that a new lock is not seen as expired before its first acquisition.
   */
  private long lastAcquired = System.currentTimeMillis();
  private long xlinkid;
  /**
   * Number of threads that obtained this instance but have not yet returned from lock. Guarded by
   * the class monitor.
   */
  private int pending;

  /**
   * Creates a new lock for the specified XLink.
   *
   * @param xlinkid The XLink ID
   */
  private XLinkEditLock(long xlinkid) {
    this.xlinkid = xlinkid;
  }

  /**
   * Synchronized on the class so that lookup, creation and replacement cannot interleave with the
   * removal in unlock.
   */
  public static XLinkEditLock newInstance(long xlinkid) {
    synchronized(XLinkEditLock.class) {
      // Remove expired locks when there are too many
      if (LOCKS.size() > MAX_LOCKS) {
        for (XLinkEditLock fl : LOCKS.values()) {
          if (fl.lastAcquired + LOCK_EXPIRES < System.currentTimeMillis()) {
            LOCKS.remove(fl.xlinkid);
            LOGGER.error("Lock for XLink ID {} removed because of too many locks", fl.xlinkid);
          }
        }
      }
      XLinkEditLock l = LOCKS.get(xlinkid);
      if (l != null) {
        if (l.lastAcquired + LOCK_EXPIRES < System.currentTimeMillis()) {
          LOCKS.remove(xlinkid);
          LOGGER.warn("Lock for XLink ID {} removed because it expired", xlinkid);
          l = new XLinkEditLock(xlinkid);
          LOCKS.put(xlinkid, l);
          LOGGER.debug("Lock for XLink ID {} created", xlinkid);
          l.pending++;
          return l;
        } else {
          LOGGER.debug("Lock for XLink ID {} returned", xlinkid);
          l.pending++;
          return l;
        }
      } else {
        l = new XLinkEditLock(xlinkid);
        LOCKS.put(xlinkid, l);
        LOGGER.debug("Lock for XLink ID {} created", xlinkid);
        l.pending++;
        return l;
      }
    }
  }

  /**
   * Lock.
   * @return true if the lock was acquired, false otherwise
   */
  public boolean lock() {
    boolean acquired = false;

    try {
      // Waits at most 30000 ms and returns false on timeout or interrupt.
      acquired = lock.tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
      if (acquired) {
        lastAcquired = System.currentTimeMillis();
        LOGGER.debug("Lock for XLink ID {} acquired", xlinkid);
      } else {
        LOGGER.error("Lock for XLink ID {} not acquired due to timeout", xlinkid);
      }
      return acquired;
    } catch (InterruptedException e) {
      LOGGER.error("Lock for XLink ID {} not acquired due to interrupt", xlinkid);
      return false;
    } finally {
      synchronized(XLinkEditLock.class) {
        pending--;
      }
    }
  }

  /**
   * Unlock.
   */
  public void unlock() {
    // The caller must hold this lock. The map entry is dropped only when no thread is queued or
    // about to lock, and remove(key, this) leaves a replacement instance in place.
    synchronized(XLinkEditLock.class) {
      if (!lock.hasQueuedThreads() && pending <= 0) {
        boolean result = LOCKS.remove(xlinkid, this);
        LOGGER.debug("Lock for XLink ID {} removed {}", xlinkid, result);
      }
    }
    lock.unlock();
    LOGGER.debug("Lock for XLink ID {} released", xlinkid);
  }

}
