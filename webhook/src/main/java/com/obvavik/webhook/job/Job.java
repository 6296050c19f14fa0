package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.Serializable;
import java.util.Collection;

/**
 * A job is a collection of events IDs to be include in a POST to the client.
 */
public class Job implements Serializable, UniversallyPrintable {

  private static final long serialVersionUID = 1L;

  /**
   * ID of the job
   */
  private final Long id;

  /**
   * The webhook ID
   */
  private final Long webhoookID;

  /**
   * The list of events for that job.
   */
  private final Collection<String> events;

  /**
   * Date time of the next retry. Set to <code>-1</code> for first try.
   */
  private final long retryDateTime;

  /**
   * Number of retries until now.
   */
  private final int retryNumber;

  /**
   * Create a new job for the list of events.
   * 
   * @param id        The job ID
   * @param webhookID The webhook ID
   * @param events    The list of event IDs to be sent to the client
   */
  protected Job(Long id, Long webhookID, Collection<String> events) {
    this(id, webhookID, events, -1, 0);
  }

  private Job(Long id, Long webhookID, Collection<String> events, long retryDateTime, int retryNumber) {
    this.id = id;
    this.webhoookID = webhookID;
    this.events = events;
    this.retryDateTime = retryDateTime;
    this.retryNumber = retryNumber;
  }

  /**
   * Increase the number of retries and the retry date time.
   * 
   * @return A copy of the current job
   */
  public Job increaseRetries() {
    // retry time is 2 ^ number of retries X 10 seconds so that it's
    // - 1st retry = 10 s
    // - 2nd retry = 20 s
    // - 3rd retry = 40 s
    long delay = (long) (Math.pow(2, this.retryNumber) * 10 * 1000);
    long nextRetryDateTime = System.currentTimeMillis() + delay;
    int nextRetryNumber = this.retryNumber + 1;
    return new Job(this.id, this.webhoookID, this.events, nextRetryDateTime, nextRetryNumber);
  }

  /**
   * @return The ID of this job
   */
  public Long getID() {
    return this.id;
  }

  /**
   * @return The list of event IDs in that job
   */
  public Collection<String> getEvents() {
    return this.events;
  }

  /**
   * @return The webhook ID for the webhook of this job
   */
  public Long getWebhoookID() {
    return this.webhoookID;
  }

  /**
   * @return The retry date, or <code>-1</code> if the job was never tried.
   */
  public long getRetryDateTime() {
    return retryDateTime;
  }

  /**
   * @return The number of time the job has been tried.
   */
  public int getRetryNumber() {
    return retryNumber;
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("job");
    out.field("id", this.id.longValue());
    out.field("webhook", String.valueOf(this.webhoookID));
    if (this.retryNumber > 0) {
      out.field("retries", retryNumber);
    }
    if (this.retryDateTime > 0) {
      out.field("retry-next", ISO8601.DATETIME.format(this.retryDateTime));
    }
    out.field("events", this.events.toArray(new String[this.events.size()]));
    out.endObject();
  }
}
