package com.obvavik.layout.utils;

import java.nio.Buffer;
import java.nio.CharBuffer;

public final class UIXMLUtils {
  private UIXMLUtils() {
    // This is a static helper class
  }

  /**
   * Remove the XML declaration if any
   * @param cb the characters to process, their position is moved past the declaration
   */
  public static CharBuffer removeXMLDeclaration(CharBuffer cb) {
    if (cb == null)
      return cb;

    int offset = 0;
    int length = cb.length();
    final String xmlDeclStart = "<?xml";
    int len = xmlDeclStart.length();
    // The check is case-insensitive and needs more than five characters, so a bare "<?xml" is left
    // alone.
    if (length > len && cb.subSequence(0, len).toString().equalsIgnoreCase(xmlDeclStart)) {
      // If no "?>" follows, offset stays 0 and the position is reset to the start.
      for (int i = 0; i < (length - 1); i++) {
        if (cb.charAt(i) == '?' && cb.charAt(i+1) == '>') {
          offset = i+2;
          break;
        }
      }
    }

    // Call through Buffer so that the method resolves on older runtimes
    Buffer bufferJdk9 = cb;
    bufferJdk9.position(offset);

    return cb;
  }

  /**
   * Remove all doctypes
   * @param cb the characters to process, their position is moved past the doctypes
   */
  public static CharBuffer removeDoctypes(CharBuffer cb) {
    if (cb == null)
      return cb;

    // Offsets below are relative to the current position, since charAt and length read from it.
    int offset = cb.position();

    // Only looks in the first 500 characters
    int upto = 500;
    int length = Math.min(cb.length(), upto);

    final String doctype = "<!DOCTYPE";
    int len = doctype.length();
    // Matches on '!' at index i and checks the declaration starting one character back, so a
    // doctype at relative index 0 is found.
    for (int i = 1; i < length; i++) {
      if (cb.charAt(i) == '!' && i+len < length && cb.subSequence(i-1, i-1+len).toString().equals(doctype)) {
        boolean ready = true;
        // A '>' inside an internal subset in square brackets does not end the doctype.
        for (int j = i+len; j < length; j++) {
          char c = cb.charAt(j);
          if (c == '[')
            ready = false;
          if (!ready && c == ']')
            ready = true;
          if (ready && c == '>') {
            // Example: position 40, '>' at relative 99 gives offset 140; later doctypes move it
            // again.
            offset = cb.position() + j+1;
            i = j;
            break;
          }
        }
      }
    }

    // Call through Buffer so that the method resolves on older runtimes
    Buffer bufferJdk9 = cb;
    bufferJdk9.position(offset);

    return cb;
  }
}
