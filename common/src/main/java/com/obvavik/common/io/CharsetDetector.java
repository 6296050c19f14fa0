package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes text files and XML documents using the charset detected from their bytes.
 *
 * <p>A byte order mark always wins. Text without one is decoded as UTF-8 when it is valid UTF-8,
 * otherwise as windows-1252. XML without one is decoded with the encoding of its XML declaration,
 * or UTF-8 by default.
 */
public final class CharsetDetector {

  /**
   * The encoding in the XML declaration.
   */
  private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

  private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

  private CharsetDetector() {
  }

  /**
   * @param file A text file
   *
   * @return the decoded text
   *
   * @throws IOException If the file cannot be read.
   */
  public static CharBuffer decode(File file) throws IOException {
    ByteBuffer bytes = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()));
    Charset bom = skipBOM(bytes);
    if (bom != null) return decode(bytes, bom);
    try {
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT).decode(bytes.duplicate());
    } catch (CharacterCodingException ex) {
      return decode(bytes, WINDOWS_1252);
    }
  }

  /**
   * @param file An XML file
   *
   * @return the decoded XML
   *
   * @throws IOException If the file cannot be read.
   */
  public static CharBuffer decodeXML(File file) throws IOException {
    return decodeXML(ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())));
  }

  /**
   * @param bytes The bytes of an XML document
   *
   * @return the decoded XML
   */
  public static CharBuffer decodeXML(ByteBuffer bytes) {
    ByteBuffer b = bytes.duplicate();
    Charset bom = skipBOM(b);
    if (bom != null) return decode(b, bom);
    // The declaration uses ASCII characters only
    int length = Math.min(b.remaining(), 200);
    byte[] start = new byte[length];
    b.duplicate().get(start);
    Matcher m = XML_ENCODING.matcher(new String(start, StandardCharsets.ISO_8859_1));
    Charset charset = StandardCharsets.UTF_8;
    if (m.find() && Charset.isSupported(m.group(1))) {
      charset = Charset.forName(m.group(1));
    }
    return decode(b, charset);
  }

  /**
   * Moves the buffer past the byte order mark if there is one.
   *
   * @return the charset of the byte order mark or <code>null</code>.
   */
  private static @org.eclipse.jdt.annotation.Nullable Charset skipBOM(ByteBuffer b) {
    int p = b.position();
    int n = b.remaining();
    if (n >= 3 && (b.get(p) & 0xFF) == 0xEF && (b.get(p + 1) & 0xFF) == 0xBB && (b.get(p + 2) & 0xFF) == 0xBF) {
      b.position(p + 3);
      return StandardCharsets.UTF_8;
    }
    if (n >= 2 && (b.get(p) & 0xFF) == 0xFE && (b.get(p + 1) & 0xFF) == 0xFF) {
      b.position(p + 2);
      return StandardCharsets.UTF_16BE;
    }
    if (n >= 2 && (b.get(p) & 0xFF) == 0xFF && (b.get(p + 1) & 0xFF) == 0xFE) {
      b.position(p + 2);
      return StandardCharsets.UTF_16LE;
    }
    return null;
  }

  private static CharBuffer decode(ByteBuffer bytes, Charset charset) {
    return charset.decode(bytes.duplicate());
  }
}
