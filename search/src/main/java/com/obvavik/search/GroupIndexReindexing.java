package com.obvavik.search;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the groups whose index is being rebuilt from scratch, and of the index batch
 * doing it, so that the end of that batch (and no other) ends the reindexing.
 */
public final class GroupIndexReindexing {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupIndexReindexing.class);

  /**
   * The reindexing in progress for each group ID.
   */
  private static final Map<Long, Reindexing> REINDEXING = new ConcurrentHashMap<>();

  private GroupIndexReindexing() {
  }

  /**
   * Records that a batch has started to reindex a group; a reindexing already recorded for the
   * group is replaced.
   *
   * @param groupid    The ID of the group
   * @param batchid    The ID of the index batch
   * @param closeIndex Whether the index should be closed when the reindexing stops
   */
  public static void startReindexing(Long groupid, String batchid, boolean closeIndex) {
    LOGGER.debug("Reindexing group {} with batch {}", groupid, batchid);
    REINDEXING.put(groupid, new Reindexing(batchid, closeIndex));
  }

  /**
   * @return <code>true</code> if the batch is the one reindexing the group
   */
  public static boolean isReindexingBatch(Long groupid, String batchid) {
    Reindexing r = REINDEXING.get(groupid);
    return r != null && r.batchid.equals(batchid);
  }

  /**
   * Ends the reindexing of a group.
   *
   * @return <code>true</code> if the index of the group should now be closed
   */
  public static boolean stopReindexing(Long groupid) {
    Reindexing r = REINDEXING.remove(groupid);
    LOGGER.debug("Reindexing of group {} done", groupid);
    return r != null && r.closeIndex;
  }

  private static final class Reindexing {

    private final String batchid;

    private final boolean closeIndex;

    Reindexing(String batchid, boolean closeIndex) {
      this.batchid = batchid;
      this.closeIndex = closeIndex;
    }
  }

}
