/*
 * Keeps a process-wide registry of publish jobs in progress, keyed by job id and held in a
 * concurrent map. Callers push each job's latest state through synchroniseJob, which drops
 * finished jobs, so the map holds only unfinished ones; the XML getters read from it.
 */
package com.obvavik.publish;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.LoggerFactory;

public final class PublishJobs {

  private static final Map<String, PublishJobDetails> CURRENT_JOBS = new ConcurrentHashMap<>();

  private PublishJobs() {
  }

  public static boolean hasJobs() {
    return !CURRENT_JOBS.isEmpty();
  }

  public static boolean hasJob(String jobid) {
    return CURRENT_JOBS.containsKey(jobid);
  }

  public static void removeJob(String jobid) {
    if (jobid == null) return;
    CURRENT_JOBS.remove(jobid);
  }

  /**
   * A completed job is removed instead of updated, so a later lookup by its id finds nothing.
   */
  public static void synchroniseJob(PublishJobDetails job) {
    if (job == null) return;
    if (job.isCompleted())
      CURRENT_JOBS.remove(job.id());
    else
      CURRENT_JOBS.put(job.id(), job);
  }

  public static String getCurrentJobsAsXML() {
    XMLStringWriter jobsxml = new XMLStringWriter(XML.NamespaceAware.No);
    jobsxml.openElement("jobs");
    // A job that fails to serialise is logged and skipped, and the remaining jobs are still
    // written.
    for (PublishJobDetails jd : CURRENT_JOBS.values()) {
      try {
        jd.toXML(jobsxml);
      } catch (IOException ex) {
        LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
      }
    }
    jobsxml.closeElement();
    return jobsxml.toString();
  }

  /**
   * A null id gives null, while an id with no unfinished job gives an empty job element.
   */
  public static String getJobAsXML(String jobid) {
    if (jobid == null) return null;

    PublishJobDetails jd = CURRENT_JOBS.get(jobid);
    if (jd == null) {
      return "<job />";
    }

    XMLStringWriter jobasxml = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      jd.toXML(jobasxml);
    } catch (IOException ex) {
      LoggerFactory.getLogger(PublishJobs.class).error("Failed to write job as XML: ", ex);
    }

    return jobasxml.toString();
  }

  public static PublishJobDetails getJob(String jobid) {
    return CURRENT_JOBS.get(jobid);
  }
}
