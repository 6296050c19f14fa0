/*
 * Represents one help file under CONTENT_ROOT as indexable content, with its ID serving both as
 * the file's relative path and as its index key. The file and its stream are opened lazily, once,
 * by the first call to getFile or getSource, and both calls then return the same objects. The
 * content is always reported as PSML, never deleted, and removed from the index through a term on
 * the psid field.
 */
package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A content read from the help files.
 *
 */
public final class PSHelpContent implements Content {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSHelpContent.class);

  /**
   * Where to find help.
   */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "weborganic/help");

  /**
   * Relative path under CONTENT_ROOT, and the value matched by the delete rule.
   */
  private final String _id;

  private boolean resolved = false;
  /**
   * Opened once and handed to every caller of getSource; nothing here closes it.
   */
  private InputStream contentStream = null;
  private File contentFile = null;

  /**
   * Creates a ID based content.
   */
  public PSHelpContent(String id) {
    this._id = id;
  }

  @Override
  public String getContentID() {
    return this._id;
  }

  public ContentType getContentType() {
    return PSContentType.DOCUMENT;
  }

  @Override
  public String getMediaType() {
    return "application/vnd.obvavik.psml+xml";
  }

  @Override
  public File getFile() throws IndexException {
    if (!this.resolved) resolve();
    return this.contentFile;
  }

  @Override
  public InputStream getSource() throws IndexException  {
    if (!this.resolved) resolve();
    return this.contentStream;
  }

  @Override
  public boolean isDeleted() {
    // Help is never deleted
    return false;
  }

  public DeleteRule getDeleteRule() {
    // Matches index entries whose psid field equals this ID.
    return new LuceneDeleteRule("psid", this._id);
  }

  @Override
  public String toString() {
    return this._id;
  }

  // Initialise the content from the help file
  private void resolve() throws IndexException {
    if (this.resolved) return;
    try {
      // For example, an ID of "a/b.psml" resolves to the file a/b.psml under CONTENT_ROOT.
      this.contentFile = new File(CONTENT_ROOT, this._id);
      this.contentStream = new FileInputStream(this.contentFile);
    } catch (FileNotFoundException ex) {
      throw new IndexException("Failed to resolve help content from invalid file: "+this._id, ex);
    } catch (Throwable ex) {
      // just make sure we don't break the index
      LOGGER.warn("Failed to resolve content", ex);
    } finally {
      // Set even after a failure, so later calls do not retry and return what was set before it,
      // leaving the stream null.
      this.resolved = true;
    }
  }
}
