/*
 * Fetches an external URL when getDocument is called and exposes the result through status,
 * message, connection metadata and an input stream. User info embedded in the URL is decoded into
 * a username and password, which are sent as HTTP Basic authorization. Until getDocument has
 * opened a connection, the metadata getters return null or -1. Callers run getDocument, read
 * getContent, then close to release the stream and disconnect an HTTP connection.
 */
package com.obvavik.base.rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Fetches the content of an external URL.
 */
public class ExternalURIFetcher implements URIFetcher {

  /** Connection and read timeout in milliseconds. */
  private static final int TIMEOUT = 30000;

  /**
   * Kept exactly as given, including any user info.
   */
  private final String uriString;

  private @Nullable String username;

  private @Nullable String password;

  /**
   * Set by getDocument once the connection is opened, and read by the metadata getters.
   */
  private @Nullable URLConnection connection;

  /**
   * Set only when the response is successful, so it is null after errors.
   */
  private @Nullable InputStream content;

  /**
   * Stays UNDEFINED until getDocument runs.
   */
  private URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  private @Nullable String statusMessage;

  /**
   * @param url the URL, which may include user information "user:password@"
   * @param req the request (not used)
   */
  public ExternalURIFetcher(String url, @Nullable HttpServletRequest req) {
    this.uriString = url;
  }

  @Override
  public void getDocument() {
    try {
      // A malformed URL throws MalformedURLException, an IOException, so it ends up as ERROR.
      URL url = new URL(this.uriString);
      String info = url.getUserInfo();
      if (info != null) {
        int colon = info.indexOf(':');
        // Splits at the first colon and URL-decodes both parts. For example, "bob%40x:p%3Aw" gives
        // the username "bob@x" and the password "p:w". Without a colon, the whole user info is the
        // username and the password is null.
        this.username = URLDecoder.decode(colon == -1 ? info : info.substring(0, colon), "UTF-8");
        this.password = colon == -1 ? null : URLDecoder.decode(info.substring(colon + 1), "UTF-8");
      }
      URLConnection con = url.openConnection();
      con.setConnectTimeout(TIMEOUT);
      con.setReadTimeout(TIMEOUT);
      if (this.username != null) {
        // A missing password is sent as an empty string after the colon.
        String auth = this.username + ':' + (this.password != null ? this.password : "");
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
      }
      // Stored before the response is read, so the content type and length stay available even
      // when the status is an error.
      this.connection = con;
      // Non-HTTP connections have no response code and are treated as 200. For HTTP,
      // getResponseCode sends the request.
      int code = con instanceof HttpURLConnection ? ((HttpURLConnection) con).getResponseCode() : 200;
      // 404 and 410 become NOT_FOUND, other codes from 400 up become ERROR, and anything below 400
      // is read as content.
      if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
        this.status = URIFetcherStatus.NOT_FOUND;
        this.statusMessage = "Not found: " + this.uriString;
      } else if (code >= 400) {
        this.status = URIFetcherStatus.ERROR;
        this.statusMessage = "Server returned " + code + " for " + this.uriString;
      } else {
        this.content = con.getInputStream();
        this.status = URIFetcherStatus.SUCCESS;
      }
    } catch (IOException ex) {
      // Any I/O failure, including in getInputStream, sets ERROR with the exception message, and
      // the connection may already be set.
      this.status = URIFetcherStatus.ERROR;
      this.statusMessage = "Unable to retrieve " + this.uriString + ": " + ex.getMessage();
    }
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable String getContentType() {
    return this.connection != null ? this.connection.getContentType() : null;
  }

  @Override
  public long getLastModified() {
    // -1 before a connection exists. URLConnection itself gives 0 when the header is absent.
    return this.connection != null ? this.connection.getLastModified() : -1;
  }

  @Override
  public long getContentLength() {
    return this.connection != null ? this.connection.getContentLengthLong() : -1;
  }

  @Override
  public @Nullable File getFile() {
    return null;
  }

  @Override
  public @Nullable InputStream getContent() {
    return this.content;
  }

  @Override
  public void close() throws IOException {
    // The stream is closed and set to null so a second close does not close it again.
    if (this.content != null) this.content.close();
    if (this.connection instanceof HttpURLConnection) ((HttpURLConnection) this.connection).disconnect();
    this.content = null;
  }

  @Override
  public String getURIString() {
    return this.uriString;
  }

  @Override
  public @Nullable String getStatusMessage() {
    return this.statusMessage;
  }

  @Override
  public @Nullable String getUsername() {
    return this.username;
  }

  @Override
  public @Nullable String getPassword() {
    return this.password;
  }

}
