package com.obvavik.export;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.utils.MemberTempFiles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A thread which can export many documents into a zip file.
 *
 */
public final class ExportThread extends ProcessThread {

  /**
   * Indicates whether we only export metadata for all URIs (default is false).
   */
  private boolean metadataOnly = false;

  /**
   * Indicates whether we only export metadata for images (default is false).
   */
  private boolean imagesMetadataOnly = false;

  /**
   * Indicates whether we stop on error or ignore the error.
   */
  private boolean failOnError = true;

  /**
   * The webapp context prefix.
   */
  private final String context;

  /**
   * The name of the output file.
   */
  private String zipName = null;

  /**
   * Hold the URIs to export.
   */
  private List<ToExport> toExport = new ArrayList<>();

  /**
   * the process in charge of resolving images and links and such.
   */
  private URIExportProcessor processor;

  /**
   * Current logged in webapp user details.
   */
  private final UserDetails userDetails;

  /**
   * Current position processing the URIs.
   */
  private volatile int currentProcessing = -1;

  /**
   * Total number of URIs to process.
   */
  private volatile int totalProcessing = -1;

  /**
   * Current position adding the URIs to the ZIP.
   */
  private volatile int currentPackaging = -1;

  /**
   * Total number of URIs to add to the ZIP.
   */
  private volatile int totalPackaging = -1;

  // Constructor

  /**
   * Create a new export thread.
   *
   * @param username   The username
   * @param group      The group
   * @param ctxt       The webapp context prefix
   * @param details    The current logged in webapp user details
   */
  public ExportThread(String username, Group group, String ctxt, UserDetails details) {
    super(username, "Export within group "+(group == null? "unknown" : group.getName()), group);
    this.context     = ctxt;
    this.processor   = new URIExportProcessor(ctxt);
    this.userDetails = details;
  }

  // Setters
  // -------------------------------------------------------------------------

  /**
   * Set the References filter.
   *
   * @param forwarddepth The forward depth
   * @param reversedepth The reverse depth
   * @param types        The Xref types, ignored if null or empty
   */
  public void setXRefFilter(int forwarddepth, int reversedepth, String[] types) {
    this.processor.setXRefDepths(forwarddepth, reversedepth);
    // A null or empty types array leaves the processor's xref types unchanged.
    if (types != null && types.length > 0) {
      this.processor.addTypes(Arrays.asList(types));
    }
  }

  /**
   * Set the release filter.
   *
   * @param value The release to filter
   */
  public void setRelease(String value) {
    this.processor.setRelease(value);
  }

  /**
   * Set the details to load for the URIs to export.
   *
   * @param images    Whether to load images
   * @param alternate Whether to load alternates
   */
  public void setLoadDetails(boolean images, boolean alternate) {
    this.processor.setLoadDetails(images, alternate);
  }

  /**
   * Set the compare release filter.
   *
   * @param value The compare filter
   */
  public void setCompare(String value) {
    this.processor.setCompare(value);
  }

  /**
   * Set the ID of a publication to export.
   *
   * @param id The publication ID
   */
  public void setPublicationID(String id) {
    this.processor.setPublicationID(id);
  }

  /**
   * Whether the export should fail on error or ignore the error.
   *
   * @param fail If true, stop the export on first error.
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  /**
   * Set options to only extract metadata for some URIs.
   *
   * @param metadataonly       only extract metadata for all URIs.
   * @param imagesMetadataonly only extract metadata for images.
   */
  public void setMetadataOnly(boolean metadataonly, boolean imagesMetadataonly) {
    this.metadataOnly = metadataonly;
    this.imagesMetadataOnly = imagesMetadataonly;
  }

  /**
   * Add a single URI to export.
   *
   * @param scheme The scheme of the URI
   * @param host   The host
   * @param port   The port of the URI
   * @param path   The path of the URI
   */
  public void addURIToExport(String scheme, String host, int port, String path) {
    this.toExport.add(new ToExport(scheme, host, port, path));
  }

  /**
   * Add a single URI to export by ID.
   *
   * @param id The ID of the URI
   */
  public void addURIToExport(Long id) {
    this.toExport.add(new ToExport(id));
  }

  /**
   * @param xml The XML Writer to output into.
   *
   * @throws IOException if the operation fails
   */
  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    // The processing and packaging totals are above zero only while their phase runs. Both are
    // reset to -1 afterwards, so the elements appear only during progress.
    if (this.totalProcessing > 0) {
      xml.openElement("processing");
      xml.attribute("current", this.currentProcessing);
      xml.attribute("total", this.totalProcessing);
      xml.closeElement();
    }
    if (this.totalPackaging > 0) {
      xml.openElement("packaging");
      xml.attribute("current", this.currentPackaging);
      xml.attribute("total", this.totalPackaging);
      xml.closeElement();
    }
    if (this.zipName != null) {
      xml.element("zip", this.zipName);
    }
  }

  /**
   * @param out The output printer to write into.
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    // Mirrors addThreadElements for the generic printer output.
    if (this.totalProcessing > 0) {
      out.startObject("processing");
      out.field("current", this.currentProcessing);
      out.field("total", this.totalProcessing);
      out.endObject();
    }
    if (this.totalPackaging > 0) {
      out.startObject("packaging");
      out.field("current", this.currentPackaging);
      out.field("total", this.totalPackaging);
      out.endObject();
    }
    if (this.zipName != null) {
      out.field("zip", this.zipName, OutputPrinter.FieldOption.XML_ELEMENT);
    }
  }

  // Process
  // -------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void process() {
    // Runs with a new connection and transaction, and with no limit on the number of objects.
    export(null, null, -1);
  }

  /**
   * Identify all URIs to export, stopping once the max number of URIs is exceeded.
   *
   * @param database    The database.
   * @param transaction The transaction.
   * @param max         The max number of objects to export
   *
   * @return false if the export failed, otherwise whether more than
   *         <code>max</code> URIs were found.
   */
  public boolean processURIs(Database database, Transaction transaction, int max) {
    this.updateStatus(ProcessStage.Status.INITIALISED, "Computing objects to export");
    if (!export(database, transaction, max)) return false;
    // True means the URIs found exceed max. It relies on export having returned early once that
    // limit was passed.
    return this.processor.getURIs().size() > max;
  }

  /**
   * Perform the export within the specified transaction
   * <p>
   * Used when running within the context of another process
   *
   * @param database    The database connection to use
   * @param transaction The transaction to use
   * @return true if successful
   */
  public boolean run(Database database, Transaction transaction) {
    // Uses the caller's database and transaction without beginning or committing them, and with no
    // limit.
    return export(database, transaction, -1);
  }

  /**
   * Perform the export.
   *
   * @param db       The database connection to use. If both this and the transaction are null, a new connection is used
   * @param tr       The transaction to use. If both this and the database are null, a new transaction is used
   * @param maxnbofobjects The max number of documents/folders to include.
   *
   * @return true if successful
   */
  private boolean export(Database db, Transaction tr, int maxnbofobjects) {

    if (maxnbofobjects > 0) {
      this.updateStatus(ProcessStage.Status.INPROGRESS, "Found "+this.toExport.size()+" document"+(this.toExport.size() == 1? "" : "s")+"/folder"+(this.toExport.size() == 1? "" : "s")+" in src");
    }

    // Transaction
    Transaction tr1 = tr;
    Database db1 = db;
    boolean newTransaction = false;

    // A new connection and transaction are opened only when both are null. If only one of them is
    // given, it is used as is and newTransaction stays false, so nothing here begins, commits or
    // aborts it.
    if (db1 == null && tr1 == null) {
      try {
        db1 = Database.open();
        tr1 = new Transaction(db1);
        newTransaction = true;
      } catch (OpenDatabaseException e) {
        fail("Failed to open database");
        complete("Failed to open database");
        return false;
      }
    }
    // A non-positive limit means no limit, so the run starts out complete. With a positive limit,
    // complete is left false only when the limit is exceeded, so the finally block does not mark
    // the thread complete and it can be run again.
    boolean complete = maxnbofobjects <= 0;
    try {
      if (newTransaction) {
        tr1.begin();
      }

      // Resolve group and author
      Member author = DatabaseQuery.getMemberByUsername(db1, this.getUsername());
      if (author == null) {
        fail("Failed to load author "+getUsername());
        complete = true;
        return false;
      }
      Group group = db1.getPersistenceManager().detachCopy(DatabaseQuery.getGroupByName(db1, this.getGroup()));

      // Load permissions
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        fail("Failed to load permissions: "+e.getMessage());
        if (newTransaction) {
          tr1.abort();
        }
        complete = true;
        return false;
      }

      // Setup the processor
      this.processor.setPermissions(db1, group, perm, author.getId(), this.userDetails);

      // Run the URI processor - find all folders/URIs to export
      this.totalProcessing = this.toExport.size();
      this.currentProcessing = 0;

      for (ToExport uriToExport : this.toExport) {
        this.currentProcessing++;
        // Every 2000th URI (the 2000th, 4000th and so on) restarts the persistence manager. This
        // keeps one long run from accumulating managed objects.
        if ((this.currentProcessing % 2000) == 0) {
          this.updateStatus(ProcessStage.Status.INPROGRESS, "Restarting DB Persistence Manager!");
          db1.restartPersistenceManager();
        }

        URI uri = uriToExport.resolve(db1);
        // The resolve step reports a missing URI through error(). When failOnError is set, that
        // makes hasError() true and stops the export here. Otherwise the warning is kept and the
        // null URI is skipped below.
        if (wasCancelled() || hasError()) {
          fail(wasCancelled()? "Export was cancelled" : "Failed due to error");
          if (newTransaction) {
            tr1.abort();
          }
          complete = true;
          return false;
        }

        // Check if the URI still exists or not
        if (uri == null) continue;

        // Don't display message if this is a folder
        if (URIs.isExternal(uri)) {
          this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding URL "+uri.getDecodedPath());
        } else if (!URIRule.isFolder(uri)) {
          this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding document "+uri.getDecodedPath());
        }

        // Process the URI
        try {
          this.processor.process(uri, maxnbofobjects);

          List<String> image_errors = this.processor.getResolveImageErrors();
          // Image errors stop the export only when failOnError is set. Otherwise they are reported
          // as warnings after the loop.
          if (image_errors.size() > 0 && this.failOnError) {
            if (image_errors.size() == 1) {
              fail(image_errors.get(0));
            } else {
              for (String error : image_errors) {
                error(error, null);
              }
              fail("Failed due to error resolving images: found "+image_errors.size()+" invalid images");
            }
            if (newTransaction) {
              tr1.abort();
            }
            complete = true;
            return false;
          }

          // Returns as soon as the processor holds more URIs than the limit. processURIs reads
          // that size to report "too many" to its caller.
          if (maxnbofobjects > 0 &&
              this.processor.getURIs().size() > maxnbofobjects) {
            complete = false;
            return true;
          }

          // A single URI processed without error is enough to allow completion if the loop ends
          // normally.
          complete = true;
        } catch (DatabaseException e) {
          error("Database error when processing URI "+uri.getPath(), e);
        } catch (URIException e) {
          error("Failed to process URI "+uri.getPath(), e);
        } catch (ExportException e) {
          error("Unauthorised access to URI "+e.getURIID(), e);
        }

        if (wasCancelled() || hasError()) {
          fail(wasCancelled()? "Export was cancelled" : "Failed due to error");
          if (newTransaction) {
            tr1.abort();
          }
          complete = true;
          return false;
        }
      }
      // Resetting to -1 hides the processing element from the status output once this phase is
      // over.
      this.totalProcessing = -1;
      this.currentProcessing = -1;

      // Check images
      List<String> image_errors = this.processor.getResolveImageErrors();
      if (image_errors.size() > 0) {
        for (String error : image_errors) {
          error(error, null);
        }
      }

      // Create ZIP file
      File root = MemberTempFiles.getTempFolder(author, group);
      // The name is based on milliseconds. If that file already exists, createNewFile returns
      // false and the export fails instead of overwriting the file.
      String exportID = "export-"+System.currentTimeMillis();
      File zip = new File(root, exportID + ".zip");
      try {
        if (!zip.createNewFile()) {
          fail("Failed to create destination ZIP file");
          if (newTransaction) {
            tr1.abort();
          }
          complete = true;
          return false;
        }
      } catch (IOException e) {
        fail("Failed to create destination ZIP file: "+e.getMessage());
        if (newTransaction) {
          tr1.abort();
        }
        complete = true;
        return false;
      }
      int size = zipContents(zip, group, db1);
      // A negative size means zipContents failed. Its own fail message is kept, and the generic
      // one is used only when none was set.
      if (size >= 0) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Added "+size+" document"+(size == 1? "" : "s")+"/URL"+(size == 1? "" : "s")+" to ZIP");
        this.zipName = zip.getName();
        if (newTransaction) {
          tr1.commit();
        }
        complete = true;
        return true;
      } else if (this.getFailMessage() == null) {
        fail("Failed to create export ZIP file");
      }
      // The partial ZIP is removed so that a failed export leaves no file behind.
      zip.delete();

      if (newTransaction) {
        tr1.abort();
      }
      complete = true;
      return false;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      if (newTransaction) {
        tr1.abort();
      }
      complete = true;
      return false;
    } catch (QueryFailedException e) {
      fail("Failed to run database query: "+e.getMessage());
      if (newTransaction) {
        tr1.abort();
      }
      complete = true;
      return false;
    } catch (CommitTransactionException e) {
      fail("Failed to commit transaction");
      if (newTransaction) {
        tr1.abort();
      }
      complete = true;
      return false;
    } catch (Exception ex) {
      LoggerFactory.getLogger(ExportThread.class).error("Export failed due to exception", ex);
      fail("Failed due to exception " + ex.getClass().getName() + ": " + ex.getMessage());
      if (newTransaction) {
        tr1.abort();
      }
      complete = true;
      return false;
    } finally {
      // Only a connection opened here is closed here. A caller-supplied database and transaction
      // stay open for the caller.
      if (newTransaction) {
        db1.close();
        db1 = null; // Release Database Connection
      }
      // Every path except the early stop past the limit sets complete to true, so this completion
      // message is sent after failures too. Failures have already called fail() by this point.
      if (complete) {
        this.complete("Export successful!");
      }
    }
  }

  /**
   * Create the content of the zip file for the group.
   *
   * @param zipFile    The ZIP
   * @param group      The group
   * @param db         The database
   *
   * @return the number of objects added, or -1 on failure
   */
  private int zipContents(File zipFile, Group group, Database db) {
    // Zip up
    this.updateStatus(ProcessStage.Status.INPROGRESS, "Creating ZIP output file" + zipFile.getName());

    ZipOutputStream zip;
    try {
      zip = new ZipOutputStream(FileUtils.openOutputStream(zipFile));
    } catch (IOException ex) {
      String msg = "Failed to create new ZIP file "+zipFile.getName()+": "+ex.getMessage();
      this.updateStatus(ProcessStage.Status.ERROR, msg);
      this.fail(msg);
      return -1;
    }

    String withinGroupPrefix;
    InputStream in;
    int count = 0;
    boolean packaged = false;
    Manifest manifest = new Manifest();

    try {
      // Were we able to create a manifest file?
      if (manifest.writer == null) {
        this.updateStatus(ProcessStage.Status.ERROR, "Failed to create manifest file");
        this.fail("Failed to create manifest file");
        return -1;
      }

      // Path prefix of the URIs within the group: SITEPREFIX/$groupname/
      String siteprefix = TemplateConstants.get("sitePrefix");
      // Hyphens in the group name become folder separators. For example, site prefix "/ps" and
      // group "acme-books" give "/ps/acme/books/".
      withinGroupPrefix = siteprefix + '/' + group.getName().replace('-', '/') + '/';

      this.totalPackaging = this.processor.getURIs().size();
      this.currentPackaging = 0;

      for (URIToProcess utp : this.processor.getURIs()) {
       this.currentPackaging++;
       // The persistence manager is restarted every 2000 entries, as in the processing loop.
       if ((this.currentPackaging % 2000) == 0) {
        this.updateStatus(ProcessStage.Status.INPROGRESS, "Restarting DB Persistence Manager!");
        db.restartPersistenceManager();
       }
       URI uri = null;
        try {
          uri = DatabaseQuery.getURIById(db, utp.getURIID());
        } catch (QueryFailedException ex) {
          error("Failed to load URI with ID "+utp.getURIID()+": {}", ex);
          if (this.failOnError) {
            return -1;
          }
        }

        // This covers both a query failure and a URI that no longer exists. Without failOnError
        // the entry is skipped.
        if (uri == null) {
          error("Failed to load URI with ID "+utp.getURIID(), null);
          if (this.failOnError) {
            return -1;
          }
          continue;
        }

        boolean url = URIs.isExternal(uri);

        // Add the file to the zip itself
        String uriPath = uri.getDecodedPath();
        String targetPath;
        // Zip paths by kind. External URLs go under _urls/scheme/host/port/id.psml. Paths under
        // the context lose the context prefix, so "/ps/docs/a.xml" with context "/ps" becomes
        // "docs/a.xml". Paths in the export group go under _local/. Any other path goes under
        // _external.
        if (url) {
          targetPath = "_urls/" + uri.getScheme() + '/' + uri.getHost().getName() + '/' + uri.getPort() + '/' + uri.getId() + ".psml";
        } else if (uriPath.startsWith(this.context+'/')) {
          targetPath = uriPath.substring(this.context.length() + 1);
        } else if (uriPath.startsWith(withinGroupPrefix)) {
          targetPath = "_local/" + uriPath.substring(withinGroupPrefix.length());
        } else if (uriPath.startsWith(siteprefix+'/')) {
          // The substring keeps the leading slash, so "/ps/other/x.xml" becomes
          // "_external/other/x.xml".
          targetPath = "_external" + uriPath.substring(siteprefix.length());
        } else {
          targetPath = "_external" + uriPath;
        }

        try {
          this.processor.ensureURIIsLoaded(utp, uri);
        } catch (DatabaseException ex) {
          error("Failed to load metadata for URI "+uri.getId(), ex);
          if (this.failOnError) {
            return -1;
          }
        }

        // URL, only export its metadata
        if (url) {
          try {
            addMetadata(utp, uri, group.getName(), this.context, withinGroupPrefix, "META-INF/"+targetPath, zip, db);
            this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding URL "+URIs.getURIString(uri));
            count++;
          } catch (IOException ex) {
            error("Failed to add metadata for URL "+uri.getId(), ex);
            if (this.failOnError) {
              return -1;
            }
          } catch (URIException ex) {
            error("Failed to add metadata for URL "+uri.getId(), ex);
            if (this.failOnError) {
              return -1;
            }
          }
          continue;
        }

        // Get the group business object for that URI within the export group
        Group uriGroup = null;
        try {
          uriGroup = ExportUtils.getGroupForURI(uri, group, userDetails, db);
        } catch (DatabaseException ex) {
          error("Failed  to load group for URI "+uri.getPath()+": "+ex.getMessage(), ex);
          // A database error while loading the group returns -1 when failOnError is set, and
          // otherwise skips this URI.
          if (this.failOnError) {
            return -1;
          }
          continue;
        }

        // A null group means the user cannot access this URI through the export group. The URI is
        // skipped with a warning.
        if (uriGroup == null) {
          this.updateStatus(ProcessStage.Status.WARNING, "Ignoring URI "+uri.getPath()+": forbidden access");
          continue;
        }

        in = null;
        try {
          boolean isFolder = "folder".equals(uri.getType());
          boolean isImage = uri.getType() != null && uri.getType().startsWith("image/");
          // Folders, images or metadata only exports only get a metadata file
          boolean addMetadata = isFolder || this.metadataOnly || isImage && this.imagesMetadataOnly;
          // This is the exact negation of addMetadata: content is written only when no
          // metadata-only rule applies.
          if (!isFolder && !this.metadataOnly && (!isImage || !this.imagesMetadataOnly)) {
            // Standard URI export
            boolean isPSML = ExportUtils.isStandardXML(uri) || URIRule.isPSML(uri);
            DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), uriGroup.getName());

            // Set a filter if needed
            if (utp.hasRelease()) {
              resolver.setReleaseId(utp.getReleaseID());
            }
            if (utp.hasCompare()) {
              resolver.setCompareId(utp.getCompareID(), false);
            }

            // Get document
            in = resolver.getContent(db);
            if (isPSML) {
              ByteArrayOutputStream bos = new ByteArrayOutputStream();
              // Removes the last path segment, so "/a/b/c.xml" gives the folder "/a/b".
              String dadFolder = uri.getPath().replaceFirst("/[^/]*$", "");
              relativisePaths(in, bos, dadFolder, withinGroupPrefix, ExportUtils.isStandardXML(uri), db);
              byte[] data = bos.toByteArray();
              // An empty result, for example when relativisePaths stopped on an image error,
              // produces no entry for this document.
              if (data != null && data.length > 0) {
                // Only a trailing ".xml" is renamed. "doc.xml" is stored as "doc.psml", and other
                // extensions are kept.
                ZipEntry entry = new ZipEntry(targetPath.replaceAll("\\.xml$", ".psml"));
                entry.setMethod(ZipEntry.DEFLATED);
                zip.putNextEntry(entry);
                zip.write(data);
              }
            } else {
              // Non-PSML content is copied byte for byte, without path rewriting.
              ZipEntry entry = new ZipEntry(targetPath);
              entry.setMethod(ZipEntry.DEFLATED);
              zip.putNextEntry(entry);
              IOUtils.copy(in, zip);
              // keep the properties of non-PSML files too
              addMetadata = true;
            }
            // Documents found through xrefs or similar links are added without a status message
            // each.
            if (!utp.isFromExport()) {
              this.updateStatus(ProcessStage.Status.INPROGRESS, "Adding document "+uriPath);
            }

            count++;
          }

          // Now add the metadata of the file itself
          if (addMetadata) {
            String dadFolder = uri.getPath().replaceFirst("/[^/]*$", "");
            // The metadata entry mirrors the content path with ".psml" appended. For example,
            // "docs/a.xml" gives "META-INF/docs/a.xml.psml".
            addMetadata(utp, uri, uriGroup.getName(), dadFolder, withinGroupPrefix, "META-INF/"+targetPath+".psml", zip, db);
          }

          // Folders are left out of the manifest. Documents exported as metadata only are still
          // listed.
          if (!isFolder) {
            manifest.addURI(uri);
          }

        } catch (URIException e) {
          error("Failed to load content for URI "+uri.getDecodedPath(), e);
          if (this.failOnError) {
            return -1;
          }
        } catch (IOException e) {
          error("Failed to write URI "+uri.getDecodedPath()+" to zip", e);
          if (this.failOnError) {
            return -1;
          }
        } finally {
          if (in != null) {
            IOUtils.closeQuietly(in);
          }
        }
      }
      this.totalPackaging = -1;
      this.currentPackaging = -1;
      packaged = true;

    } finally {
      // The manifest is finished and written even when the loop exits early with -1. A failure
      // here returns -1 and overrides any count.
      try {
        // write the manifest to the zip
        manifest.close();
        manifest.writeToZip(zip);
      } catch (IOException ex) {
        error("Failed to save content for manifest file", ex);
        IOUtils.closeQuietly(zip);
        return -1;
      }
      if (!packaged) {
        IOUtils.closeQuietly(zip);
      }
    }

    // Close and return
    try {
      zip.close();
    } catch (IOException e) {
      error("Failed to close ZIP stream", e);
      return -1;
    }
    return count;
  }

  /**
   * Write the metadata for the URI into the zip file.
   *
   * @param utp         The URI to process
   * @param uri         The URI
   * @param groupName   The group
   * @param uriFolder   The folder containing the file
   * @param groupContext The context path for the group
   * @param zipPath     The path in the ZIP file
   * @param zip         The Zip stream
   * @param db          The database
   */
  private void addMetadata(URIToProcess utp, URI uri, String groupName, String uriFolder, String groupContext,String zipPath, ZipOutputStream zip, Database db) throws IOException, URIException {
    // Metadata is always read in PSML format, with the same release and compare filters as the
    // content.
    DocumentContentResolver psmlResolver = new DocumentContentResolver(uri.getId(), groupName);
    psmlResolver.setPSMLFormat(true);
    if (utp.hasRelease()) {
      psmlResolver.setReleaseId(utp.getReleaseID());
    }
    if (utp.hasCompare()) {
      psmlResolver.setCompareId(utp.getCompareID(), false);
    }

    // Output metadata XML document
    ZipEntry entry = new ZipEntry(zipPath);
    entry.setMethod(ZipEntry.DEFLATED);
    zip.putNextEntry(entry);
    // The metadata stream is written directly into the open ZIP entry. No transform is applied
    // here.
    this.relativisePaths(psmlResolver.getContent(db), zip, uriFolder, groupContext, false, db);
  }

  /**
   * Replaces all absolute paths with relative paths.
   *
   * @param in        The input stream
   * @param out       The output stream
   * @param uriFolder The full URI path to the folder of the current URI
   * @param groupCtxt The full URI path to the group of the current URI
   * @param transform Whether to transform from XML to PSML
   * @param db        The database to use for resolving paths
   *
   * @return Whether transform was successfully done
   *
   * @throws IOException     Should a problem be encountered while reading
   *                         from the input stream or writing to the output stream
   */
  public boolean relativisePaths(InputStream in, OutputStream out, String uriFolder, String groupCtxt, boolean transform, Database db) throws IOException {

    StringWriter tempOut = new StringWriter();
    // When transforming, the rewritten XML is buffered in memory first. It is converted to PSML
    // only after a successful parse, so out receives either the full PSML or nothing.
    PathsRelativiser handler = new PathsRelativiser(transform ? tempOut : new OutputStreamWriter(out, StandardCharsets.UTF_8), uriFolder, this.context, groupCtxt, db);
    handler.setFailOnFirstError(this.failOnError);
    try {
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(handler);
      reader.parse(new InputSource(in));
      List<String> failedImages = handler.getFailedImagePaths();
      if (!failedImages.isEmpty()) {
        for (String p : failedImages) {
          this.error("Failed to resolve image with path "+p, null);
        }
        // With failOnError set, image failures return false. In the transform case, out has
        // received nothing by then.
        if (failOnError) {
          return false;
        }
      }

      if (!transform) return true;

      // Transform to PSML
      return ExportUtils.transformStandardXMLToPSML(new ByteArrayInputStream(tempOut.toString().getBytes(StandardCharsets.UTF_8)), out);

    } catch (SAXException ex) {
      List<String> failedImages = handler.getFailedImagePaths();
      if (failedImages.isEmpty()) {
        this.error("Failed to parse ObvaVik XML", ex);
      } else {
        for (String p : failedImages) {
          this.error("Failed to resolve image with path "+p, null);
        }
      }
      // Parse errors are reported as image failures when the handler recorded any, since those can
      // be what interrupts the parse. Without failOnError the export carries on and returns true.
      if (failOnError) {
        return false;
      }
      return true;
    }
  }

  /**
   * Log error or warning depending on setting and fail if error..
   *
   * @param message Error message
   * @param ex      Exception
   */
  private void error(String message, Exception ex) {
    // The message gets the exception text appended when there is one. For example, "Failed to load
    // URI with ID 5: timeout".
    String msg = message+(ex == null ? "" : ": "+ex.getMessage());
    // failOnError decides whether a problem fails the whole thread or only becomes a warning. The
    // hasError() checks elsewhere depend on this.
    if (this.failOnError) {
      this.updateStatus(ProcessStage.Status.ERROR, msg);
      this.fail(msg);
    } else {
      this.updateStatus(ProcessStage.Status.WARNING, msg);
    }
  }

  /**
   * Collects exported URIs in a temporary XML file, which is copied to META-INF/manifest.xml at
   * the end. If the temporary file cannot be created, every method does nothing.
   */
  private class Manifest implements Closeable {
    private final File file;
    private final FileOutputStream stream;
    private final UniversalPrinter writer;

    public Manifest() {
      File f;
      FileOutputStream fos;
      try {
        f = File.createTempFile("export-manifest", ".xml");
        fos = new FileOutputStream(f);
      } catch (IOException ex) {
        f = null;
        fos = null;
      }
      if (f != null) {
        this.file = f;
        this.stream = fos;
        this.writer = new UniversalPrinter(new XMLOutputPrinter(new OutputStreamWriter(stream, StandardCharsets.UTF_8)));
        // The "uris" object opened here is closed by close(), which has to run before writeToZip.
        this.writer.startObject("uris");
      } else {
        this.file = null;
        this.stream = null;
        this.writer = null;
      }
    }

    public void addURI(URI uri) {
      if (this.writer != null) {
        this.writer.writeURI(uri, true, null);
      }
    }

    public void writeToZip(ZipOutputStream zip) throws IOException {
      if (this.file != null) {
        ZipEntry entry = new ZipEntry("META-INF/manifest.xml");
        entry.setMethod(ZipEntry.DEFLATED);
        zip.putNextEntry(entry);
        FileInputStream fis = new FileInputStream(this.file);
        try {
          IOUtils.copy(fis, zip);
        } finally {
          fis.close();
          // The temporary file is deleted after copying, even if the copy fails.
          this.file.delete();
        }
      }
    }

    @Override
    public void close() throws IOException {
      if (this.writer != null) {
        this.writer.endObject();
        this.writer.close();
        this.stream.close();
      }
    }

  }

  /**
   * Class ToExport.
   */
  private class ToExport {

    /**
     * URI ID
     */
    private final long uriID;

    /**
     * URI Path
     */
    private final String uriPath;

    /**
     * URI Port
     */
    private final int uriPort;

    /**
     * URI Scheme
     */
    private final String uriScheme;

    /**
     * URI Host
     */
    private final String uriHost;

    /**
     * Built from an ID only. The other fields get values that resolve() ignores on this path.
     */
    ToExport(Long id) {
      this.uriID = id;
      this.uriPath = null;
      this.uriHost = null;
      this.uriPort = -1;
      this.uriScheme = null;
    }

    ToExport(String scheme, String host, int port, String path) {
      // An ID of -1 makes resolve() look the URI up by scheme, host, port and path.
      this.uriID = -1;
      this.uriHost = host;
      this.uriPort = port;
      this.uriScheme = scheme;
      this.uriPath = path;
    }

    public URI resolve(Database db) {
      URI uri = null;
      // Only positive IDs use the ID lookup. Any other value falls back to the
      // scheme/host/port/path lookup.
      if (this.uriID > 0) {
        try {
          uri = DatabaseQuery.getURIById(db, this.uriID);
          // A missing URI is reported through error(), and null is returned. The caller then
          // either stops or skips, depending on failOnError.
          if (uri == null) {
            error("Failed to load URI with ID "+this.uriID, null);
          }
        } catch (QueryFailedException e) {
          error("Failed to load URI with ID "+this.uriID, e);
        }
      } else {
        try {
          uri = DatabaseQuery.getURIBySchemeHostPortPath(db, this.uriScheme, this.uriHost, this.uriPort, this.uriPath);
          if (uri == null) {
            error("Failed to load URI with scheme "+this.uriScheme+", host "+this.uriHost+", port "+this.uriPort+" and path "+this.uriPath, null);
          }
        } catch (QueryFailedException e) {
          error("Failed to load URI with scheme "+this.uriScheme+", host "+this.uriHost+", port "+this.uriPort+" and path "+this.uriPath, e);
        }
      }
      return uri;
    }

  }

}
