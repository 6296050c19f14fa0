/*
 * Enum of error identifiers for URI, fragment, publication, XRef API and PSML configuration
 * failures, each pairing a fixed numeric id with a default message that it exposes through the
 * ErrorID interface. Generators hand these constants to their responses when setting an error;
 * ValidateFolder, for example, uses NO_URIS_TO_PROCESS and NOT_A_FOLDER.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.ErrorID;

public enum URIErrorID implements ErrorID {

  // uris
  // ---------------------------------------------------------------------------------------------
  ILLEGAL_FILENAME(4609, "Illegal character in file name."),
  ILLEGAL_ARCHIVE(4610, "The 'archive' folder for a group cannot be removed."),
  ALREADY_ARCHIVED(4611, "The URI is already archived."),
  NO_DEFAULT_GROUPURI(4612, "There is no default Group URI."),
  NOT_A_FOLDER(4613, "The URI is not a folder."),
  UNSUPPORTED_MEDIA_TYPE(4614, "The URI is not the correct media type."),
  NO_URIS_TO_PROCESS(4615, "No URIs to process."),
  NO_SCHEMA_SPECIFIED(4616, "Missing schema or schematron to validate."),
  DOCUMENT_ID_EXISTING(4617, "Document ID in use."),
  INVALID_DOCUMENT_ID(4618, "Document ID has invalid characters."),
  XREF_PROCESSING_ERROR(4619, "Error processing XRefs."),
  FRAGMENT_CREATION_ERROR(4620, "Error creating fragment."),
  VALIDATION_ERROR(4621, "Content validation error."),
  INVALID_DATE(4622, "Date is invalid."),
  /**
   * The message is written for the editing user and is returned unchanged by message().
   */
  EDIT_CLASH(4623, "Someone has modified this content while you were viewing it."),
  EXISTING_URL(4625, "There is already a URI with this URL."),
  INVALID_URL(4626, "Invalid URL."),
  URI_NOT_FOUND(4627, "URI not found."),
  INVALID_SIZE(4628, "Invalid size."),
  EDIT_NOT_FOUND(4629, "Edit not found."),
  INVALID_DESTINATION(4630, "Invalid destination."),
  AMBIGUOUS_REQUEST(4631, "Two contradictory parameters have been specified."),
  FRAGMENT_NOT_FOUND(4632, "Fragment not found."),
  IN_ANOTHER_DEFAULT_GROUP_FOLDER(4633, "URI is in the default group folder for another group."),

  // fragments
  // ---------------------------------------------------------------------------------------------
  FRAGMENT_NOT_IN_STRUCTURE(4640, "Fragment not in structure."),
  STATUS_REQUIRED(4641, "Status is required."),

  // publications
  // ---------------------------------------------------------------------------------------------
  INVALID_PUBLICATION_ID(4642, "Invalid publication ID must follow pattern [a-zA-Z0-9_-]+ and not be more than 250 characters."),
  INVALID_PUBLICATION_TYPE(4643, "Invalid publication type must follow pattern [a-zA-Z0-9_]+ and not be more than 250 characters."),

  // xrefs api
  // ---------------------------------------------------------------------------------------------
  UNABLE_TO_RETRIEVE_XREFS(25089, "Unable to retrieve XRefs"),
  
  // PSML configuration
  // --------------------------------------------------------------------------------------------
  INVALID_PSML_CONFIG_FILE(25090, "Invalid PSML configuration file"), 
  UNABLE_TO_GENERATE_CONFIG_FILE(25091, "Unable to generate PSML config file"), 
  
  /**
   * The lone semicolon ends the constant list so that the fields and constructor can follow; the
   * trailing comma before it is legal Java.
   */
  ;

  /**
   * The integer representation of this error.
   */
  private final int _id;

  /**
   * The error message.
   */
  private final String _message;

  URIErrorID(int id, String message) {
    // Each constant is built while the enum class initialises, so a negative id here would stop
    // the whole enum from loading rather than failing one constant.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  /**
   * The number is kept apart from ordinal(), so reordering or inserting constants never changes an
   * id.
   */
  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
