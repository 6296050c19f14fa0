/*
 * Holds the constants shared by the search indexing code: XML and custom MIME types, index field
 * names, and the pstype values stored per indexed item. DeleteRules builds its Lucene delete
 * queries from the field names and pstype values here, so a change to any of them changes which
 * index entries a delete removes.
 */
package com.obvavik.search.flint;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants
 */
public final class Constants {

  /**
   * Not instantiable.
   */
  private Constants() {
  }


  protected static final List<String> XML_MIME_TYPES = new ArrayList<>();
  static {
    XML_MIME_TYPES.add("text/xml");
    XML_MIME_TYPES.add("application/xml");
    XML_MIME_TYPES.add("application/xhtml+xml");
  }

  protected static final String URL_MIME_TYPE = "application/vnd.obvavik.url+xml";
  protected static final String COMMENT_MIME_TYPE = "application/vnd.obvavik.comment+xml";
  protected static final String TASK_MIME_TYPE = "application/vnd.obvavik.task+xml";
  protected static final String FOLDER_MIME_TYPE = "application/vnd.obvavik.folder";
  protected static final String DIRECTORY_MEDIA_TYPE = "text/directory";
  protected static final String FALLBACK_MIME_TYPE = "FALLBACK";


  /** The field name of the document ID */
  public static final String PSID_FIELD_NAME = "psid";

  /** The field name of the content type (pstype) */
  public static final String PSTYPE_FIELD_NAME = "pstype";

  /** The field name for the version ID */
  public static final String PSVERSIONID_FIELD_NAME = "psversionid";

  /**
   * A document delete rule and the all-releases document query each match a psid against any type
   * in this list, so adding an entry widens both deletions.
   */
  public static final List<String> DOCUMENT_PSTYPES = new ArrayList<>();
  static {
    DOCUMENT_PSTYPES.add("document");
    DOCUMENT_PSTYPES.add("fragment");
    DOCUMENT_PSTYPES.add("document-child");
  }

  public static final List<String> COMMENT_PSTYPES = new ArrayList<>();
  static {
    COMMENT_PSTYPES.add("comment");
    COMMENT_PSTYPES.add("comment-child");
  }

  public static final List<String> TASK_PSTYPES = new ArrayList<>();
  static {
    TASK_PSTYPES.add("task");
    TASK_PSTYPES.add("task-child");
  }

  public static final String URL_PSTYPE = "url";
  public static final String FOLDER_PSTYPE = "folder";
  /**
   * Release deletions match these version types: a single release is found by psversionid plus
   * type, and all releases by the psid with a '#version' suffix plus type.
   */
  public static final String DOCUMENT_VERSION_PSTYPE = "documentversion";
  public static final String URL_VERSION_PSTYPE = "urlversion";
}
