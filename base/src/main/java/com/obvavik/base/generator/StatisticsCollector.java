package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs generators and collects statistics about their invocations: count, errors and
 * processing times per generator class.
 */
public final class StatisticsCollector {

  private static final StatisticsCollector SINGLETON = new StatisticsCollector();

  /**
   * Statistics by generator class name, sorted by name.
   */
  private final Map<String, Statistics> statistics = new TreeMap<>();

  private long since = System.currentTimeMillis();

  private StatisticsCollector() {
  }

  /**
   * @return the collector shared by all services
   */
  public static StatisticsCollector getInstance() {
    return SINGLETON;
  }

  /**
   * Invokes the generator and records how long it took and whether it failed.
   *
   * @param generator The generator to invoke
   * @param req       The request
   * @param res       The response
   *
   * @throws GeneratorException If thrown by the generator
   * @throws DatabaseException  If thrown by the generator
   * @throws IOException        If thrown by the generator
   */
  public static void process(Generator generator, GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    long start = System.nanoTime();
    boolean error = true;
    try {
      generator.process(req, res);
      error = res.getStatus().toHttpCode() >= 400;
    } finally {
      SINGLETON.record(generator.getClass().getName(), (System.nanoTime() - start) / 1000000L, error);
    }
  }

  /**
   * Removes all the statistics collected so far.
   */
  public synchronized void clear() {
    this.statistics.clear();
    this.since = System.currentTimeMillis();
  }

  /**
   * @return when the statistics started to be collected (ms since the epoch)
   */
  public synchronized long since() {
    return this.since;
  }

  /**
   * @return a copy of the statistics by generator class name
   */
  public synchronized Map<String, Statistics> statistics() {
    Map<String, Statistics> copy = new TreeMap<>();
    for (Map.Entry<String, Statistics> e : this.statistics.entrySet()) {
      copy.put(e.getKey(), e.getValue().copy());
    }
    return copy;
  }

  private synchronized void record(String name, long time, boolean error) {
    this.statistics.computeIfAbsent(name, n -> new Statistics()).add(time, error);
  }

  /**
   * Statistics for one generator.
   */
  public static final class Statistics {

    private long count;
    private long errors;
    private long total;
    private long min = Long.MAX_VALUE;
    private long max;

    void add(long time, boolean error) {
      this.count++;
      if (error) this.errors++;
      this.total += time;
      this.min = Math.min(this.min, time);
      this.max = Math.max(this.max, time);
    }

    Statistics copy() {
      Statistics s = new Statistics();
      s.count = this.count;
      s.errors = this.errors;
      s.total = this.total;
      s.min = this.min;
      s.max = this.max;
      return s;
    }

    /** @return the number of invocations */
    public long count() {
      return this.count;
    }

    /** @return the number of invocations that failed or returned an error status */
    public long errors() {
      return this.errors;
    }

    /** @return the total processing time in ms */
    public long total() {
      return this.total;
    }

    /** @return the shortest processing time in ms */
    public long min() {
      return this.count == 0 ? 0 : this.min;
    }

    /** @return the longest processing time in ms */
    public long max() {
      return this.max;
    }

    /** @return the average processing time in ms */
    public long average() {
      return this.count == 0 ? 0 : this.total / this.count;
    }
  }

}
