package com.obvavik.mail;

import jakarta.mail.util.SharedByteArrayInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.output.DeferredFileOutputStream;
import org.jspecify.annotations.Nullable;
import org.subethamail.smtp.DropConnectionException;

/**
 * Spools an incoming SMTP DATA stream to either memory or a temporary file.
 *
 * <p>Small messages stay in memory ({@code DeferredFileOutputStream} keeps the bytes in a byte
 * array until the configured threshold is exceeded), avoiding filesystem IO on the common path.
 * Once the threshold is crossed, a temporary file is created. Callers read parts back through
 * {@link #newInputStream()}.
 *
 * <p>The message size limit is enforced while streaming: copying stops as soon as the limit is
 * exceeded and a {@link DropConnectionException} (SMTP 552) is thrown, which aborts the SMTP
 * transaction. The DATA stream is never stored unbounded.
 */
final class IncomingMessageSpool implements Closeable {

  /** Default in-memory threshold: messages larger than 1 MB are written to a temporary file. */
  static final int DEFAULT_THRESHOLD = 1024 * 1024;

  /** SMTP code for exceeding the maximum message size. */
  static final int TOO_LARGE_CODE = 552;

  /** SMTP response message (with enhanced status code) for an oversized message. */
  static final String TOO_LARGE_MESSAGE = "5.3.4 Message size exceeds fixed maximum message size";

  /** Prefix used for spooled temporary files. */
  static final String FILE_PREFIX = "ps-incoming-";

  /** Suffix used for spooled temporary files. */
  static final String FILE_SUFFIX = ".eml";

  /** Buffer size used while streaming the DATA content. */
  private static final int BUFFER_SIZE = 8 * 1024;

  private final DeferredFileOutputStream content;
  private final long size;

  /**
   * Holds every channel opened by newInputStream() so that close() can release them before
   * deleting the file.
   */
  private final List<FileChannel> channels = new ArrayList<>();

  private IncomingMessageSpool(DeferredFileOutputStream content, long size) {
    this.content = content;
    this.size = size;
  }

  /**
   * Streams the given DATA input stream into a spool.
   *
   * <p>Temporary files are created in the default temporary directory.
   *
   * @param data    the raw message content (keeps the line endings as received)
   * @param maxSize the maximum number of bytes accepted
   * @param threshold the number of bytes kept in memory before writing to a temporary file
   *
   * @return the spool
   *
   * @throws DropConnectionException if the message is larger than the given limit
   * @throws IOException             if reading or writing the content fails
   */
  static IncomingMessageSpool receive(InputStream data, long maxSize, int threshold)
      throws DropConnectionException, IOException {
    return receive(data, maxSize, threshold, null);
  }

  /**
   * Streams the given DATA input stream into a spool.
   *
   * @param data      the raw message content (keeps the line endings as received)
   * @param maxSize   the maximum number of bytes accepted
   * @param threshold the number of bytes kept in memory before writing to a temporary file
   * @param directory the directory holding temporary files (the default temporary directory if
   *                  {@code null}); created if needed
   *
   * @return the spool
   *
   * @throws DropConnectionException if the message is larger than the given limit
   * @throws IOException             if reading or writing the content fails
   */
  static IncomingMessageSpool receive(InputStream data, long maxSize, int threshold,
                                     @Nullable File directory) throws DropConnectionException, IOException {

    if (directory != null) {
      // The directory must exist before the threshold is crossed, because the temporary file is
      // created in it at that point.
      Files.createDirectories(directory.toPath());
    }
    DeferredFileOutputStream content = DeferredFileOutputStream.builder()
        .setThreshold(threshold)
        .setPrefix(FILE_PREFIX)
        .setSuffix(FILE_SUFFIX)
        .setDirectory(directory)
        .get();
    long size;
    // The stream is closed before the size check, so any file content is complete before it is
    // kept or deleted.
    try (OutputStream out = content) {
      size = copyAtMost(data, out, maxSize);
    } catch (IOException | RuntimeException ex) {
      // Removes any partly written file; when the content stayed in memory there is no file to
      // remove.
      deleteFile(content);
      throw ex;
    }

    // A count of maxSize + 1 marks an oversized message. For example, with maxSize 100 a 150-byte
    // message stops after 101 bytes and is rejected with a 552.
    if (size > maxSize) {
      deleteFile(content);
      throw new DropConnectionException(TOO_LARGE_CODE, TOO_LARGE_MESSAGE);
    }

    return new IncomingMessageSpool(content, size);
  }

  /**
   * Copies bytes from the given input stream to the given output stream, stopping as soon as more
   * than {@code maxBytes} have been read.
   *
   * <p>Only {@code maxBytes + 1} bytes at most are read. Returning a count strictly greater than
   * {@code maxBytes} signals to the caller that the limit was exceeded; the stream is then left
   * partially consumed.
   *
   * @param in       the source
   * @param out      the destination
   * @param maxBytes the maximum number of bytes to copy
   *
   * @return the number of bytes copied, or {@code maxBytes + 1} if the limit was exceeded
   *
   * @throws IOException on read/write errors
   */
  static long copyAtMost(InputStream in, OutputStream out, long maxBytes) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    long total = 0;
    int n;
    // Each read asks for at most the remaining allowance plus one byte. For example, with maxBytes
    // 10000 and total 8192, the request is min(8192, 1809) = 1809 bytes. The requested length is
    // always at least 1, so the loop ends only on end of stream or when the limit is passed.
    while ((n = in.read(buffer, 0, (int)Math.min(buffer.length, maxBytes + 1 - total))) > 0) {
      out.write(buffer, 0, n);
      total += n;
      if (total > maxBytes) {
        break;
      }
    }
    return total;
  }

  /**
   * @return the number of bytes received for this message
   */
  long size() {
    return this.size;
  }

  /**
   * @return <code>true</code> if the whole message is kept in memory,
   *         <code>false</code> if it was spooled to a temporary file
   */
  boolean isInMemory() {
    return this.content.isInMemory();
  }

  /**
   * @return the temporary file holding the message, or <code>null</code> if the message is kept
   *         in memory
   */
  @Nullable File getFile() {
    return this.content.isInMemory() ? null : this.content.getFile();
  }

  /**
   * Returns a new stream over the message content.
   *
   * <p>Each call creates an independent stream, so this can be used to parse several parts of a
   * multipart message. The caller is responsible for closing the returned stream; all streams
   * remain readable until this spool is closed.
   *
   * @return a new input stream positioned at the beginning of the message
   *
   * @throws IOException on read errors
   */
  InputStream newInputStream() throws IOException {
    if (this.content.isInMemory()) {
      // Jakarta Mail can take sub-streams from this shared stream without copying the byte array.
      return new SharedByteArrayInputStream(this.content.getData());
    }
    // Each stream gets its own channel, so the read positions of the streams are independent.
    FileChannel channel = FileChannel.open(this.content.getFile().toPath(), StandardOpenOption.READ);
    // Uses the same lock as close(), so a channel is not added while the list is being closed and
    // cleared.
    synchronized (this.channels) {
      this.channels.add(channel);
    }
    return new SpoolFileInputStream(channel);
  }

  /**
   * Closes this spool, all streams created by {@link #newInputStream()} and deletes the spooled
   * file, if any.
   *
   * @throws IOException if closing or deleting fails
   */
  @Override
  public void close() throws IOException {
    // Every channel is closed even if some fail; the first failure is thrown and the later ones
    // are added to it as suppressed.
    IOException error = null;
    // Close the channels of all the streams returned so far
    synchronized (this.channels) {
      for (FileChannel channel : this.channels) {
        try {
          channel.close();
        } catch (IOException ex) {
          if (error == null) {
            error = ex;
          } else {
            error.addSuppressed(ex);
          }
        }
      }
      this.channels.clear();
    }
    try {
      // The file is still deleted after channel errors. If the deletion fails, its error is thrown
      // with any channel error suppressed.
      deleteFile(this.content);
    } catch (IOException ex) {
      if (error != null) {
        ex.addSuppressed(error);
      }
      throw ex;
    }
    if (error != null) {
      throw error;
    }
  }

  /**
   * Deletes the spool files left over in a directory.
   *
   * <p>Only files matching the spool file prefix and suffix are deleted.
   *
   * @param directory the directory to clean up
   *
   * @return the number of deleted files
   *
   * @throws IOException if a file could not be deleted
   */
  static int deleteFiles(File directory) throws IOException {
    // listFiles returns null when the path is not a readable directory, and the method then
    // reports 0 deletions.
    File[] files = directory.listFiles((dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
    if (files == null) {
      return 0;
    }
    int deleted = 0;
    IOException error = null;
    for (File file : files) {
      // Directories whose names match the pattern are skipped.
      if (file.isFile()) {
        try {
          // A file removed by someone else in the meantime is not counted.
          if (Files.deleteIfExists(file.toPath())) {
            deleted++;
          }
        } catch (IOException ex) {
          if (error == null) {
            error = ex;
          } else {
            error.addSuppressed(ex);
          }
        }
      }
    }
    if (error != null) {
      throw error;
    }
    return deleted;
  }

  private static void deleteFile(DeferredFileOutputStream content) throws IOException {
    // There is no file when the content never crossed the threshold.
    File file = content.getFile();
    if (file != null) {
      Files.deleteIfExists(file.toPath());
    }
  }

}
