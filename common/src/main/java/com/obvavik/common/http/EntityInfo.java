package com.obvavik.common.http;

/**
 * The information about an HTTP entity used for the response headers and conditional requests.
 */
public interface EntityInfo {

  /**
   * @return the length of the content in bytes.
   */
  long getContentLength();

  /**
   * @param length the length of the content in bytes.
   */
  void setContentLength(long length);

  /**
   * @return the last modified date in milliseconds since the epoch.
   */
  long getLastModified();

  /**
   * @param modified the last modified date in milliseconds since the epoch.
   */
  void setLastModified(long modified);

  /**
   * @return the last modified date formatted for HTTP headers.
   */
  String getLastModifiedHttp();

  /**
   * @return the media type of the content.
   */
  String getMimeType();

  /**
   * @param mime the media type of the content.
   */
  void setMimeType(String mime);

  /**
   * @return the entity tag.
   */
  String getETag();

  /**
   * @param eTag an explicit (strong) entity tag.
   */
  void setETag(String eTag);
}
