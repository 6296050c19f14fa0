package com.obvavik.base.label;

/**
 * Types of labels that can be created.
 *
 */
public enum LabelType {

  /**
   * Labels which can be used for comments.
   */
  COMMENT {
    @Override
    protected boolean forType(String type) {
      // Comment on groups
      if ("Comment".equals(type)) return true;
      // Comment on files in a group / library
      if ("Archive".equals(type)) return true;
      if ("File Attachment".equals(type)) return true;
      // Comments on PDF elements
      if (type.startsWith("pdf-")) return true;
      if (type.startsWith("archive-")) return true;
      return false;
    }
  },

  /**
   * Labels which can be used for workflows.
   */
  WORKFLOW {
    @Override
    protected boolean forType(String type) {
      if ("Workflow".equals(type)) return true;
      return false;
    }
  },

  /**
   * Labels which can be used for fragments.
   */
  FRAGMENT {
    @Override
    protected boolean forType(String type) {
      if ("Documentation".equals(type)) return true;
      if ("Documentation-Deleted".equals(type)) return true;
      if ("Documentation-Hidden".equals(type)) return true;
      if ("Documentation-Original".equals(type)) return true;
      if ("Description".equals(type)) return true;
      return false;
    }
  },

  /**
   * Labels which can be used for edit notes instead of comments.
   */
  EDIT_NOTE {
    @Override
    protected boolean forType(String type) {
      return "Documentation-Note".equals(type);
    }
  },

  /**
   * Labels which can be used to associate a set documents (or resources) to a specific version.
   */
  VERSION {
    @Override
    protected boolean forType(String type) {
      return "Documentation-Release".equals(type) || "Documentation-Version".equals(type);
    }
  },

  /**
   * Label which can be used for newly created documents.
   */
  CREATION {
    @Override
    protected boolean forType(String type) {
      return "File Creation".equals(type);
    }
  },

  /**
   * Label which can be used for newly uploaded files.
   */
  UPLOAD {
    @Override
    protected boolean forType(String type) {
      return "File Upload".equals(type) || "File Notification".equals(type);
    }
  },

  /**
   * Label which can be used on any server document.
   */
  DOCUMENT {
    @Override
    protected boolean forType(String type) {
      // DOCUMENT and URL both match "uri-properties"; callers pick between them by other means.
      return "uri-properties".equals(type);
    }
  },

  /**
   * Label which can be used on any web reference.
   */
  URL {
    @Override
    protected boolean forType(String type) {
      return "uri-properties".equals(type);
    }
  },

  /**
   * Label which can be used on any web or internal cross-reference.
   */
  XREF {
    @Override
    protected boolean forType(String type) {
      return "XRef".equals(type) || type.startsWith("XRef-");
    }
  },

  /**
   * Label which can be used on any inline Content element.
   */
  CONTENT_INLINE {
    @Override
    protected boolean forType(String type) {
      // Content labels are never matched by type string.
      return false;
    }
  },

  /**
   * Label which can be used on any block Content element.
   */
  CONTENT_BLOCK {
    @Override
    protected boolean forType(String type) {
      return false;
    }
  },

  /**
   * General label which can be used anywhere.
   */
  GENERAL {
    @Override
    protected boolean forType(String type) {
      // Matches every type, so a search through values() in declaration order reaches GENERAL
      // last.
      return true;
    }
  };

  protected abstract boolean forType(String type);

  /**
   * Parameter and attribute form, e.g. EDIT_NOTE gives "edit-note"; Handler reverses this mapping.
   */
  public String key() {
    return this.name().toLowerCase().replace('_', '-');
  }
}
