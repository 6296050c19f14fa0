package com.obvavik.validation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the results of a validation (including the cached results).
 */
public class ValidationResults {

  /**
   * All the validation properties of this run.
   */
  private final CachedResults _results;

  /**
   * Can these results be cached?
   */
  private final boolean _cacheable;

  /**
   * Were we unable to find a schema to validate this document?
   */
  private final boolean _schemaNotFound;

  /**
   * A list of user-friendly error messages
   */
  private final List<String> _errorMessages;

  /**
   * Create a new validation result for a run that produced an error.
   *
   * @param error Message decribing the error
   * @param schemaNotFound Whether no schema was found to validate the document
   */
  public ValidationResults(String error, boolean schemaNotFound) {
    // An error result has no CachedResults. wasValidated and isValid return false, getSVRLResults
    // returns null, and the result is never cacheable.
    _results = null;
    this._errorMessages = new ArrayList<String>();
    this._errorMessages.add(error);
    _cacheable = false;
    this._schemaNotFound = schemaNotFound;
  }

  public ValidationResults(CachedResults results, boolean cacheable) {
    _results = results;
    // The messages are the failed assertions of the run. They may be empty when the document is
    // valid.
    this._errorMessages = results.getErrorMessages();
    _cacheable = cacheable;
    this._schemaNotFound = false;
  }

  public String getSVRLResults() {
    // Decoded as UTF-8, matching the encoding used by CachedResults.
    return this._results == null ? null : new String(this._results.getSVRLResults(), StandardCharsets.UTF_8);
  }

  /**
   * @return True if there was an error with this validation
   */
  public boolean hasError() {
    // Error results always hold one message and are never valid, so this is always true for them.
    return !isValid() && !this._errorMessages.isEmpty();
  }

  public List<String> getErrorMessages() {
    return this._errorMessages;
  }

  public boolean wasValidated() {
    return this._results != null;
  }

  public boolean isValid() {
    return this._results == null ? false : this._results.isValid();
  }

  public boolean areCacheable() {
    return this._cacheable;
  }

  public boolean wasSchemaNotFound() {
    return this._schemaNotFound;
  }

  /**
   * Used by the validation manager to store the result in the cache.
   */
  protected CachedResults getCachedResults() {
    return this._results;
  }

}
