package com.obvavik.common.http;

import java.io.File;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The entity information of a file.
 *
 * <p>The length and last modified date are read from the file when the info is created; the
 * entity tag is a weak tag made from them unless one is set explicitly.
 */
public final class FileEntityInfo implements EntityInfo {

  private final File file;

  private String mimeType;

  private long length;

  private long modified;

  private @Nullable String eTag = null;

  /**
   * @param file     The file
   * @param mimeType The media type of the file
   */
  public FileEntityInfo(File file, String mimeType) {
    this.file = Objects.requireNonNull(file);
    this.mimeType = mimeType;
    this.length = file.length();
    this.modified = file.lastModified();
  }

  /**
   * @return the file
   */
  public File getFile() {
    return this.file;
  }

  @Override
  public long getContentLength() {
    return this.length;
  }

  @Override
  public void setContentLength(long length) {
    this.length = length;
  }

  @Override
  public long getLastModified() {
    return this.modified;
  }

  @Override
  public void setLastModified(long modified) {
    this.modified = modified;
  }

  @Override
  public String getLastModifiedHttp() {
    return HttpHeaderUtils.toLastModified(this.modified);
  }

  @Override
  public String getMimeType() {
    return this.mimeType;
  }

  @Override
  public void setMimeType(String mime) {
    this.mimeType = mime;
  }

  @Override
  public String getETag() {
    String tag = this.eTag;
    return tag != null ? tag : "W/\"" + this.length + "-" + this.modified + "\"";
  }

  @Override
  public void setETag(String eTag) {
    this.eTag = eTag;
  }
}
