package com.obvavik.base.diff;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;

/**
 * Writes tracked content as XML: the tags as they are and each run of text from the same origin in
 * an <code>origin</code> element, <code>&lt;origin ref="[reference]" [attributes]&gt;</code>.
 *
 * @param <T> the type of origin
 */
public final class TrackerXMLOutput<T> {

  private final Writer out;

  private Function<T, String> reference = String::valueOf;

  private @Nullable Function<T, String> format;

  public TrackerXMLOutput(Writer out) {
    this.out = out;
  }

  /**
   * @param reference the reference of an origin (the <code>ref</code> attribute)
   */
  public void setReference(Function<T, String> reference) {
    this.reference = reference;
  }

  /**
   * @param format the other attributes of an origin, as XML attributes
   */
  public void setTextFormat(Function<T, String> format) {
    this.format = format;
  }

  public void write(TrackedSequence<T> sequence) {
    try {
      T open = null;
      for (TrackedSequence.Token<T> token : sequence.tokens) {
        boolean marked = token.text && token.origin != null && !(open == null && token.xml.isBlank());
        if (open != null && (!marked || !Objects.equals(open, token.origin))) {
          this.out.write("</origin>");
          open = null;
        }
        if (marked && open == null) {
          open = token.origin;
          this.out.write("<origin ref=\"" + XML.escapeAttr(this.reference.apply(open)) + '"');
          if (this.format != null) this.out.write(' ' + this.format.apply(open));
          this.out.write('>');
        }
        this.out.write(token.xml);
      }
      if (open != null) this.out.write("</origin>");
      this.out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
