package com.obvavik.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies 'dynamic' strings with autonumber variables.
 */
public final class DynamicStrings {

  /**
   * Utility class
   */
  private DynamicStrings() {
    // Nothing to do
  }

  /**
   * Processes the src string and returns the string with any dynamic parts expanded.
   *
   * @param src The source string containing dynamic parts
   * @param parameters parameters to apply
   * @param number The autonumber value to expand
   * @param date The date to expand
   *
   * @return The resulting string
   *
   * @throws ParseException if the dynamic elements cannot be parsed
   */
  public static String process(String src, Map<String, String> parameters, int number, Date date)
      throws ParseException {
    final DynamicString ds = DynamicString.parse(src, null, false);
    return ds.process(parameters, number, date);
  }

  /**
   * Returns SQL like search string to be used to find the matching names for the autonumber
   * <var>number</var>.
   *
   * @param src       The source string containing dynamic parts
   * @param number    The autonumber value to expand
   * @param transform Character transforms to apply, or {@code null}
   * @param path      Indicates if the string is a path, false if its is simply a filename
   *
   * @return The resulting SQL LIKE expression
   *
   * @throws ParseException if the dynamic elements cannot be parsed
   */
  public static String toSQLLike(String src, int number, String transform, boolean path)
      throws ParseException {
    // Trim is taken out of the transform list and applied to the source before parsing, so it also
    // acts on the text of dynamic elements.
    final boolean hasTrim = transform != null && transform.contains("trim");
    // The regex removes one occurrence of trim, as ",trim", "trim," or the whole string, e.g.
    // "lowercase,trim" becomes "lowercase".
    final String tf = hasTrim? transform.replaceFirst("(,trim)|(trim,)|(^trim$)", "") : transform;
    if (path) {
      final StringBuilder transformed = new StringBuilder();
      // The split keeps each slash as its own element, so "a//b" gives "a", "/", "/", "b".
      final String[] elements = src.split("((?<=/)|(?=/))");
      boolean ignoreNextIfSlash = false;
      for (String element : elements) {
        if ("/".equals(element)) {
          // Runs of slashes collapse to one, e.g. "a//b" is matched as "a/b".
          if (!ignoreNextIfSlash) {
            transformed.append('/');
          }
          ignoreNextIfSlash = true;
        } else {
          String source = hasTrim ? FilenameTransform.transformPath(element, "trim") : element;
          final DynamicString ds = DynamicString.parse(source, tf, path);
          transformed.append(ds.toSQLLike(number));
          ignoreNextIfSlash = false;
        }
      }
      return transformed.toString();
    } else {
      String source = hasTrim ? FilenameTransform.transformPath(src, "trim") : src;
      final DynamicString ds = DynamicString.parse(source, tf, path);
      return ds.toSQLLike(number);
    }
  }

  /**
   * Returns a textual description of the expression.
   *
   * @param src The source string containing dynamic parts
   *
   * @return The resulting string
   *
   * @throws ParseException if the dynamic elements cannot be parsed
   */
  public static String explain(String src) throws ParseException {
    final DynamicString ds = DynamicString.parse(src, null, false);
    return  ds.explain();
  }

  /**
   * Composite of dynamic and static parts of the expression.
   */
  private static final class DynamicString {

    private final String _transform;

    private final boolean _path;

    private final List<Part> _parts;

    /**
     * @param parts The parts of the dynamic string
     * @param transform The transformation to apply to the file/directory names
     * @param path Indicates if the string is a path or a filename
     */
    private DynamicString(List<Part> parts, String transform, boolean path) {
      _parts = parts;
      _transform = transform;
      _path = path;
    }

    /**
     * Parses the specified string for dynamic and static parts,
     * and builds the corresponding DynamicStrings
     *
     * @param src The string to parse
     * @param transform The transformation to apply to the file/directory names
     * @param path Indicates if the string is a path or a filename
     *
     * @return The Dynamic string instance built from parts of the source string
     *
     * @throws ParseException if the dynamic elements cannot be parsed
     */
    public static DynamicString parse(String src, String transform, boolean path) throws ParseException {
      final List<Part> parts = new ArrayList<>();
      // Each brace pair holds one dynamic element, and any text between the pairs becomes a static
      // part.
      final Pattern p = Pattern.compile("\\{([^}}]+)\\}");
      Matcher m = p.matcher(src);
      int end = 0;
      while (m.find(end)) {
        if (m.start() > end) {
          parts.add(new StaticPart(src.substring(end, m.start())));
        }
        try {
          String dynamic = m.group(1);
          // A leading '$' marks a parameter; everything else must match the number pattern or
          // parsing fails.
          if (dynamic.charAt(0) == '$') {
            parts.add(ParameterPart.parse(dynamic));
          } else {
            parts.add(NumberPart.parse(dynamic));
          }
        } catch (ParseException ex) {
          // The offset is moved from the element to the whole source, adding one for the opening
          // brace.
          throw new ParseException(ex.getMessage(), m.start() + 1 + ex.getErrorOffset());
        }
        end = m.end();
      }
      if (end < src.length()) {
        parts.add(new StaticPart(src.substring(end, src.length())));
      }
      return new DynamicString(parts, transform, path);
    }

    /**
     * Builds the result string by applying the parameters, autonumber and date to the parts.
     *
     * @param parameters parameter values to apply
     * @param number autonumber to apply
     * @param date   date to apply
     *
     */
    public String process(Map<String, String> parameters, int number, Date date) {
      final StringBuilder out = new StringBuilder();
      for (Part p : _parts) {
        p.write(out, parameters, number, date);
      }
      return out.toString();
    }

    /**
     * Builds the SQL LIKE criteria where the dynamic elements that include an autonumber
     * are replaced with the specified value and the other dynamic elements with '%'.
     *
     * @param number   autonumber to apply
     *
     * @return The corresponding SQL LIKE expression
     */
    public String toSQLLike(int number) {
      final StringBuilder out = new StringBuilder();
      for (Part p : _parts) {
        p.sqlLike(out, number, _transform, _path);
      }
      return out.toString();
    }

    /**
     * @return the explanation...
     */
    public String explain() {
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < _parts.size(); i++) {
        if (i > 0) {
          out.append(" + ");
        }
        Part p = _parts.get(i);
        p.explain(out);
      }
      return out.toString();
    }

    @Override
    public String toString() {
      final StringBuilder out = new StringBuilder();
      for (Part p : _parts) {
        out.append(p.toString());
      }
      return out.toString();
    }

  }

  /**
   * A static or dynamic part of the expression.
   */
  private static interface Part {
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date);
    public void explain(StringBuilder out);
    public void sqlLike(StringBuilder out, int number, String transform, boolean path);
  }

  /**
   * Static part of the string where there is no need for an autonumber.
   */
  private static class StaticPart implements Part {

    private final String _s;

    public StaticPart(String s) {
      this._s = s;
    }

    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      out.append(this._s);
    }

    @Override
    public void explain(StringBuilder out) {
      out.append('"').append(this._s).append('"');
    }
    @Override
    public void sqlLike(StringBuilder out, int number, String transform, boolean path) {
      if (transform != null && path) {
        out.append(FilenameTransform.transformPath(this._s, transform));
      } else if (transform != null) {
        out.append(FilenameTransform.transform(this._s, transform));
      } else {
        out.append(this._s);
      }
    }

    @Override
    public String toString() {
      return _s;
    }
  }

  /**
   * handles parameter like {$param}
   */
  private static class ParameterPart implements Part {

    private final String _name;

    private ParameterPart(String name) {
      this._name = name;
    }
    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      // A missing parameter writes nothing instead of the text "null".
      String value = parameters.get(_name);
      if (value != null) {
        out.append(value);
      }
    }

    @Override
    public void sqlLike(StringBuilder out, int number, String transform, boolean path) {
      // Parameter values are not known when searching, so any value matches.
      out.append('%');
    }

    public static ParameterPart parse(String part) throws ParseException {
      if (part.length() < 2)
        throw new ParseException("Invalid dynamic parameter {" + part + "}", 0);
      return new ParameterPart(part.substring(1));
    }

    @Override
    public void explain(StringBuilder out) {
      out.append("[valueof=" + this._name + "]");
    }

    @Override
    public String toString() {
      return "{$" + _name + "}";
    }

  }

  /**
   * Represents the dynamic number pattern: N, P, Q, K, Y, M, D or W followed by an optional number.
   */
  private static class NumberPart implements Part {

    private final char _symbol;

    private final int _digits;

    private final boolean _overflow;

    private final int _argument;

    public NumberPart(char symbol, int digits, boolean overflow, int argument) {
      _symbol = symbol;
      _digits = digits;
      _overflow = overflow;
      _argument = argument;
    }

    @Override
    public void write(StringBuilder out, Map<String, String> parameters, int number, Date date) {
      int value = getValue(number, date);
      String format = format(value);
      out.append(format);
    }

    @Override
    public void sqlLike(StringBuilder out, int number, String transform, boolean path) {
      // Only parts derived from the autonumber are fixed in the search; date parts become '%'.
      if (_symbol == 'N' || _symbol == 'P' || _symbol == 'Q' || _symbol == 'K') {
        int value = getValue(number, null);
        out.append(format(value));
      } else {
        out.append('%');
      }
    }

    public int getValue(int number, Date date) {
      switch (_symbol) {
        case 'N':
          return number;
        case 'P':
          // P and Q divide by their argument, so one given without a number divides by zero and
          // throws ArithmeticException.
          return number / _argument;
        case 'Q':
          return number / _argument + 1;
        case 'K':
          return number / 1000;
        default: {
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(date);
          switch (_symbol) {
            case 'Y':
              return calendar.get(Calendar.YEAR);
            case 'M':
              // Calendar months start at zero, so one is added to give 1 to 12.
              return calendar.get(Calendar.MONTH) + 1;
            case 'W':
              return calendar.get(Calendar.WEEK_OF_YEAR);
            case 'D':
              return calendar.get(Calendar.DAY_OF_MONTH);
            default:
              return 0;
          }
        }
      }
    }

    public String format(int value) {
      String format = Integer.toString(value);
      // Padding fills with zeros, e.g. {NNN} with 7 gives "007".
      if (_digits > 1) {
        int diff = _digits - format.length();
        if (diff > 0) {
          StringBuilder padded = new StringBuilder();
          for (int i = 0; i < diff; i++) {
            padded.append('0');
          }
          padded.append(format);
          format = padded.toString();
        } else if (diff < 0 && !_overflow) {
          // Without overflow only the last digits are kept, e.g. {NNN} with 1234 gives "234",
          // while {00N} gives "1234".
          format = format.substring(format.length() - _digits, format.length());
        }
      }
      return format;
    }

    @Override
    public void explain(StringBuilder out) {
      out.append('[');
      switch (_symbol) {
        case 'D':
          out.append("day of year");
          break;
        case 'K':
          out.append("autonumber div 1000");
          break;
        case 'M':
          out.append("month");
          break;
        case 'N':
          out.append("autonumber");
          break;
        case 'P':
          out.append("autonumber div " + _argument);
          break;
        case 'Q':
          out.append("autonumber div " + _argument + " + 1");
          break;
        case 'W':
          out.append("week of year");
          break;
        case 'Y':
          out.append("year");
          break;
      }
      if (_digits > 1) {
        out.append(this._overflow ? ", min " : ", last ");
        out.append(this._digits).append(" digits");
      }
      out.append(']');
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      out.append('{');
      for (int i = 0; i < this._digits - 1; i++) {
        out.append(_overflow? '0' : _symbol);
      }
      out.append(this._symbol);
      if (_argument > 0) {
        out.append(_argument);
      }
      out.append('}');
      return out.toString();
    }

    public static NumberPart parse(String part) throws ParseException {
      Pattern p = Pattern.compile("(0*)([NPQKYMDW]+)(\\d*)");
      Matcher m = p.matcher(part);
      boolean matches = m.matches();
      if (matches) {
        // Only the first letter sets the symbol, so "NY" is read as N with two digits.
        char symbol = m.group(2).charAt(0);
        // The width counts the zeros and the repeated letters, e.g. "00N" and "NNN" both give 3.
        int digits = m.group(1).length() + m.group(2).length();
        // Leading zeros mean the value may grow past the width; repeated letters cut it to the
        // width.
        boolean overflow = digits <= 1 || m.group(1).length() > 0;
        int argument = m.group(3).length() > 0? Integer.parseInt(m.group(3)) : 0;
        return new NumberPart(symbol, digits, overflow, argument);
      } else {
        throw new ParseException("Not a valid dynamic element", 0);
      }
    }
  }


}
