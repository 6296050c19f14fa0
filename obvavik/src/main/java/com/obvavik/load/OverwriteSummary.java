/*
 * Builds an XML tree of the destination folder that marks which incoming files will be created and
 * which will overwrite existing ones, so an upload can be previewed. Callers register each
 * IncomingFile through addExistingObject or addObjectToCreate. Both tag the file, record it in a
 * map keyed by its relative path, and call storePath, which links every ancestor folder to its
 * child in the shared paths map and lists visible subfolders on disk as it goes. toXML then walks
 * paths from the root key "/" through folderToXML, which recurses into subfolders via the
 * FolderToXML callback handed to IncomingFileXMLPrinter.
 */
package com.obvavik.load;

import com.obvavik.base.xml.FileXMLPrinter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class used to display a list of files that might be overwritten by the current upload.
 */
public final class OverwriteSummary implements XMLWritable {
  /**
   * Filters used with listFiles: a leading dot marks a name as hidden, so such entries never enter
   * the tree or the "existing" count.
   */
  private final static FileFilter VISIBLE_FILES  = f -> f.isFile()      && f.getName().charAt(0) != '.';
  private final static FileFilter VISIBLE_FOLDERS = f -> f.isDirectory() && f.getName().charAt(0) != '.';

  /**
   * Caps on how many entries of each kind, overwrite or new, are written: MAX_PER_FOLDER for one
   * folder listing and MAX_TOTAL across the whole summary.
   */
  private final static int MAX_PER_FOLDER = 100;
  private final static int MAX_TOTAL = 1000;

  /**
   * Running totals checked against MAX_TOTAL; they are fields rather than locals so the cap spans
   * every recursive folderToXML call, not just one folder.
   */
  private int totalOverwritesAdded = 0;
  private int totalNewAdded        = 0;

  private final File destinationFolder;
  private final String destinationPath;

  /**
   * Keyed by path relative to the destination folder, without a leading slash; a later file with
   * the same path replaces the earlier one.
   */
  private Map<String, IncomingFile> filesToOverwrite = new HashMap<>();
  /**
   * Visible subfolders found on disk, keyed by relative path, used to write folders that hold
   * incoming files but are not incoming themselves.
   */
  private Map<String, File> existingFiles            = new HashMap<>();
  private Map<String, IncomingFile> filesToCreate    = new HashMap<>();

  /**
   * @param destinationfolder The folder this upload is going to be uploaded to.
   * @param destinationpath   Destination path in the repository for this upload.
   */
  public OverwriteSummary(File destinationfolder, String destinationpath) {
    this.destinationPath = destinationpath;
    this.destinationFolder = destinationfolder;
    // Seeds the root key "/" with the visible top-level folders on disk, so they appear in the
    // summary even if no incoming file lands in them; the paths field initializer has already run
    // although it is declared further down.
    if (destinationFolder != null) {
      List<String> subpaths = new ArrayList<>();
      File[] children = destinationFolder.listFiles(VISIBLE_FOLDERS);
      if (children != null) {
        for (File f : children) {
          existingFiles.put(f.getName(), f);
          subpaths.add(f.getName());
        }
      }
      paths.put("/", subpaths);
    }
  }

  /**
   * @param f The URI to overwrite
   *
   * @throws IOException If thrown while writing the summary.
   */
  public void addExistingObject(IncomingFile f) throws IOException {
    // The attribute marks the file for the XML printer; dropping the path from existingFiles keeps
    // the disk entry from also being listed as a plain existing folder.
    f.setAttribute("overwrite", "true");
    filesToOverwrite.put(f.getPath(), f);
    existingFiles.remove(f.getPath());
    storePath(f.getPath());
  }

  /**
   * @param f The URI to create
   *
   * @throws IOException If thrown while writing the summary.
   */
  public void addObjectToCreate(IncomingFile f) throws IOException {
    f.setAttribute("create", "true");
    filesToCreate.put(f.getPath(), f);
    storePath(f.getPath());
  }

  /**
   * Maps each folder key ("/" for the root, otherwise a relative path such as "a/b") to the
   * relative paths of its direct children; the constructor and storePath fill it and folderToXML
   * reads it.
   */
  private Map<String, List<String>> paths = new HashMap<>();

  private void storePath(String path) {

    // Walks the path one slash at a time. For "a/b/c.txt" the passes record "a/b" under "a" and
    // then "a/b/c.txt" under "a/b"; for "x.txt" the single pass records "x.txt" under "/".
    int slash = path.indexOf('/');
    String before = slash == -1 ? "/" : path.substring(0, slash);
    do {
      List<String> subpaths = paths.get(before);
      if (subpaths == null) {
        subpaths = new ArrayList<>();
      }
      paths.put(before, subpaths);
      slash = path.indexOf('/', slash + 1);
      before = slash == -1 ? path : path.substring(0, slash);
      // Only the first time a child is linked is its folder on disk scanned, so a folder shared by
      // many incoming files is listed once.
      if (!subpaths.contains(before)) {
        subpaths.add(before);
        File target = new File(destinationFolder, before);
        if (target.isDirectory()) {
          File[] children = target.listFiles(VISIBLE_FOLDERS);
          for (File f : children) {
            // Children of the root key get no prefix; otherwise the parent path and a slash are
            // prepended, so a subfolder "img" of "a/b" becomes "a/b/img".
            String thispath = ("/".equals(before) ? "" : before + '/') + f.getName();
            existingFiles.put(thispath, f);
            List<String> thissubpaths = paths.get(before);
            if (thissubpaths == null) {
              thissubpaths = new ArrayList<>();
            }
            // The contains check stops a folder from being listed twice when a later storePath
            // reaches it again.
            if (!thissubpaths.contains(thispath)) {
              thissubpaths.add(thispath);
            }
            paths.put(before, thissubpaths);
          }
        }
      }
    } while (slash != -1);
  }

  /**
   * @return <code>true</code> if there are no files to overwrite in the summary.
   */
  public boolean isEmpty() {
    return filesToCreate.isEmpty() && filesToOverwrite.isEmpty();
  }

  /**
   * @return the summary as an XML String.
   */
  public String toXML() {
    XMLStringWriter writer = new XMLStringWriter(XML.NamespaceAware.No);
    try {
      toXML(writer);
    } catch (IOException e) {
      writer.element("error", "Failed to create XML: " + e.getMessage());
    }
    return writer.toString();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // An empty summary writes nothing at all, not even the root element.
    if (!isEmpty()) {
      xml.openElement("overwrite-summary");
      xml.attribute("destination", this.destinationPath);

      // Entries whose media type is "folder" are excluded, so both totals count files only.
      int nbOverwrites = 0;
      for (IncomingFile f : this.filesToOverwrite.values()) {
        if (!"folder".equals(f.getMediatype())) {
          nbOverwrites++;
        }
      }
      xml.attribute("overwrites", nbOverwrites);

      int nbNew = 0;
      for (IncomingFile f : this.filesToCreate.values()) {
        if (!"folder".equals(f.getMediatype())) {
          nbNew++;
        }
      }
      xml.attribute("new", nbNew);

      // The root element is named after the destination folder on disk, with path "/", and its
      // children come from folderToXML("/").
      xml.openElement("file", true);
      xml.attribute("name", this.destinationFolder.getName());
      xml.attribute("path", "/");
      xml.attribute("type", "folder");
      folderToXML("/", xml);
      xml.closeElement();

      xml.closeElement();
    }
  }

  private void folderToXML(String path, XMLWriter xml) throws IOException {
    File target = new File(this.destinationFolder, path);
    File[] children = target.listFiles(VISIBLE_FILES);
    if (children != null && children.length > 0) {
      // "existing" counts every visible file now in that folder on disk, touched by the upload or
      // not; it is omitted when the folder is empty or cannot be listed.
      xml.attribute("existing", children.length);
    }
    List<String> subpaths =this.paths.get(path);
    if (subpaths != null) {
      int nbOverwrites = 0;
      int nbNew = 0;
      // A path in both maps is counted as new only, because of the else-if.
      for (String subpath : subpaths) {
        if (this.filesToCreate.containsKey(subpath) && !"folder".equals(this.filesToCreate.get(subpath).getMediatype())) {
          nbNew++;
        } else if (this.filesToOverwrite.containsKey(subpath) && !"folder".equals(this.filesToOverwrite.get(subpath).getMediatype())) {
          nbOverwrites++;
        }
      }
      xml.attribute("overwrites", nbOverwrites);
      xml.attribute("new", nbNew);
      // Sorting in place reorders the stored list, so both passes below run in alphabetical order.
      Collections.sort(subpaths);

      // show folders first
      int overwritesAdded = 0;
      int newAdded = 0;
      // This pass writes directories only: incoming ones through IncomingFileXMLPrinter, others
      // from existingFiles through FileXMLPrinter; a path in neither map is skipped. Existing
      // folders count against the "new" cap since overwrite is false for them.
      for (String subpath : subpaths) {
        boolean overwrite = this.filesToOverwrite.containsKey(subpath);
        // An entry is written only while its own kind has room in this folder and overall; after
        // 100 overwrites in one folder, further overwrites there are dropped while new entries may
        // still appear.
        if ((overwrite  && overwritesAdded < MAX_PER_FOLDER && this.totalOverwritesAdded < MAX_TOTAL) ||
            (!overwrite && newAdded < MAX_PER_FOLDER        && this.totalNewAdded < MAX_TOTAL)) {
          // first check if already in files to create or overwrite
          IncomingFile f = this.filesToCreate.get(subpath);
          if (f == null) {
            f =this.filesToOverwrite.get(subpath);
          }
          if (f != null) {
            if (f.getFile().isDirectory()) {
              // Passing the callback lets the printer write this folder's children by calling back
              // into folderToXML.
              IncomingFileXMLPrinter.toXML(f, xml, this.folderToXML);
              if (overwrite) {
                overwritesAdded++;
                this.totalOverwritesAdded++;
              } else {
                newAdded++;
                this.totalNewAdded++;
              }
            }

          // then directory
          } else {
            File folder = this.existingFiles.get(subpath);
            if (folder != null) {
              FileXMLPrinter.toXML(folder, xml, this.destinationFolder, 0, false, null);
              if (overwrite) {
                overwritesAdded++;
                this.totalOverwritesAdded++;
              } else {
                newAdded++;
                this.totalNewAdded++;
              }
            }
          }
        }
      }

      // now show files
      for (String subpath : subpaths) {
        // This pass writes incoming non-directory entries; the per-folder counters carry on from
        // the folder pass, so folders and files share one cap.
        boolean overwrite = this.filesToOverwrite.containsKey(subpath);
        if ((overwrite  && overwritesAdded < MAX_PER_FOLDER && this.totalOverwritesAdded < MAX_TOTAL) ||
            (!overwrite && newAdded < MAX_PER_FOLDER        && this.totalNewAdded < MAX_TOTAL)) {
          // first check if already in files to create or overwrite
          IncomingFile f = this.filesToCreate.get(subpath);
          if (f == null) {
            f = this.filesToOverwrite.get(subpath);
          }
          if (f != null && !f.getFile().isDirectory()) {
            IncomingFileXMLPrinter.toXML(f, xml, this.folderToXML);
            if (overwrite) {
              overwritesAdded++;
              this.totalOverwritesAdded++;
            } else {
              newAdded++;
              this.totalNewAdded++;
            }
          }
        }
      }
    }
  }

  // Callback used by the IncomingFileXMLPrinter to write the children of a folder.
  private final FolderToXML folderToXML = new FolderToXML();
  /**
   * Adapter that lets IncomingFileXMLPrinter recurse into folderToXML, using the child's location
   * as the paths key.
   */
  private final class FolderToXML implements IncomingFileXMLPrinter.ChildrenToXML {
    @Override
    public void childrenToXML(XMLWriter xml, File dir, String location) throws IOException {
      OverwriteSummary.this.folderToXML(location, xml);
    }
  }

}
