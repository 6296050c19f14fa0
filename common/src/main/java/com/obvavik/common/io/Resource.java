package com.obvavik.common.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource file whose content may be held in memory.
 */
public final class Resource {

  private static final Logger LOGGER = LoggerFactory.getLogger(Resource.class);

  /**
   * The file of the resource.
   */
  private final File file;

  /**
   * The content in memory or <code>null</code> when not loaded.
   */
  private byte @org.eclipse.jdt.annotation.Nullable [] content = null;

  /**
   * @param file The file of the resource
   */
  public Resource(File file) {
    this.file = Objects.requireNonNull(file);
  }

  /**
   * @return the file of the resource.
   */
  public File getFile() {
    return this.file;
  }

  /**
   * Loads the content of the file in memory; if the file cannot be read, the content stays
   * unloaded and the error is logged.
   */
  public void loadContent() {
    try {
      this.content = java.nio.file.Files.readAllBytes(this.file.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Unable to load resource {}", this.file.getName(), ex);
    }
  }

  /**
   * @return the content in memory or <code>null</code> if it has not been loaded or set.
   */
  public byte @org.eclipse.jdt.annotation.Nullable [] getContent() {
    return this.content;
  }

  /**
   * @param content The content to keep in memory instead of the file's content.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * @return a stream over the content in memory, or over the file if it is not in memory.
   *
   * @throws IOException If the file cannot be opened.
   */
  public InputStream streamContent() throws IOException {
    byte[] c = this.content;
    return c != null ? new ByteArrayInputStream(c) : new FileInputStream(this.file);
  }
}
