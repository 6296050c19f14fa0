package com.obvavik.db.util;

import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.util.Iterator;

import org.eclipse.jdt.annotation.Nullable;

public final class XLinks {

  private XLinks() {}

  /**
   * @param xlink The xlink
   * @return <code>true</code> if the specified resource is a comment type; <code>false</code>
   *     otherwise.
   */
  public static boolean isComment(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    // Because && binds tighter than ||, the status check applies only to the two
    // Documentation-Release roles. Every other listed role counts whatever its status.
    return "Comment".equals(role)
        || "File Attachment".equals(role)
        || "Workflow".equals(role)
        || "archive-Comment".equals(role)
        || "archive-File Attachment".equals(role)
        || "archive-Workflow".equals(role)
        || ("Documentation-Release".equals(role)
            || "archive-Documentation-Release".equals(role))
            && xlink.getStatus() != null;
  }

  /**
   * @param xlink The xlink
   * @return <code>true</code> if the specified resource is in the archive; <code>false</code>
   *     otherwise.
   */
  public static boolean isArchived(@Nullable XLink xlink) {
    String role = xlink == null ? null : xlink.getContentRole();
    return role != null && (role.startsWith("archive-") || "Archive".equals(role));
  }

  /**
   * @param xlink1 The first xlink
   * @param xlink2 The second xlink
   * @return <code>true</code> if the first xlink is attached to the second one; <code>false</code>
   *     otherwise.
   */
  public static boolean areAttached(@Nullable XLink xlink1, @Nullable XLink xlink2) {
    if (xlink1 == null || xlink2 == null) return false;
    for (XLinkForAttachedXLink att : xlink1.getAttached()) {
      // Ids are compared with == on the values the getters return.
      if (att.getAttachedXLink().getId() == xlink2.getId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param xlink The xlink
   * @return <code>true</code> if the specified resource is a draft comment; <code>false</code>
   *     otherwise.
   */
  public static boolean isDraft(@Nullable XLink xlink) {
    return xlink != null && !xlink.getAccepted() && xlink.getAuthorOnly();
  }

  /**
   * Returns the thread root containing the specified xlink.
   *
   * <p>If the xlink is already a root, it is returned.
   *
   * @param xlink the xlink to search from
   * @return the thread root containing the specified xlink
   */
  public static XLink getThreadRoot(XLink xlink) {
    XLink root = xlink;
    // The first element of getReplyTos is taken as the root, and the XLink itself is returned when
    // it has no reply-to.
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) root = thread.next();
    return root;
  }

  /**
   * Returns true if the xlink is a version or a version container.
   *
   * @param xlink the xlink to check
   * @return true if the xlink is a version
   */
  public static boolean isVersion(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    return "Documentation-Release".equals(role) || "Documentation-Version".equals(role);
  }

  /**
   * Returns true if xlink is an edit note or an edit note container.
   *
   * @param xlink the xlink to check
   * @return true if an edit note
   */
  public static boolean isEditNote(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    return "Documentation-Note".equals(role) || "archive-Documentation-Note".equals(role);
  }

  /**
   * Returns true if xlink is a process or a workflow status.
   *
   * @param xlink the xlink to check
   * @return true if a process
   */
  public static boolean isWorkflow(@Nullable XLink xlink) {
    if (xlink == null) return false;
    String role = xlink.getContentRole();
    // Every listed role requires a non-null status for the XLink to count as a workflow.
    return ("Workflow".equals(role)
            || "Documentation-Release".equals(role)
            || "archive-Workflow".equals(role)
            || "archive-Documentation-Release".equals(role))
        && xlink.getStatus() != null;
  }
}
