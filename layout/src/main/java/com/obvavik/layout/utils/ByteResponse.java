package com.obvavik.layout.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A servlet output stream backed by a byte array.
 * This class also provides a method for the array to be quickly returned as a read-only buffer.
 */
public class ByteResponse extends ServletOutputStream {

  private final ByteBufferOutputStream os;

  public ByteResponse() {
    super();
    this.os = new ByteBufferOutputStream();
  }

  public ByteResponse(int size) {
    super();
    this.os = new ByteBufferOutputStream(size);
  }

  @Override
  public final void write(int b) {
    this.os.write(b);
  }

  /**
   * Read-only view of the bytes written so far; limit is the current size.
   */
  public final ByteBuffer asBuffer() {
    return this.os.asBuffer();
  }

  public final byte[] toByteArray() {
    return this.os.toByteArray();
  }

  public final int size() {
    return this.os.size();
  }

  /**
   * Subclassed only to reach the protected buf field.
   */
  private static final class ByteBufferOutputStream extends ByteArrayOutputStream {

    public ByteBufferOutputStream() {
      super();
    }

    public ByteBufferOutputStream(int size) {
      super(size);
    }

    /**
     * The buffer shares the backing array without copying, so later writes that fit in capacity
     * show through, and a write that grows the array detaches it.
     */
    public ByteBuffer asBuffer() {
      return ByteBuffer.wrap(this.buf, 0, super.size()).asReadOnlyBuffer();
    }
  }

  @Override
  public boolean isReady() {
    // Writes go to memory and never block, so the stream is always ready.
    return true;
  }

  @Override
  public void setWriteListener(WriteListener writeListener) {
    // Write listeners are ignored
  }
}
