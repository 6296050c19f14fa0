package com.obvavik.publish;

import com.obvavik.base.logback.XLoggerAdaptor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides logging to the publishing logs. Set as a singleton
 * when instances are created.
 *
 */
public final class PublishLogger extends XLoggerAdaptor {

  /**
   * Slf4j logger for local logging
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishLogger.class);

  /**
   * the singleton instance to this class.
   */
  private static PublishLogger singleton = null;

  /**
   * Creates a new PublishLogger.
   * @throws IOException if the underlying logger cannot be created.
   */
  private PublishLogger() throws IOException {
    // "Publish" is the name passed to the underlying XLoggerAdaptor.
    super("Publish");
  }

  /**
   * @return singleton instance of logger or creates new one if necessary. Null in case of any exception.
   */
  public static synchronized PublishLogger getInstance() {
    // Lazy creation, synchronised on the class. If construction fails, singleton stays null, so every
    // later call tries again and callers must handle a null result.
    if (singleton == null) {
      try {
        singleton = new PublishLogger();
      } catch (IOException ex) {
        LOGGER.error("Failed to create PublishLogger object", ex);
      }
    }
    return singleton;
  }

  /**
   * Returns a new publish response handler linked to this logger.
   *
   * @param jobID The ID of the job
   * @return a new publish response handler linked to this logger.
   */
  public PublishResponseHandler createPublishResponseHandler(String jobID) {
    // Each handler is created for a single job, and its parsed messages are logged through this
    // logger.
    return new PublishResponseHandler(this, jobID);
  }

}
