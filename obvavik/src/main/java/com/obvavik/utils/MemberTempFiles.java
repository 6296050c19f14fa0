/*
 * Finds, and creates when missing, one temp folder per member under a group's document folder. The
 * folder is document path / group name, with each '-' turned into a path separator / ".temp" /
 * member id. A null argument throws NullPointerException naming it, and a folder that cannot be
 * created throws IllegalArgumentException.
 */
package com.obvavik.utils;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.File;

public final class MemberTempFiles {

  private MemberTempFiles() {
  }

  public static File getTempFolder(Member member, Group group) {
    if (member == null)
      throw new NullPointerException("member");
    if (group == null)
      throw new NullPointerException("group");
    return getTempFolder(member.getId(), group.getName());
  }

  public static File getTempFolder(Long memberId, String groupname) {
    if (memberId == null)
      throw new NullPointerException("member ID");
    if (groupname == null)
      throw new NullPointerException("group name");
    // For example, group "alpha-beta" with member 42 resolves to document
    // path/alpha/beta/.temp/42.
    File groupRoot = new File(Settings.getDocumentPath(), groupname.replace('-', File.separatorChar));
    if (!groupRoot.exists()) {
      // Any missing parent folders are created along with the group folder.
      if (!groupRoot.mkdirs()) {
        throw new IllegalArgumentException("Failed to create root folder for group " + groupname);
      }
    }
    File tempFolder = new File(groupRoot, ".temp");
    if (!tempFolder.exists()) {
      // A plain mkdir is enough from here on because the group root is known to exist by now.
      if (!tempFolder.mkdir()) {
        throw new IllegalArgumentException("Failed to create temp folder for group " + groupname);
      }
    }
    File memberTempFolder = new File(tempFolder, memberId.toString());
    if (!memberTempFolder.exists()) {
      if (!memberTempFolder.mkdir()) {
        throw new IllegalArgumentException("Failed to create temp folder for group " + groupname
            + " and member " + memberId);
      }
    }
    return memberTempFolder;
  }

}
