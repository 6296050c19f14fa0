package com.obvavik.common.util;

import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class to check ZIP files to make sure we can process them
 */
public final class ZipChecker {

  /**
   * The private logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ZipChecker.class);

  /**
   * Default maximum of number of entries in ZIP files.
   */
  private static final int DEFAULT_MAX_ENTRIES = 1000000;

  /**
   * Default maximum upload size (100MB).
   */
  public static final long DEFAULT_MAX_UPLOAD_SIZE = 100000000;

  /**
   * Default maximum file ratio allowed, example <code>100</code> if the uncompressed size of the file is
   * greater than 100 times the compressed size.
   */
  private static final long DEFAULT_MAX_RATIO = 100;

  /**
   * The ZIP file to check.
   */
  private final File zipFile;

  /**
   * The maximum of number of entries allowed.
   */
  private final int maxEntries;

  /**
   * The maximum size of uncompressed content allowed.
   */
  private final long maxUncompressedSize;

  /**
   * The ratio allowed between uncompressed and compressed size of the file.
   */
  private final long maxRatio;

  /**
   * The error if there was an error in the file.
   */
  private @Nullable String error = null;

  /**
   * Creates a new ZIP checker for the given file, with default values.
   */
  public ZipChecker(File zip) {
    // The uncompressed limit is ten times the upload limit, e.g. 1,000,000,000 bytes with the
    // default of 100,000,000.
    this(zip, DEFAULT_MAX_ENTRIES, GlobalSettings.getLong("maxUploadSize", DEFAULT_MAX_UPLOAD_SIZE) * 10, DEFAULT_MAX_RATIO);
  }

  /**
   * Creates a new ZIP checker for the given file, with the specified values.
   */
  public ZipChecker(File zip, int maxEntries, long maxUncompressedSize, long maxRatio) {
    this.zipFile = zip;
    this.maxEntries = maxEntries;
    this.maxRatio = maxRatio;
    this.maxUncompressedSize = maxUncompressedSize;
  }

  /**
   * @return <code>true</code> if there is an error with the ZIP file
   */
  public boolean hasError() {
    return this.error != null;
  }

  /**
   * @return the error if there is one or <code>null</code> if there was no error
   */
  public @Nullable String getError() {
    return this.error;
  }

  /**
   * Check the ZIP file specified in the constructor; use {@link #hasError()} and
   * {@link #getError()} to find out whether there was an error with the file.
   */
  public void check() {
    // The compressed size is that of the whole archive, so the ratio compares it with the running
    // total of entry sizes.
    long compressedSize = zipFile.length();
    long uncompressedSize = 0;
    try (ZipFile zip = new ZipFile(zipFile)) {
      // The entry count is checked before any entry is walked.
      if (zip.size() > maxEntries) {
        this.error = "ZIP file contain too many entries";
        return;
      }
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        long size = entry.getSize();
        // getSize returns -1 when the size is unknown, and such entries add nothing to the total.
        if (size != -1) {
          uncompressedSize += size;
        }
        // Limits are checked after each entry, so the walk stops at the first breach. The ratio
        // uses integer division, e.g. 250,000,000 bytes from a 2,000,000-byte archive gives 125,
        // over the default of 100.
        if (uncompressedSize > maxUncompressedSize) {
          this.error = "Uncompressed data exceeds maximum size allowed";
          return;
        } else if (uncompressedSize / compressedSize > maxRatio) {
          this.error = "Uncompressed data exceeds maximum ratio allowed";
          return;
        }
      }
    } catch (ZipException ex) {
      // ZipException is a subclass of IOException, so it must be caught before the general case.
      this.error = "Failed to load the ZIP file contents";
      LOGGER.error("Failed to load ZIP file {}", zipFile.getAbsolutePath(), ex);
    } catch (IOException ex) {
      this.error = "Failed to read the ZIP file contents";
      LOGGER.error("Failed to read ZIP file {}", zipFile.getAbsolutePath(), ex);
    }
  }

}
