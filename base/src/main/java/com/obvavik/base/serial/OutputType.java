package com.obvavik.base.serial;

/**
 * The output types a generator can produce.
 */
public enum OutputType {

  XML("application/xml"),
  JSON("application/json"),
  PNG("image/png"),
  TEXT("text/plain"),
  CSV("text/csv");

  private final String _mediaType;

  OutputType(String mediaType) {
    this._mediaType = mediaType;
  }

  /**
   * @return the media type of this output type
   */
  public String getMediaType() {
    return this._mediaType;
  }

}
