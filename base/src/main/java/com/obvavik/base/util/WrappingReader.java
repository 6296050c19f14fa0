package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

/**
 * A reader that reads a text before and a text after the content of another reader, for example
 * to wrap XML content in an element.
 */
public final class WrappingReader extends Reader {

  /**
   * The XML declaration and document type declaration at the start of an XML document.
   */
  private static final Pattern PROLOG = Pattern.compile("^\\uFEFF?\\s*(<\\?xml[^>]*\\?>)?\\s*(<!DOCTYPE[^>\\[]*(\\[[^\\]]*\\])?\\s*>)?");

  private final Reader[] readers;

  private int current = 0;

  /**
   * @param reader The content (may be <code>null</code> for no content)
   * @param before The text to read before it (may be <code>null</code>)
   * @param after  The text to read after it (may be <code>null</code>)
   *
   * @throws IOException Declared for readers which must be read ahead
   */
  public WrappingReader(Reader reader, String before, String after) throws IOException {
    this(reader, before, after, false);
  }

  /**
   * @param reader      The content (may be <code>null</code> for no content)
   * @param before      The text to read before it (may be <code>null</code>)
   * @param after       The text to read after it (may be <code>null</code>)
   * @param stripProlog Whether to remove the XML declaration and document type declaration from
   *                    the content, so that an XML document can be wrapped in an element
   */
  public WrappingReader(Reader reader, String before, String after, boolean stripProlog) {
    Reader content = reader;
    if (reader != null && stripProlog) {
      try {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) text.append(buf, 0, n);
        reader.close();
        content = new StringReader(PROLOG.matcher(text).replaceFirst(""));
      } catch (IOException ex) {
        throw new java.io.UncheckedIOException(ex);
      }
    }
    this.readers = new Reader[] {
        new StringReader(before != null ? before : ""),
        content != null ? content : new StringReader(""),
        new StringReader(after != null ? after : "")
    };
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (len == 0) return 0;
    while (this.current < this.readers.length) {
      int n = this.readers[this.current].read(cbuf, off, len);
      if (n > 0) return n;
      if (n == -1) this.current++;
    }
    return -1;
  }

  @Override
  public void close() throws IOException {
    for (Reader r : this.readers) r.close();
  }

}
