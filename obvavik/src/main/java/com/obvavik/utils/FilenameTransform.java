/*
 * Named string transforms for file and folder names, chosen by name from a comma-separated list.
 * transform(in, transforms) applies the listed constants in order and always ends with
 * RuleUtils.toValidFilename using '_'. transformPath applies the same list to each "/"-separated
 * segment and merges runs of slashes into one.
 */
package com.obvavik.utils;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.util.Strings;
import java.util.Locale;

public enum FilenameTransform {

  CHARFOLDING {
    @Override
    public String transform(String in) {
      return Strings.removeDiacritics(in);
    }
  },
  LOWERCASE {
    @Override
    public String transform(String in) {
      if (in == null) return null;
      else return in.toLowerCase();
    }
  },
  UPPERCASE {
    @Override
    public String transform(String in) {
      if (in == null) return null;
      else return in.toUpperCase();
    }
  },
  UNDERSCORE {
    @Override
    public String transform(String in) {
      // Spaces become '_' first, so the filename cleanup that follows also uses '_' as its
      // replacement.
      return RuleUtils.toValidFilename(in.replace(' ', '_'), '_');
    }
  },
  HYPHEN {
    @Override
    public String transform(String in) {
      return RuleUtils.toValidFilename(in.replace(' ', '-'), '-');
    }
  },
  TRIM {
    @Override
    public String transform(String in) {
      // Null or empty input is returned unchanged; for example, "_ report-" becomes "report".
      if (in == null || in.length() == 0)
        return in;
      StringBuilder out = new StringBuilder(in);
      char first;
      while (out.length() > 0) {
        first = out.charAt(0);
        if (first == '-' || first == '_' || first == ' ') {
          out.delete(0, 1);
        } else {
          break;
        }
      }
      char last;
      while (out.length() > 0) {
        last = out.charAt(out.length() - 1);
        if (last == '-' || last == '_' || last == ' ') {
          out.setLength(out.length() - 1);
        } else {
          break;
        }
      }
      return out.toString();
    }
  };

  public abstract String transform(String in);

  public static String transform(String in, String transforms) {
    // Locale.ROOT keeps the lookup of names like "trim" independent of the default locale, and
    // empty names from doubled or trailing commas are skipped below.
    String[] names = Strings.split(transforms.toUpperCase(Locale.ROOT), ',');
    String out = in;
    for (String t : names) {
      if (t.length() > 0) {
        // valueOf throws IllegalArgumentException for an unknown name, so one bad name fails the
        // whole call.
        FilenameTransform ft = FilenameTransform.valueOf(t);
        if (ft != null) {
          out = ft.transform(out);
        }
      }
    }
    out = RuleUtils.toValidFilename(out, '_');
    return out;
  }

  public static String transformPath(final String path, final String transforms) {
    final StringBuilder transformed = new StringBuilder();
    // The split keeps each slash as its own element; for example, "a//b/" gives "a", "/", "/",
    // "b", "/", and the second slash is dropped, giving transform of "a" + "/" + transform of "b"
    // + "/".
    final String[] elements = path.split("((?<=/)|(?=/))");
    boolean ignoreNextIfSlash = false;
    for (String element : elements) {
      if ("/".equals(element)) {
        if (!ignoreNextIfSlash) {
          transformed.append('/');
        }
        ignoreNextIfSlash = true;
      } else {
        transformed.append(transform(element, transforms));
        ignoreNextIfSlash = false;
      }
    }
    return transformed.toString();
  }

}
