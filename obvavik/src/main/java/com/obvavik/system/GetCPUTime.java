package com.obvavik.system;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * CPU time information.
 *
 */
public final class GetCPUTime implements Generator, SingleCheck {

  /** The default sampling interval in milliseconds. */
  private static final long DEFAULT_SAMPLING_INTERVAL = 100;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final XMLWriter xml = new XMLWriterImpl(res.getPrinter());

    final long interval = req.getParameter(StandardParameters.interval, DEFAULT_SAMPLING_INTERVAL);
    // The interval is in milliseconds and limited to 1 to 1000, so a request blocks for at most
    // one second.
    if (interval > 0 && interval <= 1000) {
      final long threadId = req.getParameter(StandardParameters.thread, -1L);
      process(interval, threadId, xml);
      if (Thread.currentThread().isInterrupted()) res.setError(GeneratorStatus.SERVER_ERROR, "Sampling was interrupted");
      xml.flush();
    } else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Interval must be between 1 and 1000");
    }
  }

  public void process(long interval, long threadId, XMLWriter xml) throws IOException {
    try {
      Sample start;
      Sample end;

      final ThreadMXBean bean = ManagementFactory.getThreadMXBean();

      // A thread ID of -1 means all threads except the one doing the sampling, so the sleep itself
      // is not counted.
      if (threadId == -1) {
        final long current = Thread.currentThread().getId();

        start = global(bean, current);
        Thread.sleep(interval);
        end = global(bean, current);

      } else {

        start = single(bean, threadId);
        Thread.sleep(interval);
        end = single(bean, threadId);
      }

      // Times are in nanoseconds; percentages are CPU time divided by wall time. For example, 50
      // ms of CPU over a 100 ms wall interval gives cpu="50". With all threads combined this can
      // go over 100 on several cores.
      final long time = end.time() - start.time();
      final long user = end.user() - start.user();
      final long cpu = end.cpu()- start.cpu();

      xml.openElement("sample");
      xml.attribute("interval", Long.toString(interval));
      xml.attribute("cpu", Long.toString(cpu * 100 / time));
      xml.attribute("user", Long.toString(user * 100 / time));
      xml.attribute("system", Long.toString((cpu - user) * 100 / time));
      xml.closeElement();

    } catch (InterruptedException ex) {
      // Restore the interrupt status so the caller can see it
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Returns the CPU time of all the active threads except the specified one.
   *
   * @param bean ThreadMXBean
   * @param current Thread ID of the thread to ignore
   *
   * @return The global time statistics
   */
  private Sample global(ThreadMXBean bean, long current) {
    long cpu = 0L;
    long user = 0L;

    final long[] ids = bean.getAllThreadIds();

    long id;
    long c, u;
    for (int i = 0; i < ids.length; i++) {

      id = ids[i];
      if (id != current) {
        c = bean.getThreadCpuTime(id);
        u = bean.getThreadUserTime(id);

        // Threads for which CPU time is not available return -1 and are skipped rather than added.
        if (c != -1L && u != -1L) {
          cpu += c;
          user += u;
        }
      }
    }
    return new Sample(cpu, user);
  }

  /**
   * Returns the CPU time of a single thread.
   *
   * @param bean ThreadMXBean
   * @param id   ID of thread being sampled
   *
   * @return The thread's time statistics
   */
  private Sample single(ThreadMXBean bean, long id) {
    long cpu = bean.getThreadCpuTime(id);
    long user = bean.getThreadUserTime(id);

    // An unknown thread or unavailable CPU time gives zero samples, so the output reports zero
    // usage.
    if (cpu != -1L && user != -1L)
      return new Sample(cpu, user);
    else
      return new Sample(0L, 0L);
  }

  /**
   * Samples CPU and user times and the system wall clock for a thread or process.
   */
  private static class Sample {

    /** Time of sample in nanoseconds. */
    private final long _time = System.nanoTime();

    /** CPU time in nanoseconds. */
    private final long _cpu;

    /** User time in nanoseconds. */
    private final long _user;

    public Sample(long cpu, long user) {
      this._cpu = cpu;
      this._user = user;
    }

    public long cpu() {
      return this._cpu;
    }

    public long user() {
      return this._user;
    }

    public long time() {
      return this._time;
    }
  }

}
