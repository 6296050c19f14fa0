/*
 * Enumerates the error IDs for operations on URIs, fragments and documents. Each constant pairs a
 * number with a default message returned by message(). GeneratorResponseBase.setError(status, id)
 * stores that message when no other is given. GeneratorErrors.format renders the number for
 * clients; for example, 0x128a becomes "0x128a".
 */
package com.obvavik.base.generator;

/**
 * Error IDs for generators working on URIs, fragments and documents (range 0x128x).
 */
public enum URIErrorID implements ErrorID {

  /**
   * Values run consecutively from 0x1281 to 0x1296, and each must stay unique. Callers such as
   * RequireErrorID.isNotFoundError compare errors by id() alone, so two constants sharing a number
   * could not be told apart.
   */
  BATCH_ACTION_FAILED(      0x1281, "The batch action failed."),
  UNSUPPORTED_MEDIA_TYPE(   0x1282, "Unsupported media type."),
  STRUCTURE_INVALID(        0x1283, "The document structure is invalid."),
  FRAGMENT_INVALID(         0x1284, "The fragment is invalid."),
  FRAGMENT_CASE_MISMATCH(   0x1285, "The fragment ID differs only by case from an existing fragment."),
  INVALID_RANGE(            0x1286, "Invalid range."),
  FRAGMENT_NOT_FOUND(       0x1287, "Fragment not found."),
  XREF_PROCESSING_ERROR(    0x1288, "Error while processing the XRefs."),
  VALIDATION_ERROR(         0x1289, "Validation error."),
  FRAGMENT_CREATION_ERROR(  0x128a, "Unable to create the fragment."),
  TRANSFORMATION_NOT_FOUND( 0x128b, "Transformation not found."),
  LABELS_INVALID(           0x128c, "Invalid labels."),
  PRIORITY_INVALID(         0x128d, "Invalid priority."),
  STATUS_INVALID(           0x128e, "Invalid status."),
  NOT_ARCHIVED(             0x128f, "The URI is not archived."),
  PREVIOUS_LOCATION_UNKNOWN(0x1290, "The previous location of the URI is unknown."),
  FOLDER_MISSING(           0x1291, "The folder is missing."),
  FOLDER_INVALID(           0x1292, "The folder is invalid."),
  PROCESS_FAILED(           0x1293, "The process failed."),
  INVALID_SCHEMA(           0x1294, "Invalid schema."),
  NO_URIS_TO_PROCESS(       0x1295, "No URIs to process."),
  PUBLICATION_NOT_FOUND(    0x1296, "Publication not found.");

  /**
   * The ID as an integer.
   */
  private final int _id;

  /**
   * The message.
   */
  private final String _message;

  URIErrorID(int id, String message) {
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
