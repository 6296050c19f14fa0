/*
 * Error codes for the comment generators, each pairing a numeric id with a message and exposed
 * through the ErrorID methods id() and message(). The 0x63xx codes report failed create, edit,
 * archive and unarchive operations or missing context. The 0x13xx codes report invalid or missing
 * request input and objects that were not found.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.util.PublicAPI;

/**
 * Lists all possible error ID.
 *
 * TODO Unify ERROR IDs.
 */
@PublicAPI
public enum CommentErrorID implements ErrorID {
  /**
   * Ids are hexadecimal, so 0x6301 is 25345.
   */
  NO_GENERAL_DISCUSSION(   0x6301, "The group has no general discussion."),
  CREATE_FAILED(           0x6302, "Failed to create new comment."),
  EDIT_FAILED(             0x6303, "Failed to edit comment."),
  ARCHIVE_FAILED(          0x6304, "Failed to archive comment."),
  UNARCHIVE_FAILED(        0x6305, "Failed to unarchive comment."),
  NO_CONTEXT_URI(          0x6306, "The comment has no context URI."),

  AUTHOR_MISSING(          0x1301, "Author missing."),
  AUTHOR_EXISTING(         0x1302, "Existing author, login to use these details."),
  CONTEXT_AMBIGUOUS(       0x1303, "More than one comment context has been been specified."),
  URL_INVALID(             0x1304, "The URL is invalid."),
  URL_WITH_NO_GROUPURI(    0x1305, "The URL does not match a GroupURI."),
  GROUP_INVALID(           0x1306, "The Group is invalid."),
  ASSIGNEDTO_INVALID(      0x1307, "The assigned to member is invalid."),
  DUEDATE_INVALID(         0x1308, "The due date is invalid."),
  COMMENT_ARCHIVED(        0x1309, "The comment is already archived"),

  /**
   * Because the ids are hex, this code follows 0x1309 (4873) but equals 4880, leaving a gap of six
   * unused values.
   */
  COMMENT_NOT_ARCHIVED(    0x1310, "The comment is not archived."),
  NOT_A_COMMENT(           0x1311, "The object specified is not a comment."),
  DATE_INVALID(            0x1312, "The date is invalid."),
  MEMBER_INVALID(          0x1313, "The member is invalid."),

  URL_NOT_SPECIFIED(       0x1314, "The URL was not specified."),
  URL_NOT_FOUND(           0x1315, "The URL was not found."),
  DISCUSSION_NOT_FOUND(    0x1316, "The discussion was not found."),
  COMMENT_NOT_FOUND(       0x1317, "The comment was not found."),
  URI_NOT_FOUND(           0x1318, "URI not found."),

  NOT_A_VERSION(           0x1319, "The object specified is not a version."),
  VERSION_ON_DIFFERENT_URI(0x1320, "The version is attached to a different URI."),

  NOT_AN_XREF(             0x1321, "The object specified is not an XRef."),
  XREF_ON_DIFFERENT_URI(   0x1322, "The XRef is attached to a different URI."),

  DRAFT_ALREADY_EXISTS(    0x1323, "A draft already exists for this discussion."),
  REPLY_TO_ITSELF(         0x1324, "Comment can't be a reply to itself."),
  TASK_NOT_FOUND(          0x1325, "The task was not found.");

  private final int _id;

  private final String _message;


  /**
   * Private constructor.
   *
   * @param id      Error ID
   * @param message Message to display to users
   */
  private CommentErrorID(int id, String message) {
    // Every id listed is positive, so this never fires here. A negative id added later would throw
    // while the enum is initialised and break the first use of any constant.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this._id = id;
    this._message = message;
  }

  /**
   * @return the id
   */
  @Override
  public int id() {
    return this._id;
  }

  /**
   * @return the message
   */
  @Override
  public String message() {
    return this._message;
  }
}
