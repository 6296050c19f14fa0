/*
 * Buffers a servlet response in memory, as characters when getWriter is used or as bytes when
 * getOutputStream is used, never both. Content type, charset, status, error flag, message, cookies
 * and redirect are recorded here rather than sent. Of these, only setCharacterEncoding is also
 * passed to the wrapped response, and headers and content length are dropped. After the servlet
 * runs, the caller reads the body back through getCharBuffer, getByteBuffer or getReader, which
 * convert between the two forms using the recorded charset. The buffer size must be set before the
 * first output is requested.
 */
package com.obvavik.layout.ui;

import com.obvavik.layout.utils.ByteResponse;
import com.obvavik.layout.utils.CharResponse;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * We override the standard response object to enable us to control certain aspects
 * of the content.
 *
 * <p>The content is buffered instead of being sent, and the buffer size can only be
 * set before the output has been requested.
 *
 * <p>It also captures the content type, character set, status, cookies and redirect
 * instead of passing them to the wrapped response.
 */
public final class LayoutServletResponse extends HttpServletResponseWrapper {

  /**
   * charOut and byteOut are mutually exclusive; whichever is non-null decides isBinary,
   * isCharacterData and every read-back method.
   */
  private CharResponse charOut = null;

  private ByteResponse byteOut = null;

  private String contentType;

  /**
   * Zero means the buffers are created with their default size.
   */
  private int bufferSize = 0;

  /**
   * Stays UTF-8 until setContentType carries "charset=" or setCharacterEncoding is called.
   */
  private Charset charset = StandardCharsets.UTF_8;

  /**
   * Set by flushBuffer; isCommitted combines it with the wrapped response's own state.
   */
  private boolean contentCommitted = false;

  private final List<Cookie> cookies = new ArrayList<>();

  private String redirect = null;

  private int status = HttpServletResponse.SC_OK;

  private String message = null;

  private boolean hasError = false;

  public LayoutServletResponse(HttpServletResponse response) {
    super(response);
    this.contentType = response.getContentType();
  }

  @Override
  public ServletOutputStream getOutputStream() throws IllegalStateException {
    // The stream is created on the first call and the same one is returned afterwards. It is
    // refused once the writer exists.
    if (this.charOut == null) {
      if (this.byteOut == null)
        this.byteOut = this.bufferSize > 0? new ByteResponse(this.bufferSize) : new ByteResponse();
      return this.byteOut;
    }
    throw new IllegalStateException("the getWriter method has been called on this response");
  }

  @Override
  public PrintWriter getWriter() throws IllegalStateException {
    if (this.byteOut == null) {
      if (this.charOut == null)
        this.charOut = this.bufferSize > 0? new CharResponse(this.bufferSize) : new CharResponse();
      return this.charOut;
    }
    throw new IllegalStateException("The getOutputStream method has been called on this response");
  }

  @Override
  public void setHeader(String name, String value) {
    // Ignore all headers
  }

  @Override
  public void setContentLength(int len) {
    // Ignore content length
  }

  @Override
  public void setContentType(String type) {
    // The charset is only updated if the content type includes "charset="

    this.contentType = type;
    // A null type clears the content type and leaves the charset unchanged.
    if (type == null) return;


    String cs = "charset=";
    if (type.contains(cs)){
      // For "text/html; charset=ISO-8859-1", the text after "charset=" is "ISO-8859-1", and that
      // becomes the charset.
      this.charset = toCharset(type.substring(type.indexOf(cs) + cs.length()).trim());
    }

  }

  @Override
  public String getCharacterEncoding() {
    return this.charset.name();
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public void setCharacterEncoding(String name) {
    // Unlike the other setters, this one is also forwarded to the wrapped response.
    super.setCharacterEncoding(name);
    this.charset = toCharset(name);
  }

  @Override
  public void setBufferSize(int size) throws IllegalStateException {
    if (this.charOut != null)
      throw new IllegalStateException("cannot set buffer size, getWriter has already been called");
    if (this.byteOut != null)
      throw new IllegalStateException("cannot set buffer size, getOutputStream has already been called");
    this.bufferSize = size;
  }

  @Override
  public int getBufferSize() {
    return this.bufferSize;
  }

  @Override
  public void flushBuffer() throws IOException {
    if (this.charOut != null) this.charOut.flush();
    if (this.byteOut != null) this.byteOut.flush();
    this.contentCommitted = true;
  }

  @Override
  public void resetBuffer() throws IllegalStateException {
    // A reset replaces the existing buffer with a fresh empty one of the same kind and size. It is
    // allowed only before the response is committed.
    if (isCommitted())
      throw new IllegalStateException("Cannot reset buffer, response already commited.");
    if (this.charOut != null)
      this.charOut = this.bufferSize > 0? new CharResponse(this.bufferSize) : new CharResponse();
    if (this.byteOut != null)
      this.byteOut = this.bufferSize > 0? new ByteResponse(this.bufferSize) : new ByteResponse();
  }

  @Override
  public boolean isCommitted() {
    return super.isCommitted() || this.contentCommitted;
  }

  @Override
  public void addCookie(Cookie cookie) {
    this.cookies.add(cookie);
  }

  @Override
  public void sendRedirect(String location) {
    this.redirect = location;
  }

  public String getRedirect() {
    return this.redirect;
  }

  @Override
  public void setStatus(int sc) {
    // Status is only recorded; setStatus never sets the error flag.
    this.status = sc;
  }

  @Override
  @Deprecated(forRemoval=false)
  public void setStatus(int sc, String msg) {
    this.status = sc;
    this.message = msg;
  }

  @Override
  public void sendError(int sc) {
    this.status = sc;
    // This variant sets the flag but leaves any earlier message in place.
    this.hasError = true;
  }

  @Override
  public void sendError(int sc, String msg) {
    this.status = sc;
    this.message = msg;
    this.hasError = true;
  }

  public List<Cookie> getCookies() {
    // The list itself is returned, so the caller sees cookies added later.
    return this.cookies;
  }

  public Charset getCharset() {
    return this.charset;
  }

  public int getContentLength() {
    // Measured in characters for the writer and in bytes for the stream, and 0 before any output
    // is requested.
    if (this.charOut != null) return this.charOut.size();
    if (this.byteOut != null) return this.byteOut.size();
    return 0;
  }

  public CharBuffer getCharBuffer() {
    if (this.charOut != null) {
      // The writer is flushed first so text still pending in the PrintWriter reaches the buffer.
      this.charOut.flush();
      return this.charOut.asBuffer();
    }
    if (this.byteOut != null) {
      // Bytes are decoded with the current charset, so a charset set after writing changes the
      // result.
      return this.charset.decode(this.byteOut.asBuffer());
    }
    // Null when neither output form has been requested.
    return null;
  }

  public ByteBuffer getByteBuffer() {
    if (this.byteOut != null) return this.byteOut.asBuffer();
    if (this.charOut != null) {
      this.charOut.flush();
      // Characters are encoded with the current charset, UTF-8 unless it was changed.
      return this.charset.encode(this.charOut.asBuffer());
    }
    return null;
  }

  public boolean isBinary() {
    return this.byteOut != null;
  }

  public boolean isCharacterData() {
    return this.charOut != null;
  }

  public Reader getReader() {
    if (this.charOut != null) {
      return new CharArrayReader(this.charOut.toCharArray());
    }
    if (this.byteOut != null) {
      return new InputStreamReader(new ByteArrayInputStream(this.byteOut.toByteArray()), this.charset);
    }
    // Unlike the buffer getters, which return null, a reader is refused when no output exists.
    throw new IllegalStateException("The data has not been produced yet.");
  }

  public int getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }

  public boolean hasError() {
    return this.hasError;
  }


  /**
   * An unknown charset or an illegal name falls back to UTF-8; null passes through the exception
   * Charset.forName throws.
   */
  private Charset toCharset(String name) {
    try {
      return Charset.forName(name);
    } catch (UnsupportedCharsetException | IllegalCharsetNameException ex) {
      // Fall back to UTF-8
      return StandardCharsets.UTF_8;
    }
  }

}
