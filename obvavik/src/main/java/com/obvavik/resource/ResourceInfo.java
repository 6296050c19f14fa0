package com.obvavik.resource;

import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.http.HttpHeaderUtils;

/**
 * Records basic information about a resource.
 *
 */
public final class ResourceInfo implements EntityInfo {

  /**
   * The size of the resource.
   */
  private long contentLength = -1L;

  /**
   * Timestamp on resource - value in milliseconds.
   */
  private long lastModified = -1L;

  /**
   * The last modified timestamp, in a format relevant for HTTP header.
   */
  private String lastModifiedHttp = null;

  /**
   * The MIME type.
   */
  private String mimeType = null;

  /**
   * The resource name.
   */
  private String name = null;

  /**
   * The weak ETag for this resource.
   */
  private String weakETag = null;

  /**
   * A strong ETag, specifically set.
   */
  private String strongETag = null;

  // getters & setters

  @Override
  public long getContentLength() {
    return this.contentLength;
  }

  @Override
  public void setContentLength(long length) {
    this.contentLength = length;
  }

  @Override
  public long getLastModified() {
    return this.lastModified;
  }

  @Override
  public void setLastModified(long modified) {
    this.lastModified = modified;
    // The HTTP form of the date is computed once here, so it always matches the value in
    // milliseconds.
    this.lastModifiedHttp = HttpHeaderUtils.toLastModified(modified);
  }

  @Override
  public String getLastModifiedHttp() {
    return this.lastModifiedHttp;
  }

  @Override
  public String getMimeType() {
    return this.mimeType;
  }

  @Override
  public void setMimeType(String mime) {
    this.mimeType = mime;
  }

  /**
   * @return the resource name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Sets the resource name
   *
   * @param name the resource name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Return the ETag to use for any HTTP headers.
   * <p>If there has been an ETag explicitly set, then that will be returned.
   * Otherwise it calculates a suitable weak ETag based on the content
   * length and the last modified timestamp.
   * @return The preferred ETag to use
   */
  @Override
  public String getETag() {
    // An explicitly set strong ETag always wins over the weak one.
    String result = null;
    if (result == null) {
      if (this.strongETag != null) {
        result = this.strongETag;
      } else {
        // The weak ETag is computed once and kept, so later changes to length or date do not alter
        // it.
        if (this.weakETag == null) {
          long length = getContentLength();
          long modified = getLastModified();
          if ((length >= 0) || (modified >= 0)) {
            // For a length of 1024 and a last modified time of 1700000000000 the ETag is
            // W/"1024-1700000000000"; it stays null only if both values are negative.
            this.weakETag = "W/\"" + length + "-" + modified + "\"";
          }
        }
        result = this.weakETag;
      }
    }
    return result;
  }

  /**
   * Set an explicit ETag on this entity.
   *
   * @param eTag the strong ETag to use
   */
  @Override
  public void setETag(String eTag) {
    this.strongETag = eTag;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("[name=").append(this.name);
    // The keys are written with no "=" before the value, so a length of 5 prints as "length5".
    out.append(", length").append(this.contentLength);
    out.append(", lastmodified").append(this.lastModified);
    out.append(", mime").append(this.mimeType);
    out.append(", etag").append(getETag());
    out.append("]");
    return out.toString();
  }

}
