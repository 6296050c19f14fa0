package com.obvavik.base.rule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the parts of a "multipart/form-data" request body one after the other: the headers of a
 * part, then its data. The boundary is taken from the first line of the body.
 */
public final class FileUpload {

  private final InputStream in;

  private byte @Nullable [] delimiter;

  private boolean finished = false;

  public FileUpload(ServletInputStream input) {
    this.in = new BufferedInputStream(input);
  }

  /**
   * @return the headers of the next part (names in lower case), null when there are no more parts
   * @throws IOException if the body cannot be read
   */
  public @Nullable Map<String, String> getHeaders() throws IOException {
    if (this.finished) return null;
    if (this.delimiter == null) {
      String boundary = readLine();
      if (boundary == null || !boundary.startsWith("--")) {
        this.finished = true;
        return null;
      }
      this.delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    }
    Map<String, String> headers = new LinkedHashMap<>();
    String line;
    while ((line = readLine()) != null && !line.isEmpty()) {
      int colon = line.indexOf(':');
      if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
    }
    if (line == null) {
      this.finished = true;
      return null;
    }
    return headers;
  }

  /**
   * @param headers the headers of a part
   * @return the charset of its content type, "UTF-8" if it has none
   */
  public static String getCharset(Map<String, String> headers) {
    String type = headers.get("content-type");
    if (type != null) {
      for (String param : type.split(";")) {
        String p = param.trim();
        if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) return p.substring(8).replace("\"", "").trim();
      }
    }
    return "UTF-8";
  }

  /**
   * Reads the data of the current part, up to the next boundary.
   *
   * @param charset the charset of the data
   * @return the data as text
   * @throws IOException if the body cannot be read or ends before the boundary
   */
  public String readData(String charset) throws IOException {
    byte[] delim = this.delimiter;
    if (delim == null) throw new IOException("No part to read");
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int b;
    int matched = 0;
    while ((b = this.in.read()) != -1) {
      data.write(b);
      matched = b == delim[matched] ? matched + 1 : (b == delim[0] ? 1 : 0);
      if (matched == delim.length) {
        byte[] bytes = data.toByteArray();
        // After the boundary: "--" ends the body, otherwise the line ends
        int c1 = this.in.read();
        int c2 = this.in.read();
        if (c1 == '-' && c2 == '-' || c1 == -1) this.finished = true;
        return new String(Arrays.copyOf(bytes, bytes.length - delim.length), Charset.forName(charset));
      }
    }
    this.finished = true;
    throw new IOException("Unexpected end of the multipart body");
  }

  /**
   * Reads the rest of the body.
   */
  public void flushAll() throws IOException {
    byte[] buffer = new byte[8192];
    while (this.in.read(buffer) != -1) {
      // discard
    }
    this.finished = true;
  }

  private @Nullable String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = this.in.read()) != -1) {
      if (b == '\n') break;
      line.write(b);
    }
    if (b == -1 && line.size() == 0) return null;
    String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
    return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
  }

}
