package com.obvavik.load;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;
import com.obvavik.utils.PatternResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

public final class LoadingZone {

  private static final int MAX_TOTAL_FILES = 1000;
  private static final int MAX_FILES_PER_FOLDER = 100;
  private static final int MAX_INDIVIDUAL_FILES = 20;

  public static final String ALL_MEDIATYPE = "all";

  private final File root;

  private final String groupName;

  private final String groupTemplate;

  private final String uploadid;

  private final Long memberID;

  private int maxIndividualFiles = MAX_INDIVIDUAL_FILES;

  private final Map<String, List<String>> mediaTypes = new HashMap<>(); // map of mediatype to paths

  private final Map<String, IncomingFile> files = new HashMap<>();

  private final Map<String, IncomingFile> metadatafiles = new HashMap<>();

  /**
   * The upload directory is "<group with '-' as '/'>/.upload/<memberId>[.<uploadID>]" under the
   * document path. For example, group "acme-docs", member 7 and upload ID "x1" give
   * "acme/docs/.upload/7.x1". The directory is created if missing.
   */
  public LoadingZone(String groupname, String grouptemplate, Long memberId, String uploadID) {
    this.groupName = groupname;
    this.groupTemplate = grouptemplate;
    File documentsPath = new File(Settings.getDocumentPath());
    this.memberID = memberId;
    String path = groupname.replace('-', '/')+File.separator+".upload"+File.separator+memberId;
    this.uploadid = uploadID;
    if (this.uploadid != null)
      path = path+'.'+uploadid;
    this.root = new File(documentsPath, path);
    // The upload ID comes from outside, so it could hold "../". The resolved root must stay in one
    // of the member's own "<memberId>.*" directories under the group's ".upload" directory, or
    // construction fails.
    if (this.uploadid != null) {
      File uploadDir = new File(documentsPath, groupname.replace('-', '/')+File.separator+".upload");
      if (!isMemberUpload(uploadDir, memberId, this.root))
        throw new IllegalArgumentException("Invalid upload ID: "+uploadID);
    }
    this.root.mkdirs();
  }

  public void setMaxIndividualFiles (int maxIndivFiles) {
    this.maxIndividualFiles = maxIndivFiles;
  }

  /**
   * Returns the root directory for the current loading zone.
   *
   * @return the root directory.
   */
  public File baseDirectory() {
    return this.root;
  }

  public String uploadID() {
    return this.uploadid;
  }

  public String groupTemplate() {
    return this.groupTemplate;
  }

  public String groupName() {
    return this.groupName;
  }

  /**
   * Returns a new incoming file by path.
   *
   * @param path the path.
   */
  public IncomingFile newFile(String path) {
    // The caller's original path is the map key, but the file on disk uses a path with non-folder
    // characters replaced (slashes kept). An existing entry under the same key is returned, not
    // replaced.
    if (path == null || path.length() == 0 || "/".equals(path))
      throw new IllegalArgumentException("Invalid path: "+path);
    if (this.files.containsKey(path))
      return this.files.get(path);
    String newpath = RuleUtils.replaceNonFolderCharsKeepSlashes(path);
    IncomingFile inc = new IncomingFile(new File(this.root, newpath), path, this);
    addIncomingFile(inc, false);
    return inc;
  }

  /**
   * Returns an existing incoming file by path.
   *
   * @param path the path.
   */
  public IncomingFile existingFile(String path) {
    // This path is not normalised, so it has to be checked against the root after canonical
    // resolution. The entry is registered without an original path.
    if (path == null || path.length() == 0 || "/".equals(path))
      throw new IllegalArgumentException("Invalid path: "+path);
    if (this.files.containsKey(path))
      return this.files.get(path);
    File existing = new File(this.root, path);
    if (!isInside(this.root, existing))
      throw new IllegalArgumentException("Invalid path: "+path);
    IncomingFile inc = new IncomingFile(existing, null, this);
    addIncomingFile(inc, false);
    return inc;
  }

  /**
   * Indicates whether the specified file is located under the base directory.
   *
   * @param base The base directory.
   * @param file The file to check.
   * @return <code>true</code> if the file is a descendant of the base directory.
   */
  private static boolean isInside(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * @return <code>true</code> if the file is in one of the member's "&lt;memberId&gt;.*" directories
   *         under the upload directory.
   */
  private static boolean isMemberUpload(File uploadDir, Long memberId, File file) {
    try {
      String prefix = uploadDir.getCanonicalPath() + File.separator + memberId + ".";
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException ex) {
      return false;
    }
  }

  /**
   * Adds the specified incoming file to this loading zone.
   *
   * @param incoming the incoming file to add.
   */
  public void addIncomingFile(IncomingFile incoming) {
    addIncomingFile(incoming, true);
  }

  /**
   * Adds the specified incoming file to this loading zone.
   *
   * @param incoming the incoming file to add.
   */
  public void addIncomingFile(IncomingFile incoming, boolean overwrite) {
    String path = incoming.getPath();
    if (incoming.isMetadataPSML())
      this.metadatafiles.put(path, incoming);
    else {
      if (this.files.containsKey(path) && !overwrite)
        return;
      this.files.put(path, incoming);
      // update media type
      String mediatype = incoming.getMediatype();
      List<String> paths = this.mediaTypes.get(mediatype);
      if (paths == null)
        paths = new ArrayList<>();
      if (!paths.contains(path))
        paths.add(path);
      this.mediaTypes.put(mediatype, paths);
    }
  }

  /**
   * Adds all the files for the specified media type.
   *
   * @param mediaType the media type.
   */
  public void addMediaType(String mediaType, String[] labels, String usertitle, String docid) {
    // deal with tokens
    String utitle = PatternResolver.hasTokens(usertitle) ? usertitle : null;
    String did = PatternResolver.hasTokens(docid) ? docid : null;
    listAllFiles(this.root, mediaType, labels, utitle, did);
  }

  public boolean isEmpty() {
    return this.files.isEmpty() && this.metadatafiles.isEmpty();
  }

  /**
   * For "all", this returns the live values of the file map, not a copy. An unknown media type
   * gives an empty list.
   */
  public Collection<IncomingFile> getIncomingFiles(String mediaType) {
    if (ALL_MEDIATYPE.equals(mediaType))
      return getIncomingFiles();
    List<String> paths = this.mediaTypes.get(mediaType);
    Collection<IncomingFile> thefiles = new ArrayList<>();
    if (paths != null) {
      for (String path : paths) {
        thefiles.add(this.files.get(path));
      }
    }
    return thefiles;
  }

  public Collection<IncomingFile> getIncomingFiles() {
    return this.files.values();
  }

  public Collection<IncomingFile> getMetadataFiles() {
    return this.metadatafiles.values();
  }

  /**
   * Lookup is case-sensitive. For example, "docs/a.pdf" maps to "META-INF/docs/a.pdf.psml".
   */
  public IncomingFile getCorrespondingMetadataFile(IncomingFile file) {
    String metadataPath = "META-INF/"+file.getPath()+".psml";
    return this.metadatafiles.get(metadataPath);
  }

  /**
   * Gives the reverse of the metadata mapping. For example, "META-INF/docs/a.pdf.psml" maps back
   * to "docs/a.pdf". Paths outside "meta-inf/" or not ending in ".psml" return null.
   */
  public IncomingFile getCorrespondingNonMetadataFile(IncomingFile metadata) {
    String path = metadata.getPath();
    if (path.toLowerCase().startsWith("meta-inf/") && path.toLowerCase().endsWith(".psml"))
      return this.files.get(path.replaceAll("(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
    return null;
  }

  /**
   * The file is removed from both maps, because the same path can only be in one of them.
   */
  public void removeFile(IncomingFile file) {
    this.files.remove(file.getPath());
    this.metadatafiles.remove(file.getPath());
    // remove from media type
    List<String> paths = this.mediaTypes.get(file.getMediatype());
    if (paths != null)
      paths.remove(file.getPath());
  }

  public void clear() {
    this.mediaTypes.clear();
    this.files.clear();
    this.metadatafiles.clear();
  }

  public void loadExistingFiles() {
    listAllFiles(this.root, ALL_MEDIATYPE, null, null, null);
  }

  /**
   * Outputs the XML of the Loading Zone.
   * <p>
   * Up to the maximum number of individual files are output to the XML, otherwise
   * files are grouped by media type.
   *
   * @param xml       The XML.
   * @param filesOnly Only list the files and not the folders.
   * @param media     If <code>true</code> list the files grouped by media type.
   *
   * @throws IOException Should there be any error writing the XML.
   */
  public void toXML(XMLWriter xml, boolean filesOnly, boolean media) throws IOException {
    xml.openElement("loadingzone");
    xml.attribute("member", this.memberID.toString());
    if (this.uploadid != null)
      xml.attribute("uploadid", this.uploadid);

    // hack the settings in
    xml.attribute("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", 20));

    // Files are listed one by one only while their count is within the limit. With the default of
    // 20, 21 files switch to the grouped form: zips are still listed individually, and every other
    // media type shows its file count and its first file only.
    if (this.files.size() <= this.maxIndividualFiles && !media) {
      // output all the files/folders
      for (IncomingFile incoming : this.files.values()) {
        // don't list folders when only files are requested
        if ("folder".equals(incoming.getMediatype()) && filesOnly)
          continue;
        IncomingFileXMLPrinter.toXML(incoming, xml);
      }
    } else {
      // list all of the zip files individually
      String zipMediaType = Medias.getMediaType("zip");
      List<String> zipPaths = this.mediaTypes.get(zipMediaType);
      if (zipPaths != null) {
        for (String path : zipPaths) {
          IncomingFileXMLPrinter.toXML(this.files.get(path), xml);
        }
      }
      // list all of the non-zip files as media types, displaying only the first one
      for (String mtype : this.mediaTypes.keySet()) {
        // don't list folders when only files are requested
        if ("folder".equals(mtype) && filesOnly)
          continue;
        if (mtype.equals(zipMediaType))
          continue;
        xml.openElement("mediatype");
        xml.attribute("value", mtype);
        List<String> paths = this.mediaTypes.get(mtype);
        xml.attribute("files", paths.size());
        if (!paths.isEmpty()) {
          IncomingFileXMLPrinter.toXML(this.files.get(paths.get(0)), xml);
        }
        xml.closeElement();
      }
    }
    xml.closeElement();
  }

  public void toXMLTree(XMLWriter xml) throws IOException {
    xml.openElement("loadingzone");
    xml.attribute("member", this.memberID.toString());
    if (this.uploadid != null)
      xml.attribute("uploadid", this.uploadid);

    // Above 1000 descendant files, only folders are listed, both at the top level and in every
    // nested level through the context.
    int total = Files.countDescendantsFiles(this.root);
    xml.attribute("total-files", String.valueOf(total));
    LoadingZoneChildrenToXML ctx = new LoadingZoneChildrenToXML(this, total > MAX_TOTAL_FILES);
    for (File child : total > MAX_TOTAL_FILES ? Files.childrenFolders(this.root) : Files.children(this.root)) {
      IncomingFileXMLPrinter.toXML(existingFile(Files.path(this.root, child)), xml, ctx);
    }
    xml.closeElement();
  }


  /**
   * @param xlinkid The XLink id as a long.
   * @return A new upload ID.
   */
  public static String buildUploadID(Long xlinkid) {
    // For example, XLink 42 gives "PS-XLINK42".
    return "PS-XLINK"+xlinkid;
  }

  public static String getUploadID(GeneratorRequest req) throws DatabaseException {
    String uploadid = req.getParameter(StandardParameters.uploadid);
    String xlinkid = req.getParameter(StandardParameters.xlinkid);
    return getUploadID(uploadid, xlinkid, req.getDatabase(), req.getMember());
  }

  /**
   *
   * @param uploadid The upload ID.
   * @param xlinkid  The XLink ID.
   * @param db       The database instance used to retrieve the XLink.
   * @param mem      The member making the request.
   *
   * @return The upload ID, or <code>null</code> if it could not be retrieved.
   *
   * @throws DatabaseException If a database exception was thrown.
   */
  public static String getUploadID(String uploadid, String xlinkid, Database db, Member mem) throws DatabaseException {
    if (uploadid != null)
      return uploadid;
    else if (xlinkid != null) {
      Long xlid;
      try {
        xlid = Long.parseLong(xlinkid);
      } catch (NumberFormatException ex) {
        xlid = -1L;
      }
      if (xlid > 0) {
        XLink xl = DatabaseQuery.getXLinkById(db, xlid);
        // check the XLink
        if (xl != null && XLinks.isComment(xl)) {
          if (!XLinks.isDraft(xl)) {
            // draft for current member should exist for this xlink
            List<XLink> drafts = DatabaseQuery.getCommentDraftsByMemberReplyTo(db, mem.getId(), xlid);
            if (drafts.isEmpty())
              return null;
            xl = drafts.get(0);
          }
          return LoadingZone.buildUploadID(xl.getId());
        }
      }
    }
    return null;
  }

  private static final class LoadingZoneChildrenToXML implements IncomingFileXMLPrinter.ChildrenToXML {

    private final boolean foldersOnly;

    private final LoadingZone zone;

    public LoadingZoneChildrenToXML(LoadingZone lz, boolean onlyFolders) {
      this.zone = lz;
      this.foldersOnly = onlyFolders;
    }

    /**
     * The "files" count is written when a folder has more than 100 children, or whenever only
     * folders are listed. At most 100 children are output: the 100th child triggers the break
     * after being printed.
     */
    @Override
    public void childrenToXML(XMLWriter xml, File dir, String location) throws IOException {
      int children = Files.countChildrenFiles(dir);
      // files
      if (children > MAX_FILES_PER_FOLDER) {
        xml.attribute("files", String.valueOf(children));
      } else if (!this.foldersOnly) {
        // do nothing
      } else {
        xml.attribute("files", String.valueOf(children));
      }
      // children
      int counter = 1;
      for (File child : this.foldersOnly ? Files.childrenFolders(dir) : Files.children(dir)) {
        IncomingFileXMLPrinter.toXML(this.zone.existingFile(location+"/"+child.getName()), xml, this);
        if (counter++ >= MAX_FILES_PER_FOLDER)
          break;
      }
    }
  }

  /**
   * Recursively add this directory and all its children.
   *
   * @param dir       The directory to add.
   * @param mediaType The media type to include.
   * @param labels    The labels to apply to the current document.
   * @param title     The user title to apply to the current document.
   * @param docid     The document id to apply to the current document.
   */
  private void listAllFiles(File dir, String mediaType, String[] labels, String title, String docid) {
    File[] thefiles = dir.listFiles();
    if (thefiles != null) {
      for (File file : thefiles) {
        IncomingFile inc = new IncomingFile(file, null, this);
        if (file.isFile()) {
          if (ALL_MEDIATYPE.equals(mediaType) || mediaType != null && mediaType.equals(inc.getMediatype())) {
            if (labels != null)
              inc.setLabels(labels);
            if (title != null)
              inc.setUsertitle(title);
            if (docid != null)
              inc.setDocumentid(docid);
          } else
            continue;
        }
        addIncomingFile(inc, false);
        if (file.isDirectory())
          listAllFiles(file, mediaType, labels, title, docid);
      }
    }
  }

}
