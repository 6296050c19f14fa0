/*
 * Serves a document of this site from disk, reading the file at the real path that URIRule gives
 * for the URL's path. Either constructor sets the URL and path. getDocument must run first: it
 * checks the file, sets the status and content type, and keeps the file. getContent then opens one
 * stream on it, and close releases that stream.
 */
package com.obvavik.base.rule;

import com.obvavik.base.util.Medias;
import com.obvavik.common.net.URLCoder;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Fetches the file of an internal URI from the documents folder.
 */
public class InternalURIFetcher implements URIFetcher {

  private final String uriString;

  private final @Nullable String path;

  private @Nullable String contentType;

  private @Nullable File file;

  private @Nullable InputStream content;

  private URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  private @Nullable String statusMessage;

  /**
   * @param uriString the URL of the URI
   * @param req       the request (may be null)
   */
  public InternalURIFetcher(String uriString, @Nullable HttpServletRequest req) {
    this.uriString = uriString;
    // Stays null when the URL is malformed, so getDocument later returns early and the ERROR
    // status set below is kept.
    String p = null;
    try {
      p = new URL(uriString).getPath();
    } catch (MalformedURLException ex) {
      this.status = URIFetcherStatus.ERROR;
      this.statusMessage = "Invalid URL " + uriString;
    }
    this.path = p;
  }

  /**
   * @param uri   the URI
   * @param extra not used
   */
  public InternalURIFetcher(URI uri, @Nullable Object extra) {
    this.uriString = URIRule.getURIString(uri);
    this.path = uri.getPath();
    // Folders get no stored type, so getDocument guesses one from the file name.
    this.contentType = uri.isFolder() ? null : uri.getType();
  }

  @Override
  public void getDocument() {
    if (this.path == null) return;
    File f = new File(URIRule.getRealPath(this.path));
    // isFile is false for both folders and missing paths, so both report NOT_FOUND.
    if (!f.isFile()) {
      this.status = URIFetcherStatus.NOT_FOUND;
      this.statusMessage = "Document not found: " + URLCoder.decode(this.path);
      return;
    }
    this.file = f;
    // A type already known from the URI wins; otherwise it comes from the file name, with
    // "application/octet-stream" when the name has no known type.
    if (this.contentType == null) {
      String type = Medias.getMediaType(f.getName());
      this.contentType = type != null ? type : "application/octet-stream";
    }
    this.status = URIFetcherStatus.SUCCESS;
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public boolean getCachedAccess() {
    // True only once getDocument has found the file.
    return this.file != null;
  }

  @Override
  public @Nullable String getContentType() {
    return this.contentType;
  }

  @Override
  public @Nullable File getFile() {
    return this.file;
  }

  @Override
  public @Nullable InputStream getContent() {
    // Opened at most once and reused on later calls until close; a failure to open sets ERROR and
    // returns null.
    if (this.content == null && this.file != null) {
      try {
        this.content = new FileInputStream(this.file);
      } catch (IOException ex) {
        this.status = URIFetcherStatus.ERROR;
        this.statusMessage = "Unable to read " + this.file.getName() + ": " + ex.getMessage();
      }
    }
    return this.content;
  }

  @Override
  public void close() throws IOException {
    if (this.content != null) this.content.close();
    // Cleared so that a later getContent opens a fresh stream.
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
    return null;
  }

  @Override
  public @Nullable String getPassword() {
    return null;
  }

}
