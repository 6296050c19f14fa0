/*
 * Reads a byte range [start, end) of a FileChannel through an 8 KB buffer, using positional reads
 * so the channel's own position is never moved and sub-streams can share the channel. Every read
 * goes through ensureBuffered, which refills the buffer when pos falls outside it. mark and reset
 * only save and restore pos, and close flags this stream without closing the channel.
 */
package com.obvavik.mail;

import jakarta.mail.internet.SharedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

/**
 * Reads directly from a {@link FileChannel}, also capable of creating sub-streams for it
 */
final class SpoolFileInputStream extends InputStream implements SharedInputStream {

  private static final int BUFFER_SIZE = 8192;

  private final FileChannel channel;

  private final long start;
  private final long end;

  /**
   * Holds count bytes starting at absolute channel offset bufferStart.
   */
  private final byte[] buffer = new byte[BUFFER_SIZE];
  private long bufferStart;
  private int count = 0;

  /**
   * pos and mark are absolute channel offsets, not offsets from start.
   */
  private long pos;
  private long mark;

  private boolean closed = false;

  SpoolFileInputStream(FileChannel channel) throws IOException {
    this(channel, 0, channel.size());
  }

  private SpoolFileInputStream(FileChannel channel, long start, long end) {
    this.channel = channel;
    this.start = start;
    this.end = end;
    this.bufferStart = start;
    this.pos = start;
    this.mark = start;

  }

  @Override
  public int read() throws IOException {
    if (!ensureBuffered()) return -1;
    // ensureBuffered has made pos - bufferStart lie in [0, count).
    return buffer[(int)(pos++ - bufferStart)] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    Objects.checkFromIndexSize(off, len, b.length);
    if (len == 0) return 0;
    if (!ensureBuffered()) return -1;

    // Copies only what is left in the buffer, so fewer than len bytes may come back: with
    // bufferStart + count - pos = 192 and len 500, n is 192.
    int n = (int)Math.min(len, bufferStart + count - pos);
    System.arraycopy(buffer, (int)(pos - bufferStart), b, off, n);
    pos += n;
    return n;
  }

  @Override
  public long skip(long n) throws IOException {
    ensureOpen();
    if (n <= 0) {
      return 0;
    }

    // Only moves pos; the next read refills if pos has left the buffered window.
    long skipped = Math.min(n, end - pos);
    pos += skipped;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    ensureOpen();
    return (int) Math.min(Integer.MAX_VALUE, end - pos);
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public synchronized void mark(int readlimit) {
    // ignore readlimit
    mark = pos;
  }

  @Override
  public synchronized void reset() throws IOException {
    ensureOpen();
    pos = mark;
  }

  @Override
  public void close() {
    closed = true;
  }

  public long getPosition() {
    return pos - start;
  }

  @Override
  public InputStream newStream(long start, long end) {
    if (start < 0) {
      throw new IllegalArgumentException("start < 0");
    }

    // With start 100 and end 1000, newStream(10, 50) covers 110 to 150, end -1 gives 110 to 1000,
    // and an end past 1000 is clamped to 1000.
    long absoluteEnd = end == -1 ? this.end : Math.min(this.start + end, this.end);
    return new SpoolFileInputStream(channel, this.start + start, absoluteEnd);
  }

  private boolean ensureBuffered() throws IOException {
    ensureOpen();
    if (pos >= end)
      return false;

    // Keeps the buffer when pos is still inside it, so reset or a short skip needs no new read.
    if (pos < bufferStart || pos >= bufferStart + count) {
      bufferStart = pos;
      ByteBuffer bb = ByteBuffer.wrap(this.buffer, 0, (int)Math.min(BUFFER_SIZE, end - pos));
      while (bb.hasRemaining()) {
        // Fills at pos plus bytes read so far until full or end of file; if the file is shorter
        // than end, count ends up smaller.
        int read = channel.read(bb, pos + bb.position());
        if (read < 0) break;
      }
      count = bb.position();
      return count > 0;
    } else {
      // buffer already has some data
      return true;
    }
  }

  private void ensureOpen() throws IOException {
    if (closed || !channel.isOpen()) throw new IOException("Stream closed");
  }
}
