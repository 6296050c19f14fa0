package com.obvavik.uri;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.URIErrorID;

import org.jspecify.annotations.Nullable;

/**
 * Utility class for common checks.
 *
 */
public final class URIUtils {

  /**
   * Regex for valid labels.
   */
  private static final String VALID_LABELS   = "[a-zA-Z0-9_\\-,]*";

  /**
   * Regex for valid priorities (same as statuses)
   */
  private static final String VALID_PRIORITY = "[a-zA-Z0-9, _-]+";

  /**
   * Regex for valid statuses (same as priorities)
   */
  private static final String VALID_STATUS   = "[a-zA-Z0-9, _-]+";

  /**
   * Static utility class; not instantiated.
   */
  private URIUtils() {}

  /**
   * Check if the label string is valid <code>[a-zA-Z0-9_\-,]*</code>.
   *
   * @param res    To write errors
   * @param labels The label string.
   *
   * @return true if OK, false otherwise (error written to response)
   */
  public static boolean checkLabels(@Nullable GeneratorResponse res, @Nullable String labels) {
    // Null or empty labels always pass. Commas separate labels, and spaces are not allowed, unlike
    // priorities and statuses.
    if (labels != null && !labels.isEmpty() && !labels.matches(VALID_LABELS)) {
      if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.LABELS_INVALID);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Check if the priority string is valid <code>[a-zA-Z0-9, _-]+</code>.
   *
   * @param res      To write errors
   * @param priority The priority string.
   *
   * @return true if OK, false otherwise (error written to response)
   */
  public static boolean checkPriority(@Nullable GeneratorResponse res, @Nullable String priority) {
    // Null or empty always passes, so the "+" in the regex never rejects empty input.
    if (priority != null && !priority.isEmpty() && !priority.matches(VALID_PRIORITY)) {
      if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.PRIORITY_INVALID);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Check if the status string is valid <code>[a-zA-Z0-9, _-]+</code>.
   *
   * @param res    To write errors
   * @param status The status string.
   *
   * @return true if OK, false otherwise (error written to response)
   */
  public static boolean checkStatus(@Nullable GeneratorResponse res, @Nullable String status) {
    // Same rule as priorities: null or empty passes. Letters, digits, commas, spaces, "_" and "-"
    // are allowed.
    if (status != null && ! status.isEmpty() && !status.matches(VALID_STATUS)) {
      if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STATUS_INVALID);
      return false;
    } else {
      return true;
    }
  }

}
