package com.obvavik.common.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An output stream for an HTTP response which compresses the content with GZIP only when it is
 * larger than a threshold.
 *
 * <p>Bytes are held in memory until the threshold is passed: the response then gets the
 * "Content-Encoding: gzip" header and the content is compressed as it is written. Content that
 * stays under the threshold is written as is by {@link #finish()}. A negative threshold turns
 * compression off.
 */
public final class HttpAutoGzipOutputStream extends OutputStream {

  /**
   * The default threshold in bytes.
   */
  private static final int DEFAULT_THRESHOLD = 1024;

  private final HttpServletResponse res;

  private final int threshold;

  /**
   * Holds the content until the threshold is passed.
   */
  private @Nullable ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * The stream the content goes to once it is decided whether to compress it.
   */
  private @Nullable OutputStream out = null;

  private boolean compressed = false;

  private int size = 0;

  /**
   * @param res The HTTP response
   */
  public HttpAutoGzipOutputStream(HttpServletResponse res) {
    this(res, DEFAULT_THRESHOLD);
  }

  /**
   * @param res       The HTTP response
   * @param threshold The number of bytes above which content is compressed, -1 for never.
   */
  public HttpAutoGzipOutputStream(HttpServletResponse res, int threshold) {
    this.res = res;
    this.threshold = threshold;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] {(byte)b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this.size += len;
    ByteArrayOutputStream buf = this.buffer;
    if (buf != null) {
      buf.write(b, off, len);
      if (this.threshold >= 0 && buf.size() > this.threshold) {
        this.res.setHeader("Content-Encoding", "gzip");
        this.res.addHeader("Vary", "Accept-Encoding");
        this.compressed = true;
        this.out = new GZIPOutputStream(this.res.getOutputStream());
        release();
      }
    } else {
      stream().write(b, off, len);
    }
  }

  /**
   * Flushes the content once it is being sent; content held under the threshold stays in memory.
   */
  @Override
  public void flush() throws IOException {
    if (this.out != null) this.out.flush();
  }

  /**
   * Sends the content held in memory and finishes the compression if any; the response stream
   * is not closed.
   *
   * @throws IOException If an I/O error occurs
   */
  public void finish() throws IOException {
    if (this.buffer != null) {
      this.out = this.res.getOutputStream();
      release();
    }
    if (this.out instanceof GZIPOutputStream) {
      ((GZIPOutputStream)this.out).finish();
    }
  }

  @Override
  public void close() throws IOException {
    finish();
    stream().close();
  }

  /**
   * @return <code>true</code> if the content is compressed.
   */
  public boolean isCompressed() {
    return this.compressed;
  }

  /**
   * @return the number of (uncompressed) bytes written so far.
   */
  public int size() {
    return this.size;
  }

  private void release() throws IOException {
    ByteArrayOutputStream buf = this.buffer;
    this.buffer = null;
    if (buf != null) buf.writeTo(stream());
  }

  private OutputStream stream() {
    OutputStream o = this.out;
    if (o == null) throw new IllegalStateException("No output stream");
    return o;
  }
}
