package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieves the content of a URI, from the documents folder or from another server.
 */
public interface URIFetcher extends AutoCloseable {

  /**
   * Requests the document; the status tells what happened.
   *
   * @throws URIException if the document could not be requested
   */
  default void getDocument() throws URIException {
  }

  URIFetcherStatus getStatus();

  /**
   * @return whether the content may be cached by the client
   */
  default boolean getCachedAccess() {
    return false;
  }

  String getContentType();

  /**
   * @return the last modified date of the content in milliseconds, from the file when there is one
   */
  default long getLastModified() {
    File f = getFile();
    return f != null ? f.lastModified() : -1;
  }

  File getFile();

  InputStream getContent();

  /**
   * @return the length of the content, from the file when there is one; -1 if unknown
   */
  default long getContentLength() {
    File f = getFile();
    return f != null && f.exists() ? f.length() : -1;
  }

  @Override
  default void close() throws IOException {
  }

  String getURIString();

  String getStatusMessage();

  String getUsername();

  String getPassword();

}
