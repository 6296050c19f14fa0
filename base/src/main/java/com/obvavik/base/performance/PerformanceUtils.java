package com.obvavik.base.performance;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records how long the steps of a request take: in the request attribute
 * {@value #ATTRIBUTE} (step to ms, added up when a step is repeated) and in the debug log.
 */
public final class PerformanceUtils {

  /**
   * The request attribute with the times of the steps.
   */
  public static final String ATTRIBUTE = "ps-performance";

  private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceUtils.class);

  private PerformanceUtils() {
  }

  /**
   * @param req  The request
   * @param step The step, for example "GetURI"
   * @param time How long it took in ms
   */
  public static void setDataProcessPerformanceTime(HttpServletRequest req, String step, long time) {
    @SuppressWarnings("unchecked")
    Map<String, Long> times = (Map<String, Long>) req.getAttribute(ATTRIBUTE);
    if (times == null) {
      times = new LinkedHashMap<>();
      req.setAttribute(ATTRIBUTE, times);
    }
    times.merge(step, time, Long::sum);
    LOGGER.debug("{} {} took {}ms", req.getRequestURI(), step, time);
  }

}
