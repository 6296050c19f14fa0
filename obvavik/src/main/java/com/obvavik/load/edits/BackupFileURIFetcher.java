package com.obvavik.load.edits;

import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.util.Medias;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A fetcher meant to read a backup file from disk in place of fetching a file from a URI.
 *
 * <p>This differs from the URIFetcher example in that it treats an input as if it were a file
 * system file rather than a URI to process.
 *
 */
public final class BackupFileURIFetcher implements URIFetcher {

  /**
   * Status of this fetcher
   */
  protected URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  /**
   * Status message
   */
  protected String statusMessage = null;

  /**
   * The uri to fetch as a file
   */
  private final File uriFile;

  /**
   * Input stream opened by {@link #getDocument()}.
   */
  private InputStream uriIS = null;

  /**
   * Creates a fetcher for the given backup file.
   *
   * @param toLoad  The file to load.
   */
  public BackupFileURIFetcher(File toLoad) {
    this.uriFile = toLoad;
  }

  /**
   * Release any open resources here.
   */
  public void close() throws IOException {
    // Does nothing when getDocument() never opened a stream.
    if (this.uriIS != null)
      this.uriIS.close();
  }

  /**
   * Cached access is used when the acquired stream is backed by a file on disk.  Many
   * processes only care that they're processing the bytes rather than processing the
   * stream itself (similar to a Reader over an InputStream).  Therefore, implementations
   * of this interface can return a File by {@link #getFile()}.
   *
   * @return  Whether the stream of bytes this fetcher produces is cached in a java.io.File.
   */
  public boolean getCachedAccess() {
    return false;
  }
  
  /**
   * This implementation does not read the document. It relies on the user calling
   * {@link #getDocument()} first.
   *
   * @return The data that this fetcher retrieved.
   */
  public java.io.InputStream getContent() {
    // Throws rather than returning null, so getDocument() must have reached SUCCESS before this is
    // called. The same open stream is returned on every call, and close() releases it.
    if (this.uriIS == null)
      throw new IllegalStateException("getDocument() must be called first");
    return this.uriIS;
  }

  public File getFile() {
    this.checkHasFile();
    return this.uriFile;
  }
  /**
   * The character encoding of the fetched URI.
   *
   * @return  null
   */
  public String getCharacterEncoding() {
    this.checkHasFile();
    return null;
  }

  /** @return The length of the fetched uri. */
  public long getContentLength() {
    this.checkHasFile();
    return this.uriFile.length();
  }

  /**
   * The derived content type of the fetched uri.
   *
   * @return  Guessed based on extension (ignoring a single appended .bak extension)
   */
  public String getContentType() {
    this.checkHasFile();
    String filename = this.uriFile.getName();
    // Only one trailing .bak is removed: "notes.psml.bak" gives extension "psml", while
    // "notes.psml.bak.bak" gives "bak". A name with no dot passes an empty extension to the
    // lookup.
    if (filename.endsWith(".bak"))
      filename = filename.substring(0, filename.length()-4);
    String ext = "";
    int i = filename.lastIndexOf('.');
    if (i != -1)
      ext = filename.substring(i+1).toLowerCase();
    return Medias.getMediaType(ext);
  }

  /**
   * The time the fetched uri was last modified.
   *
   * @return  File's last modified date.
   */
  public long getLastModified() {
    this.checkHasFile();
    return this.uriFile.lastModified();
  }

  /** @return null - Not used in this implementation. */
  public String getPassword() {
    return null;
  }

  /** @see com.obvavik.base.rule.URIFetcher#getStatus() */
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  /** @see com.obvavik.base.rule.URIFetcher#getStatusMessage() */
  public String getStatusMessage() {
    return this.statusMessage;
  }

  /** @return null as it operates only over a file. */
  public String getURIString() {
    return null;
  }

  /** @return null - Not used in this implementation. */
  public String getUsername() {
    return null;
  }

  /**
   * Opens a stream to the file. There is no guarantee that opening the stream
   * will be successful. {@link #getStatusMessage()} or {@link #getStatus()}
   * can be used to check final status.
   *
   * @throws URIException If the stream to the file cannot be opened.
   */
  public void getDocument() throws URIException {
    // Only an existing regular file is opened. A missing path or a directory ends as NOT_FOUND
    // without an exception, and the stream stays null, so getContent() still throws.
    if (this.uriFile.exists() && this.uriFile.isFile()) {
      try {
        // FileInputStream reports an unreadable file as FileNotFoundException, which is an
        // IOException, so that case ends as ERROR and the status message is left unchanged.
        this.uriIS = new FileInputStream(this.uriFile);
        this.status = URIFetcherStatus.SUCCESS;
      } catch (IOException ex) {
        this.status = URIFetcherStatus.ERROR;
        throw new URIException("Unable to open stream to backup file", ex);
      }
    } else {
      this.status = URIFetcherStatus.NOT_FOUND;
      this.statusMessage = "The path "+this.uriFile.getAbsolutePath()+" could not be found on this web server";
    }
  }

  private final void checkHasFile() {
    if (this.uriFile == null)
      throw new IllegalStateException("getDocument() must be called first");
  }

}
