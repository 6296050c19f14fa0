package com.obvavik.validation;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.obvavik.schematron.SchematronResult;

/**
 * Holds a Schematron result in a form that can be stored in the validation results cache. The SVRL
 * is kept as bytes instead of the result object itself.
 */
public class CachedResults implements Serializable {

  private static final long serialVersionUID = 20160608L;

  /**
   * The SVRL document as a byte array
   */
  private final byte[] _svrlResults;

  /**
   * Were the results valid?
   */
  private final boolean _valid;

  /**
   * A list of errors messages.
   */
  private final List<String> _errorMessages;

  /**
   * Create a new CachedResults
   *
   * @param results The Schematron validation results
   */
  public CachedResults(SchematronResult results) {
    _valid = results.isValid();
    _errorMessages = results.getFailedAssertions();
    // Encoded as UTF-8. ValidationResults.getSVRLResults decodes with the same charset, so the two
    // must change together.
    _svrlResults = results.getSVRLAsString().getBytes(StandardCharsets.UTF_8);
  }

  public byte[] getSVRLResults() {
    return this._svrlResults;
  }

  public List<String> getErrorMessages() {
    return this._errorMessages;
  }

  /**
   * The bottom line? was it all valid?
   *
   * @return true if valid, false otherwise
   */
  public boolean isValid() {
    return this._valid;
  }

}
