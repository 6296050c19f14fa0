package com.obvavik.layout.utils;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.CharBuffer;

/**
 * A print writer backed by a character array.
 * This class also provides a method for the array to be quickly returned as a buffer.
 */
public class CharResponse extends PrintWriter {

  private final CharBufferWriter local;

  public CharResponse() {
    // Autoflush only flushes on println, printf and format.
    super(new CharBufferWriter(), true); // Use autoflush
    // The cast holds because both constructors pass a CharBufferWriter as the underlying writer.
    this.local = (CharBufferWriter) this.out;
  }

  public CharResponse(int size) {
    super(new CharBufferWriter(size), true); // Use autoflush
    this.local = (CharBufferWriter) this.out;
  }

  public final char[] toCharArray() {
    return this.local.toCharArray();
  }

  public final CharBuffer asBuffer() {
    return this.local.asBuffer();
  }

  public final int size() {
    return this.local.size();
  }

  private static final class CharBufferWriter extends CharArrayWriter {
    public CharBufferWriter() {
      super();
    }

    public CharBufferWriter(int size) {
      super(size);
    }

    /**
     * Wraps the backing array without copying; unlike the byte version, the buffer is writable.
     */
    public CharBuffer asBuffer() {
      return CharBuffer.wrap(this.buf, 0, size());
    }
  }
}
