package com.obvavik.groupfolder;

import com.obvavik.base.generator.ErrorID;

/**
 * Error codes for group folder requests. Codes are grouped from 5121, with
 * DEFAULT_GROUP_FOLDER_MISSING outside that group and 5129 not used.
 */
public enum GroupFolderErrorID implements ErrorID {
  DEFAULT_GROUP_FOLDER_MISSING(25601, "There is no default group folder for the group."),
  INVALID_URL(5121, "Invalid URL."),
  UNKNOWN_HOST(5122, "Unknown host."),
  GROUP_FOLDER_EXISTS(5123, "Group folder already exists."),
  GROUP_FOLDER_NOT_FOUND(5124, "Group folder not found."),
  GROUP_FOLDER_NOT_IN_GROUP(5125, "Group folder not in group."),
  INVALID_ID(5126, "Invalid group folder ID."),
  IN_ANOTHER_DEFAULT_GROUP_FOLDER(5127, "Group folder is in the default group folder for another group."),
  ID_NOT_IN_GROUP(5128, "Group folder ID not in group."),
  PUBLIC_OR_GROUPS_REQUIRED(5130, "A valid public, groups or editgroups parameter is required."),
  INVALID_PATH(5131, "Invalid path."),
  PATH_NOT_IN_GROUP(5132, "Group folder path not in group."),
  INVALID_GROUP(5133, "Invalid group."),
  GROUP_FOLDER_NOT_OWNED(5134, "Group folder not owned by group."),
  GROUPS_REQUIRED(5135, "A valid groups parameter is required."),
  OWNER_GROUP(5136, "The groups parameter can not contain the owner group."),
  GROUP_IN_GROUPS_AND_EDITGROUPS(5137, "A group can not be in both the groups and editgroups parameters.");

  /**
   * The ID of this error.
   */
  private final int _id;

  /**
   * The error message to associate with this ID.
   */
  private final String _message;

  /**
   * Creates a new error ID with the value and message specified.
   * 
   * @param id      The value of the ID
   * @param message The message associated to this error ID
   */
  private GroupFolderErrorID(int id, String message) {
    // Negative ids are rejected when the enum is first loaded, so a bad constant shows up at class
    // initialisation and not when the error is raised.
    if (id < 0)
      throw new IndexOutOfBoundsException("Error ID must be >= 0");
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
