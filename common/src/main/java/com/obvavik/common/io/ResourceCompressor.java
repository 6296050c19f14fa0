package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compresses resources using GZIP, for responses sent with "Content-Encoding: gzip".
 */
public final class ResourceCompressor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceCompressor.class);

  private ResourceCompressor() {
  }

  /**
   * @param data The bytes to compress
   *
   * @return the GZIP compressed bytes
   *
   * @throws IOException If the data cannot be compressed.
   */
  public static byte[] compress(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(32, data.length / 2));
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(data);
    }
    return out.toByteArray();
  }

  /**
   * Replaces the content of the resource by its compressed content, loading it first if needed.
   *
   * @param resource The resource to compress
   *
   * @return <code>true</code> if the content was compressed; <code>false</code> otherwise.
   */
  public static boolean compress(Resource resource) {
    try {
      if (resource.getContent() == null) resource.loadContent();
      byte[] content = resource.getContent();
      if (content == null) return false;
      resource.setContent(compress(content));
      return true;
    } catch (IOException ex) {
      LOGGER.warn("Unable to compress resource {}", resource.getFile().getName(), ex);
      return false;
    }
  }
}
