// Stand-in for the outside library org.obvavik.flint (class Fields), written from its callers.
package org.obvavik.flint.lucene.search;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

/**
 * Utilities for field names and values.
 */
public final class Fields {

  private static final Pattern VALID_NAME = Pattern.compile("[\\p{L}\\p{N}_.:-]+");

  private Fields() {
  }

  /**
   * @return true if the name can be used as a field name
   */
  public static boolean isValidName(String name) {
    return name != null && VALID_NAME.matcher(name).matches();
  }

  /**
   * @param fields field names, each optionally followed by "^" and a boost ("title^2")
   * @return the boost by field name (1 when none is given)
   */
  public static Map<String, Float> asBoostMap(List<String> fields) {
    Map<String, Float> boosts = new LinkedHashMap<>();
    if (fields == null) return boosts;
    for (String f : fields) {
      int caret = f.lastIndexOf('^');
      float boost = 1.0f;
      String name = f;
      if (caret > 0) {
        try {
          boost = Float.parseFloat(f.substring(caret + 1));
          name = f.substring(0, caret);
        } catch (NumberFormatException ex) {
          name = f;
        }
      }
      if (isValidName(name)) boosts.put(name, boost);
    }
    return boosts;
  }

  /**
   * @return the terms the analyzer makes of the text for the field
   */
  public static List<Term> toTerms(String field, String text, Analyzer analyzer) {
    List<Term> terms = new ArrayList<>();
    if (text == null) return terms;
    try (TokenStream stream = analyzer.tokenStream(field, text)) {
      CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
      stream.reset();
      while (stream.incrementToken()) {
        terms.add(new Term(field, term.toString()));
      }
      stream.end();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return terms;
  }

  /**
   * @return the value of the field as text
   */
  public static String toString(IndexableField field) {
    if (field.stringValue() != null) return field.stringValue();
    if (field.numericValue() != null) return field.numericValue().toString();
    BytesRef bytes = field.binaryValue();
    return bytes == null ? null : bytes.utf8ToString();
  }

}
