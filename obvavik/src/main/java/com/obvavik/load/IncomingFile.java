package com.obvavik.load;

import com.obvavik.base.document.PSMLMetadata;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.Medias;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.Strings;
import com.obvavik.utils.PatternResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A file pushed to the server.
 */
public final class IncomingFile {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingFile.class);

  /**
   * The file that has been uploaded.
   */
  private File file = null;

  /**
   * Original path of the uploaded file relative to the base directory for the group.
   */
  private final String originalPath;

  /**
   * Type of file uploaded.
   */
  private final String mediatype;

  /**
   *
   * Any attribute related to the incoming file (e.g. extension, thumbnail)
   */
  private final Map<String, String> attributes = new HashMap<>();

  /**
   * Path to the file relative to the base directory for the group. Includes the new name if renamed.
   */
  private String path;

  private Long uriid = null;

  // ----------------------------------------------------------------------------------------------

  /**
   * Create a new incoming file.
   *
   * @param original The file having been uploaded.
   * @param originalpath The original path of the file, or null to use its path in the zone.
   * @param zone The loading zone the file belongs to.
   */
  public IncomingFile(File original, String originalpath, LoadingZone zone) {
    this.file = original;
    this.setFilename(this.file.getName());
    String p;
    try {
      p = Files.path(zone.baseDirectory(), original);
    } catch (IOException ex) {
      p = null; // do nothing.. will fail later
    }
    this.path = p;
    if (originalpath != null) {
      // Only one trailing '/' or '\' is removed, so "a/b/" gives "a/b".
      originalPath = originalpath.replaceFirst("(/|\\\\)$", "");
    } else {
      originalPath = p;
    }
    if (this.file.isDirectory()) {
      this.mediatype = "folder";
    } else {
      // The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name ending in a
      // dot has an empty extension and gets the unknown media type.
      String extension = !original.getName().contains(".") ? null : original.getName().replaceFirst(".*\\.", "");
      if (extension != null && extension.length() > 0) {
        this.attributes.put("extension", extension);
        this.mediatype = Medias.getMediaType(extension);
      } else {
        this.mediatype = Medias.getUnknownMediaType();
      }
    }
    // Attributes are inspected only when the file is already on disk.
    if (this.file.exists()) {
      this.inspect(zone);
    }
  }

  // ----------------------------------------------------------------------------------------------

  public boolean isMetadataPSML() {
    // The match is case-insensitive, so "META-INF/x.psml" counts as metadata.
    String p = this.path.toLowerCase();
    return p.startsWith("meta-inf/") || "meta-inf".equals(p);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash depend only on the current path, which updatePath and resolve can change.
    // Changing the path of an instance already held in a hash-based collection makes it
    // unreachable there.
    return obj instanceof IncomingFile && this.path.equals(((IncomingFile) obj).getPath());
  }

  @Override
  public String toString() {
    return this.path;
  }

  public boolean exists() {
    return this.file != null && this.file.exists();
  }

  public String getOriginalPath() {
    return this.originalPath;
  }

  @Override
  public int hashCode() {
    return this.path.hashCode();
  }

  // SETTERS FOR THE FILE / FOLDER ATTRIBUTES
  // ----------------------------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------------------

  public String getExtension() {
    return this.attributes.get("extension");
  }

  public String getMediatype() {
    return this.mediatype;
  }

  public File getFile() {
    return this.file;
  }

  public void setFile(File f) {
    this.file = f;
  }

  public String getFilename() {
    return this.attributes.get("filename");
  }

  public void setFilename(String filename) {
    // The filename is kept only when it contains tokens. Otherwise getFilename returns null and
    // resolve renames nothing.
    if (PatternResolver.hasTokens(filename)) {
      this.attributes.put("filename", filename);
    }
  }

  public String getBehavior() {
    return this.attributes.get("behavior");
  }

  public String getDescription() {
    return this.attributes.get("description");
  }

  public String getDocumentid() {
    return this.attributes.get("docid");
  }

  public String[] getLabels() {
    String labels = this.attributes.get("labels");
    if (labels == null)
      return null;
    else
      return Strings.split(labels, ',');
  }

  public String getPath() {
    return this.path;
  }

  public String getType() {
    return this.attributes.get("type");
  }

  public String getUsertitle() {
    return this.attributes.get("title");
  }

  public void setAttribute(String key, String value) {
    // A null or empty value removes the key, so this setter never stores empty values.
    if (value == null || value.length() == 0) {
      this.attributes.remove(key);
    } else {
      this.attributes.put(key, value);
    }
  }

  public void setDescription(String description) {
    this.setAttribute("description", description);
  }

  public void setDocumentid(String documentid) {
    this.setAttribute("docid", documentid);
  }

  public void setLabels(String[] labels) {
    if (labels == null || labels.length == 0) {
      this.attributes.remove("labels");
    } else {
      this.attributes.put("labels", Strings.join(labels, ','));
    }
  }

  public void setType(String type) {
    this.setAttribute("type", type);
  }

  public void setUsertitle(String usertitle) {
    this.setAttribute("title", usertitle);
  }

  public void setUriID(Long uid) {
    this.uriid = uid;
  }

  public Long getUriID() {
    return this.uriid;
  }

  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  public Collection<String> getAttributeNames() {
    return this.attributes.keySet();
  }

  public IncomingFile inspect(LoadingZone zone) {
    // Try to get the attributes from the file itself
    // e.g. if PSML file, then get the title
    Map<String, String> atts = FileAttributes.getAttributes(this.file);
    // A null result means nothing is cached for this file yet. The file is inspected together with
    // its metadata at META-INF/<path>.psml, and the result is cached.
    if (atts == null) {
      // The first time, the properties are fetched by inspecting the file.
      // They are then stored so that they can be restored without inspecting the file again.
      File metadata = new File(new File(zone.baseDirectory(), "META-INF"), this.path + ".psml");
      atts = FileInspection.inspectPSML(this.file, metadata);
      // If no title provided and original path does not match path, then used the file name
      if (!atts.containsKey("title") && !this.originalPath.equals(this.path)) {
        atts.put("title", URIRule.getFilenameAsString(this.originalPath));
      }
      FileAttributes.putAttributes(this.file, atts);
    }
    if (atts != null) {
      for (Map.Entry<String, String> att : atts.entrySet()) {
        // Attributes already set, such as the extension from the constructor, win over the ones
        // found by inspection.
        if (!this.attributes.containsKey(att.getKey())) {
          this.attributes.put(att.getKey(), att.getValue());
        }
      }
    }
    return this;
  }

  public void save(InputStream in) throws IOException {
    // Parent directories are created if needed, and any existing content is replaced.
    FileOutputStream out = FileUtils.openOutputStream(this.file);
    try {
      IOUtils.copy(in, out);
    } finally {
      out.close();
    }
  }

  /**
   * Update the path.
   *
   * @param newpath The new path.
   */
  public void updatePath(String newpath) {
    this.path = newpath;
  }

  /**
   * Resolve all dynamic values for the incoming file.
   *
   */
  public void resolve() {
    // Tokens are built from the values as they are before this method overwrites the title and
    // document ID.
    Map<String, String> tokens = this.buildTokens();

    // Update the title and document id
    this.setUsertitle(PatternResolver.resolve(this.getUsertitle(), tokens));
    this.setDocumentid(PatternResolver.resolve(this.getDocumentid(), tokens));

    // Resolve the name for the file
    String newfilename = PatternResolver.resolve(this.getFilename(), tokens);
    // Only the last path segment is replaced. For example "a/b/{x}.psml" becomes "a/b/" followed
    // by the resolved name.
    if (newfilename != null && !newfilename.equals(this.getFilename())) {
      int lastSlash = this.path.lastIndexOf('/');
      if (lastSlash == -1) {
        this.path = newfilename;
      } else {
        this.path = this.path.substring(0, lastSlash + 1) + newfilename;
      }
    }
  }

  public boolean checkMetadataFile(LoadingZone zone) {
    File metadata = new File(new File(zone.baseDirectory(), "META-INF"), this.path + ".psml");
    // Metadata file does not exist
    // Not a directory
    // Not a PSML file since we also need the META-INF directory
    if (!metadata.exists() && this.file.isFile() && !"psml".equals(this.getExtension())) {
      // then generate metadata
      try {
        // create the directories and empty file first
        metadata.getParentFile().mkdirs();
        metadata.createNewFile();
        if (!metadata.exists()) {
          LOGGER.error("Failed to create metadata file for {} in {}: {}", this.path, zone.groupName());
          return false;
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to create metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
        return false;
      }
      try (FileOutputStream stream = new FileOutputStream(metadata)) {
        if (!PSMLMetadata.generateMetadataFile(this.file, zone.groupTemplate(), zone.groupName(), stream)) {
          // failed to generate metadata file - remove metadata file in that case
          stream.close();
          metadata.delete();
          return false;
        }
        // add metadata to memory manifest
        zone.addIncomingFile(new IncomingFile(metadata, null, zone));
        // clear the cached attributes of the file
        FileAttributes.clear(this.file);
        return true;
      } catch (IOException ex) {
        LOGGER.error("Failed to write metadata file for {} in {}: {}", this.path, zone.groupName(), ex.getLocalizedMessage(), ex);
        return false;
      }
    }
    return false;
  }

  /**
   * Build a list of all values available to 'resolve' the values entered by the user.
   *
   * @return a map of all values available and their value
   */
  private Map<String, String> buildTokens() {
    Map<String, String> tokens = new HashMap<>();
    String filename = URIRule.getFilenameAsString(this.path);
    String extension = this.attributes.get("extension");
    // Strip extension from filename (if required)
    tokens.put("filename", filename.replaceFirst("\\.[^.]*$", ""));
    tokens.put("extension", extension);

    // Previously set usertitle/doc
    addNonToken("title", this.getUsertitle(), tokens);
    addNonToken("docid", this.getDocumentid(), tokens);
    addNonToken("document-type", this.getAttribute("document-type"), tokens);

    // Add values for date: yyyy, mm, dd
    Calendar now = Calendar.getInstance();
    tokens.put("year", leftPadding(now.get(Calendar.YEAR)));
    // Calendar months start at 0, hence the +1. Padding turns 3 into "03" and leaves 12 as "12".
    tokens.put("month", leftPadding(now.get(Calendar.MONTH) + 1));
    tokens.put("date", leftPadding(now.get(Calendar.DAY_OF_MONTH)));

    return tokens;
  }

  private static String leftPadding(int nb) {
    return nb < 10 ? "0" + nb : String.valueOf(nb);
  }

  /**
   * Add a token to the list of tokens only if it is not itself a token.
   *
   * @param key    The name of the token.
   * @param value  The value of the token
   * @param tokens The list of tokens.
   */
  private static void addNonToken(String key, String value, Map<String, String> tokens) {
    if (value == null || key == null)
      return;
    // A value that still holds tokens is left out, so a token never resolves to another unresolved
    // pattern.
    if (!PatternResolver.hasTokens(value)) {
      tokens.put(key, value);
    }
  }
}
