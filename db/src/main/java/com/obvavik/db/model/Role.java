/*
 * The fixed set of user roles. Each has a display title, an attribute name, optional editor-flag
 * letters and editor and moderator booleans. Lookups go by title, by attribute, or by flags
 * together with both booleans. updateFlags and matchFlags consider only the letters in
 * EDITOR_FLAGS.
 */
package com.obvavik.db.model;

import com.obvavik.db.util.Flags;

import org.eclipse.jdt.annotation.Nullable;

public enum Role {

  GUEST("Guest", "guest", "g", false, false),
  REVIEWER("Reviewer", "reviewer", null, false, false),
  CONTRIBUTOR("Contributor", "contributor", null, true, false),
  MANAGER("Manager", "manager", "e", true, false),
  MODERATOR("Moderator", "moderator", "e", true, true),
  APPROVER("Approver", "approver", "ae", true, false),
  MODERATOR_AND_APPROVER("Mod & App", "moderator-and-approver", "ae", true, true);

  /**
   * Only these letters are managed; updateFlags leaves other characters untouched and matchFlags
   * ignores them.
   */
  private static final char[] EDITOR_FLAGS = new char[] {'a', 'e', 'g' };

  private final String title;
  private final String attribute;
  private final @Nullable String editorFlags;
  private final boolean isEditor;
  private final boolean isModerator;

  Role(String title, String attribute, @Nullable String editorFlags, boolean isEditor, boolean isModerator) {
    this.title = title;
    this.attribute = attribute;
    this.editorFlags = editorFlags;
    this.isEditor = isEditor;
    this.isModerator = isModerator;
  }

  public String title() {
    return this.title;
  }

  public String attribute() {
    return this.attribute;
  }

  public boolean isEditor() {
    return this.isEditor;
  }

  public boolean isModerator() {
    return this.isModerator;
  }

  /**
   * Updates the flags to reflect this role's own editor flags.
   *
   * @param flags the original flags.
   *
   * @return the updated flags.
   */
  public @Nullable String updateFlags(@Nullable String flags) {
    // A null input is treated as empty, so the result is never null. Example: APPROVER with "gx"
    // ends with a and e set, g cleared and x kept.
    String updated = flags != null ? flags : "";
    for (char c : EDITOR_FLAGS) {
      if (this.editorFlags != null && this.editorFlags.indexOf(c) != -1) {
        updated = Flags.add(updated, c);
      } else {
        updated = Flags.remove(updated, c);
      }
    }
    return updated;
  }

  public boolean matchFlags(@Nullable String flags) {
    // Otherwise each managed letter must be present in both strings or in neither; a REVIEWER,
    // with no flags, matches "" and "x" but not "g".
    if (this.editorFlags == null && flags == null) return true;
    for (char c : EDITOR_FLAGS) {
      final boolean requiresFlag = this.editorFlags != null && this.editorFlags.indexOf(c) != -1;
      final boolean hasFlag = flags != null && flags.indexOf(c) != -1;
      if (requiresFlag != hasFlag) return false;
    }
    return true;
  }

  public @Nullable String getFlags() {
    return this.editorFlags;
  }

  public boolean hasFlag(char flag) {
    return this.editorFlags != null && this.editorFlags.indexOf(flag) != -1;
  }

  /**
   * Exact, case-sensitive match on the title; null if no role has it.
   */
  public static @Nullable Role forTitle(String title) {
    for (Role r : Role.values()) {
      if (r.title().equals(title)) return r;
    }
    return null;
  }

  public static @Nullable Role forAttribute(String attribute) {
    for (Role r : Role.values()) {
      if (r.attribute().equals(attribute)) return r;
    }
    return null;
  }

  /**
   * Returns the first match in declaration order. For example, editor true and moderator false
   * give MANAGER for "e", APPROVER for "ae" and CONTRIBUTOR for null. With both false, "g" gives
   * GUEST and "" gives REVIEWER.
   */
  public static @Nullable Role forFlagsEditorModerator(String flags, boolean editor, boolean moderator) {
    for (Role r : Role.values()) {
      if (editor == r.isEditor() && moderator == r.isModerator()
              && r.matchFlags(flags)) return r;
    }
    return null;
  }
}
