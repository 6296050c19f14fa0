package com.obvavik.utils;

import com.obvavik.base.generator.ParameterValidator;

import java.util.regex.Pattern;

/**
 * Set of standard parameter validators.
 *
 */
public final class StandardValidators {

  /**
   * Should not be instantiated.
   */
  private StandardValidators() {
  }

  /**
   * Check if the parameter matches the regular expression, usually this should match
   * the whole string.
   *
   * @param pattern The regular expression.
   *
   * @return a validator returning true if the whole parameter matches the regular expression; false otherwise.
   */
  public static ParameterValidator matches(String pattern) {
    return new Matches(pattern);
  }

  /**
   * Check if the parameter's value is one of the specified values.
   *
   * @param values The valid values.
   *
   * @return a validator returning true if the parameter's value matches any one of the valid values; false otherwise.
   */
  public static ParameterValidator oneOf(String...values) {
    return new OneOf(values);
  }

  /**
   * Check if the parameter belongs to the specified min and max values.
   *
   * <p>
   * If the parameter is not a number, this validator will always return false.
   *
   * @param min the minimum valid value.
   * @param max the maximum valid value.
   *
   * @return a validator returning true if the parameter is a valid number and between the valid range; false otherwise.
   */
  public static ParameterValidator between(long min, long max) {
    return new Between(min, max);
  }

  /**
   * The bound is inclusive, so greaterThan(0) accepts "0".
   */
  public static ParameterValidator greaterThan(long min) {
    return new Between(min, Long.MAX_VALUE);
  }

  /**
   * Checks if the string matches a pattern
   *
   */
  private static class Matches implements ParameterValidator {

    /**
     * The compile pattern
     */
    private final Pattern _pattern;

    /**
     * @param pattern the string pattern
     */
    public Matches(String pattern) {
      // An invalid expression throws PatternSyntaxException here, when the validator is built.
      this._pattern = Pattern.compile(pattern);
    }

    @Override
    public boolean isValid(String value) {
      // The whole value must match, not just part of it; a null value throws NullPointerException.
      return _pattern.matcher(value).matches();
    }

  }

  /**
   * One string out of a set of strings
   *
   */
  private static class OneOf implements ParameterValidator {

    /**
     * The valid values
     */
    private final String[] _values;

    /**
     * @param values set of valid values.
     */
    public OneOf(String...values) {
      // The caller's array itself is kept, so later changes to it change which values are valid.
      this._values = values;
    }

    @Override
    public boolean isValid(String value) {
      for (String v : this._values) {
        // The match is exact and case-sensitive. A null value gives false, while a null entry
        // throws NullPointerException.
        if (v.equals(value)) return true;
      }
      return false;
    }

  }

  /**
   * Checks that the value is an integer belonging to a certain range of values.
   *
   */
  private static class Between implements ParameterValidator {

    /**
     * The min integer value.
     */
    private final long _min;

    /**
     * The max integer value.
     */
    private final long _max;

    /**
     * @param min The min integer value.
     * @param max The max integer value.
     */
    public Between(long min, long max) {
      this._min = min;
      this._max = max;
    }

    @Override
    public boolean isValid(String value) {
      try {
        // Both bounds are inclusive. Null, empty, decimal or out-of-range input throws
        // NumberFormatException and gives false.
        long v = Long.parseLong(value);
        return v >= this._min && v <= this._max;
      } catch (NumberFormatException ex) {
        return false;
      }
    }

  }

}
