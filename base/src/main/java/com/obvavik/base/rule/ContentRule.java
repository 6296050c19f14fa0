package com.obvavik.base.rule;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules applying to the text content of XLinks.
 */
public final class ContentRule {

  /** Maximum length of a title taken from the content. */
  private static final int MAX_TITLE_LENGTH = 100;

  private ContentRule() {
  }

  /**
   * Returns a title for a content that has none: its first non-blank line without markup,
   * shortened to 100 characters.
   *
   * @param content the content (text or XML)
   * @return the title, "Untitled" if the content has no text
   */
  public static String getTitleFromContent(@Nullable String content) {
    if (content != null) {
      String text = content.replaceAll("<[^>]*>", " ");
      for (String line : text.split("\\r?\\n|\\r")) {
        String t = line.replaceAll("\\s+", " ").trim();
        if (!t.isEmpty()) {
          return t.length() > MAX_TITLE_LENGTH ? t.substring(0, MAX_TITLE_LENGTH - 3) + "..." : t;
        }
      }
    }
    return "Untitled";
  }

  /**
   * Normalises a text content: unix line endings, no trailing spaces on lines, no leading or
   * trailing blank lines.
   *
   * @param text the text
   * @return the formatted text (empty if null)
   */
  public static String formatText(@Nullable String text) {
    if (text == null) return "";
    String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
    StringBuilder out = new StringBuilder(normalized.length());
    for (String line : normalized.split("\n", -1)) {
      int end = line.length();
      while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) end--;
      out.append(line, 0, end).append('\n');
    }
    // Drop blank lines around the text
    String result = out.toString();
    int start = 0;
    while (start < result.length() && result.charAt(start) == '\n') start++;
    return result.substring(start).replaceAll("\\n+$", "");
  }

}
