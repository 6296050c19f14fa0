package com.obvavik.base.rule;

/**
 * The state of a URI fetcher once the document was requested.
 */
public enum URIFetcherStatus {

  /** The content is available. */
  SUCCESS,

  /** A response (redirect, error page) was already sent to the client. */
  RESPONSE_RETURNED,

  /** The document does not exist. */
  NOT_FOUND,

  /** The document was not requested yet. */
  UNDEFINED,

  /** The document could not be retrieved. */
  ERROR

}
