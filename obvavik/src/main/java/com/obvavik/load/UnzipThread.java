/*
 * Extracts a zip archive into a loading zone in the background and registers each extracted entry
 * with the zone as an IncomingFile. Entry names are read as UTF-8 first, falling back to CP437 or
 * ISO-8859-1 when they cannot be decoded. Each name is cleaned, filtered and confined to the
 * zone's base directory before anything is written. Files and folders made during the run are
 * tracked so cancellation removes them, and progress counters are exposed through
 * addThreadElements and writeThreadElements while extraction runs.
 */
package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.obvavik.xmlwriter.XMLWriter;

public final class UnzipThread extends ProcessThread {

  private final File _toUnzip;
  private final LoadingZone _zone;
  /**
   * volatile so progress readers on other threads see the latest counts.
   */
  private volatile int _alreadyUnzipped = 0;
  private volatile int _totalNb = 0;
  /**
   * Entries skipped or not created; the total is reported in the completion message.
   */
  private int _warnings = 0;
  private boolean _isRunning = false;
  private boolean _overwrite = true;
  private boolean _deleteOriginal = false;
  private boolean _unzipFailed = false;

  private UnzipThread(String username, Group group, File zip, LoadingZone lzone) {
    super(username, group);
    this._toUnzip = zip;
    this._zone = lzone;
  }

  public void setOverwrite(boolean overwrite) {
    this._overwrite = overwrite;
  }

  public void setDeleteOriginal(boolean deleteOriginal) {
    this._deleteOriginal = deleteOriginal;
  }

  @Override
  public void process() {
    try {
      setName("Unzipping "+this._toUnzip.getName());
      this._isRunning = true;
      unzip(StandardCharsets.UTF_8);
      // The original is deleted only when unzip completes without failing or being cancelled.
      if (this._deleteOriginal && !this._unzipFailed && !wasCancelled()) {
        this._toUnzip.delete();
      }
    } catch (IOException ex) {
      fail("Unzip Thread failed: "+ex.getMessage());
    } finally {
      this._isRunning = false;
      // The completion message is built in the finally block; 12 entries with 2 warnings gives
      // "Successfully unzipped 12 files/folders with 2 warnings, see logs for more info."
      String msg = "Successfully unzipped "+this._alreadyUnzipped+" files/folders";
      if (this._warnings > 0) {
        msg += " with "+this._warnings+" warnings, see logs for more info";
      }
      complete(msg+'.');
    }
  }

  private void unzip(Charset encoding) throws IOException {
    // Each retry with another charset opens its own ZipFile, and this call's finally closes this
    // one after the retry returns.
    ZipFile zip = new ZipFile(this._toUnzip,encoding);
    try {
      List<File> created = new ArrayList<>();

      Enumeration<? extends ZipEntry> entries = zip.entries();

      List<ZipEntry> allEntries = new ArrayList<>();
      // first try to fetch all files

      try {
        // Entries are collected up front so a name decoding error, reported as an exception with
        // message "MALFORMED", surfaces before any file is written.
        while (entries.hasMoreElements()) {
          allEntries.add(entries.nextElement());
        }
      } catch (Exception ex) {
        if ("MALFORMED".equals(ex.getMessage())) {
          // try with different encoding
          if (StandardCharsets.UTF_8.equals(encoding)) {
            try {
              unzip(Charset.forName("CP437"));
            } catch (UnsupportedCharsetException ex2) {
              unzip(StandardCharsets.ISO_8859_1);
            }
            return;
          }
        }
        // Any other enumeration error, or a malformed name under a fallback charset, fails the
        // thread.
        this._unzipFailed = true;
        fail("Invalid Zip file, ObvaVik cannot read the file because of a suspicious encoding");
        return;
      }

      this._totalNb = allEntries.size();
      // Resolving "." into a canonical path gives isWithin a real path to compare against.
      File baseDir = new File(this._zone.baseDirectory(), ".").getCanonicalFile();
      List<IncomingFile> metadataFiles = new ArrayList<>();
      for (ZipEntry entry : allEntries) {
        if (checkCancelled(created)) return;
        // Backslashes become slashes before cleaning, so an entry named "dir\a.txt" becomes a
        // nested path.
        String validName = RuleUtils.replaceNonFolderCharsKeepSlashes(entry.getName().replace('\\','/'));
        if (ignoreZipEntry(validName)) {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, validName+" was ignored");
          continue;
        }
        File newFile = new File(this._zone.baseDirectory(), validName);
        // Rejects entries whose canonical path lands outside the base directory, such as names
        // with "../" segments that survive the cleanup.
        if (!isWithin(baseDir, newFile)) {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, validName+" was ignored");
          continue;
        }
        // An existing target is written only when overwrite is on; otherwise the entry is skipped
        // with a warning.
        if (!newFile.exists() || this._overwrite) {
          boolean success = true;
          if (checkCancelled(created)) return;
          // create directories
          newFile.getParentFile().mkdirs();
          // create files
          if (!newFile.exists()) {
            if (entry.isDirectory()) {
              success = newFile.mkdir();
            } else {
              success = newFile.createNewFile();
            }
            if (!success) {
              this._warnings++;
              updateStatus(ProcessStage.Status.WARNING, "Failed to create new file " + validName);
              continue;
            }
            // Only entries this run created are tracked, so cancellation never deletes files that
            // were already there.
            created.add(newFile);
          }
          // populate files
          if (!entry.isDirectory()) {
            InputStream in = zip.getInputStream(entry);
            if (in == null) {
              this._unzipFailed = true;
              fail("Invalid Zip file, ObvaVik cannot read the file");
              return;
            } else {
              if (checkCancelled(created)) return;
              OutputStream os = new FileOutputStream(newFile);
              try {
                int buffersize = 8192;
                byte[] buffer = new byte[buffersize];
                int read = in.read(buffer);
                // The copy stops early on cancel; the following checkCancelled then deletes the
                // partial file if this run created it.
                while(read != -1 && !wasCancelled()) {
                  os.write(buffer,0,read);
                  read = in.read(buffer);
                }
              } finally {
                in.close();
                os.close();
              }
            }
          }
        } else {
          this._warnings++;
          updateStatus(ProcessStage.Status.WARNING, "Destination file "+validName+" already exists and overwrite is off");
          continue;
        }
        if (checkCancelled(created)) return;
        // The IncomingFile gets the raw entry name while the file on disk uses the cleaned name.
        IncomingFile ifile = new IncomingFile(newFile, entry.getName(), this._zone);
        this._zone.addIncomingFile(ifile);
        if (ifile.isMetadataPSML()) {
          metadataFiles.add(ifile);
        }
        this._alreadyUnzipped++;
      }
      // Clear the file attributes of the files for which a metadata file is imported
      for (IncomingFile metadata : metadataFiles) {
        // Runs after all entries exist, so the file matching a metadata PSML entry can be found
        // wherever it appeared in the archive.
        IncomingFile file = this._zone.getCorrespondingNonMetadataFile(metadata);
        if (file != null) {
          FileAttributes.clear(file.getFile());
        }
      }
    } finally {
      zip.close();
    }
  }

  /**
   * Appending the separator stops sibling prefixes from passing: with base "/zone/in",
   * "/zone/in/a.txt" passes but "/zone/inbox/a.txt" does not.
   */
  private static boolean isWithin(File canonicalBase, File file) throws IOException {
    String base = canonicalBase.getPath();
    String path = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  private boolean ignoreZipEntry(String name) {
    // Matches names starting with a dot, any segment starting with a dot, and names beginning with
    // an optional slash then "_external/", "_local/", "_External/" or "_Local/"; so
    // "docs/.DS_Store" and "_local/x" are ignored but "a/_local/x" is not.
    return name.matches("(^\\..*$)|(^.*?/\\..*$)|(^/?_(external|local|External|Local)/.*?$)");
  }

  public static UnzipThread newInstance(String username, Group group, File zip, LoadingZone lzone) {
    return new UnzipThread(username, group, zip, lzone);
  }

  private boolean checkCancelled(List<File> created) {
    if (wasCancelled()) {
      // Deleting in reverse removes entries before the folders created earlier to hold them, since
      // File.delete fails on a non-empty directory.
      for (int i = created.size() - 1; i >= 0; i--) {
        created.get(i).delete();
      }
    }
    return wasCancelled();
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // Progress is shown only while process is running, between setting and clearing _isRunning.
    if (this._isRunning) {
      xml.openElement("action");
      xml.attribute("current", String.valueOf(this._alreadyUnzipped));
      xml.attribute("total", String.valueOf(this._totalNb));
      xml.writeText("Unzip");
      xml.closeElement();
    }
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    if (this._isRunning) {
      out.startObject("action");
      out.field("current", this._alreadyUnzipped);
      out.field("total", this._totalNb);
      out.field("name", "Unzip", OutputPrinter.FieldOption.XML_TEXT);
      out.endObject();
    }
  }

}
