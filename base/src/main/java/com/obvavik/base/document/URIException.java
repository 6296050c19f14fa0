/*
 * Wraps failures to load, parse or write URI content as a FoundationException, keeping a message
 * and the underlying cause; the query-failure constructor takes its message from the cause.
 */
package com.obvavik.base.document;

import com.obvavik.base.FoundationException;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Thrown when the content of a URI cannot be loaded, parsed or written.
 */
public class URIException extends FoundationException {

  private static final long serialVersionUID = -2830431707212566281L;

  public URIException(String message) {
    super(message);
  }

  public URIException(String message, IOException cause) {
    super(message, cause);
  }

  public URIException(String message, SAXException cause) {
    super(message, cause);
  }

  public URIException(String message, Exception cause) {
    super(message, cause);
  }

  /**
   * Lets callers such as XMLContentResolver rethrow a failed query without writing their own
   * message.
   */
  public URIException(QueryFailedException cause) {
    super(cause.getMessage(), cause);
  }

}
