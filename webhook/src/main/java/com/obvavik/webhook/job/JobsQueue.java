package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Cache for the actual jobs.
 */
public class JobsQueue implements UniversallyPrintable {

  /**
   * The cache for the jobs waiting to be posted.
   */
  private final Cache jobsCache;

  /**
   * The cache for the failed jobs waiting to be retried.
   */
  private final Cache failedJobsCache;

  /**
   * The current job ID
   */
  private final AtomicLong currentID;

  /**
   * The job ID currently being read
   */
  private final AtomicLong retrieveID;

  public JobsQueue() {

    this.jobsCache = CacheManager.getInstance().getCache("webhook-jobs");
    this.failedJobsCache = CacheManager.getInstance().getCache("webhook-failed-jobs");
    Long start = -1L;
    Long retrieve = -1L;
    for (Object key : this.jobsCache.getKeys()) {
      Long id = (Long)key;
      if (id > start)
        start = id;
      if (retrieve.longValue() == -1 || retrieve > id)
        retrieve = id;
    }
    if (start.longValue() == -1) {
      for (Object key : this.failedJobsCache.getKeys()) {
        Long id = (Long)key;
        if (id > start)
          start = id;
      }
      retrieve = start +1L;
    }
    this.currentID = new AtomicLong(start + 1);
    this.retrieveID = new AtomicLong(retrieve);
  }

  /**
   * Add a job for the specific events.
   * 
   * @param webhookID The webhook ID
   * @param events    The list of event IDs
   * 
   * @return The queued job
   */
  public Job add(Long webhookID, Collection<String> events) {
    Job created = new Job(this.currentID.getAndIncrement(), webhookID, new ArrayList<>(events));
    this.jobsCache.put(new Element(created.getID(), created));
    return created;
  }

  /**
   * Retrieve a job by ID from queued jobs cache.
   * 
   * @param id The ID of the job to retrieve
   * 
   * @return The job
   */
  public Job get(Long id) {
    Element cached = this.jobsCache.get(id);
    return cached == null ? null : (Job)cached.getObjectValue();
  }

  /**
   * Retrieve a job by ID from failed jobs cache.
   * 
   * @param id The ID of the job to retrieve
   * 
   * @return The job
   */
  public Job getFailed(Long id) {
    Element cached = this.failedJobsCache.get(id);
    return cached == null ? null : (Job)cached.getObjectValue();
  }

  /**
   * Remove and return the next job in the queue.
   * 
   * @return The job or <code>null</code> if no more job
   */
  public Job next() {
    Element cached = this.jobsCache.removeAndReturnElement(this.retrieveID.get());
    if (cached != null) {
      this.retrieveID.incrementAndGet();
      return (Job)cached.getObjectValue();
    }
    return null;
  }

  /**
   * @return The list of all events waiting for jobs (queued and fail jobs) 
   */
  public Collection<String> getAllEventIDs() {
    Collection<String> ids = new ArrayList<>();
    for (Object id : this.jobsCache.getKeys()) {
      Element cached = this.jobsCache.get(id);
      if (cached != null) {
        ids.addAll(((Job)cached.getObjectValue()).getEvents());
      }
    }
    for (Object id : this.failedJobsCache.getKeys()) {
      Element cached = this.failedJobsCache.get(id);
      if (cached != null) {
        ids.addAll(((Job)cached.getObjectValue()).getEvents());
      }
    }
    return ids;
  }

  /**
   * Add a job to the queue of failed jobs.
   * 
   * @param job The job to retry
   */
  public void addFailed(Job job) {
    Job created = job.increaseRetries();
    this.failedJobsCache.put(new Element(created.getID(), created));
  }

  /**
   * @return The list of failed job IDs.
   */
  public List<Long> getFailedJobIDs() {
    ArrayList<Long> keys = new ArrayList<>(this.failedJobsCache.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Return a job to retry.
   * 
   * @param id The job ID
   * 
   * @return The job to retry
   */
  public Job getFailedJob(Long id) {
    Element cached = this.failedJobsCache.get(id);
    return cached == null ? null : (Job)cached.getObjectValue();
  }

  /**
   * Remove the job with the ID from the failed jobs queued.
   * 
   * @param id The ID of the job to remove.
   */
  public void removeFailed(Long id) {
    this.failedJobsCache.remove(id);
  }

  /**
   * @return The number of normal jobs in the queue.
   */
  public int getJobsCount() {
    return this.jobsCache.getSize();
  }

  /**
   * @return The number of failed jobs in the queue.
   */
  public int getFailJobsCount() {
    return this.failedJobsCache.getSize();
  }

  /**
   * Close the jobs cache.
   */
  public void close() {
    this.jobsCache.dispose();
    this.failedJobsCache.dispose();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("jobs");
    out.startObject("queued");
    out.field("count", this.jobsCache.getKeysWithExpiryCheck().size());
    out.startCollection("objects", CollectionOption.JSON_ONLY);
    for (Object id : this.jobsCache.getKeys()) {
      Element cached = this.jobsCache.get(id);
      if (cached != null) {
        ((Job)cached.getObjectValue()).print(out);
      }
    }
    out.endCollection();
    out.endObject();
    out.startObject("queued-failed");
    out.field("count", this.failedJobsCache.getKeysWithExpiryCheck().size());
    out.startCollection("objects", CollectionOption.JSON_ONLY);
    for (Object id : this.failedJobsCache.getKeys()) {
      Element cached = this.failedJobsCache.get(id);
      if (cached != null) {
        ((Job)cached.getObjectValue()).print(out);
      }
    }
    out.endCollection();
    out.endObject();
    out.endObject();
  }
}
