/*
 * Converts a group's documents from the PS Standard XML format to PSML and, when projectGroups is
 * set, first converts the other groups under the same owner directory. The conversion runs as a
 * background process thread. process opens the database and one shared transaction, then calls
 * convertGroup for each group. convertGroup handles one URI at a time: it backs up and validates
 * the source and transforms it with a cached XSLT stylesheet. It checks that CompareTextHandler
 * finds the same text in both forms, then rewrites the file, path, behaviour, type and edits, and
 * commits each document separately. StandardFormatHandler supplies the per-section formats that
 * edit conversion needs. In validate-only mode the same checks run and backups are written, but
 * source files, URIs and edits are not changed.
 */
package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Rules;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Predicates;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Flags;
import com.obvavik.psml.Structure;
import com.obvavik.validation.Validators;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.io.IOUtils;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.ValidatorFactory;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Converts the PS Standard documents of a group (and optionally of the other groups of its project) to PSML:
 * - Update URI type and behaviour
 * - Link to a structure
 * - Update edits
 */
public final class ConvertToPSMLThread extends ProcessThread {
  private static final Logger LOGGER = LoggerFactory.getLogger(ConvertToPSMLThread.class);

  /**
   * Formats passed to the URI queries in convertGroup; only URIs matching them are candidates for
   * conversion.
   */
  protected static final String[] URI_FORMATS = {"standard"};

  /**
   * Finds the first document-type property in the raw source text; for example `<property
   * name="document-type">policy</property>` captures "policy". Only letters, digits and
   * underscores are accepted, so a value with a hyphen or space does not match.
   */
  private static final Pattern DOCUMENT_TYPE_PROPERTY = Pattern.compile("<property\\s+name=\"document-type\"\\s*>([a-zA-Z0-9_]+)<\\/property>");

  /**
   * Only reported in the progress output; it is set by setTotalDocuments and does not bound any
   * loop.
   */
  private long total = 0;
  /**
   * Incremented once per URI examined across all groups, including skipped ones; volatile so a
   * read from another thread sees the latest value, and only the processing thread writes it.
   */
  private volatile int current = 0;

  /**
   * When true, problems that conversion would silently fix (invalid doc IDs, non-XML paths,
   * standard validation warnings) are counted as errors so the user sees them before converting.
   */
  private boolean validateOnly = false;

  private boolean projectGroups = false;

  /**
   * Compiled stylesheet shared by every instance, created lazily by createTemplates and reused
   * because compiling it is the costly step.
   */
  private static Templates thePSXMLToPSMLTemplates = null;

  /**
   * Per-instance cache of compiled Schematron validators keyed by resource path, filled by
   * loadSchematronValidator; failed loads are not stored, so they are retried on the next
   * document.
   */
  private final Map<String, Validator> validators = new HashMap<String, Validator>();

  private static final ValidatorFactory SCHEMATRON_FACTORY = new ValidatorFactory();

  /**
   * Cache of rendered documents, from which clearDocumentCache evicts entries for each converted
   * URI so stale standard content is not served.
   */
  private Cache xmlCache;

  /**
   * Private so instances come from newInstance; the cache is looked up once from the CacheManager
   * singleton and reused for every document.
   */
  private ConvertToPSMLThread(String username, Group group) {
    super(username, "Converting to PSML for group " + group.getName(), group);
    CacheManager manager = CacheManager.getInstance();
    xmlCache = manager.getCache("xml-documents");
  }

  /**
   * Must be set before the thread runs, since process and convertGroup read it throughout.
   */
  public void setValidateOnly(boolean validate_only) {
    validateOnly = validate_only;
  }

  public void setProjectGroups(boolean project_groups) {
    projectGroups = project_groups;
  }

  /**
   * Only affects the reported progress total; the documents actually processed come from the
   * database queries.
   */
  public void setTotalDocuments(long total_docs) {
    total = total_docs;
  }

  /**
   * Runs the whole conversion and always ends by calling complete, either with the summary message
   * or after a failure to open the database.
   */
  @Override
  public void process() {
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      complete("");
      return;
    }

    // One transaction serves every group; convertGroup begins it and commits or aborts it per
    // document and per group.
    Transaction tr = new Transaction(db);
    ConversionResult result = new ConversionResult(0, false, false);
    Long group_id = getGroupID();
    boolean withErrors = false;
    int total_docs = 0;
    int total_groups = 0;

    try {
      Group main_group = DatabaseQuery.getGroupById(db, group_id);
      if (main_group == null) {
        // Returning inside the try still runs the finally block, which closes the database and
        // completes the thread.
        fail("There is no group or project with id " + group_id);
        tr.abort();
        return;
      }

      // Sibling groups are listed by an owner directory named after the main group. Only those
      // whose supportStandardFormat property is exactly "true" are converted, and the main group
      // is skipped here because it is always converted last below.
      if (projectGroups) {
        Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, main_group.getName());
        for (Group group : groups) {
          Properties props = GroupProperties.get(db, group);
          if ("true".equals(props.get("supportStandardFormat")) &&
              !group.getName().equals(main_group.getName())) {

            result = convertGroup(db, tr, group);
            // On cancellation the loop stops at once. The finally block still reports the totals
            // gathered so far, which do not include the cancelled group's documents.
            if (result.getAborted()) return;

            if (result.getErrors()) withErrors = true;
            total_docs += result.getTotalDocuments();
            ++total_groups;
          }
        }
      }

      result = convertGroup(db, tr, main_group);
      if (result.getAborted()) return;

      if (result.getErrors()) withErrors = true;
      total_docs += result.getTotalDocuments();
      ++total_groups;

    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();

    } catch (DatabaseException e) {
      fail("Failed to communicate with database: " + e.getMessage());
      tr.abort();

    } catch (Exception e) {
      fail("Failed unexpectedly: " + e.getMessage());
      tr.abort();

    } finally {
      db.close();
      db = null;

      if (withErrors) {
        // For example, with projectGroups set, 5 converted documents and 2 groups, the summary
        // reads "5 document(s) converted to PSML. 2 group(s) processed." plus the error note when
        // withErrors is set.
        fail((validateOnly?"There were some validation errors/warnings":total_docs+" document(s) converted to PSML and there were some errors")
            +", see logs for more details. " + (projectGroups?total_groups+" group(s) processed.":""));
        complete(null);

      } else {
        complete((validateOnly?"There were no validation errors, you can proceed with conversion. ":+total_docs+" document(s) converted to PSML. ")
            +(projectGroups?total_groups+" group(s) processed.":""));
      }
    }
  }

  /**
   * Converts or validates every standard-format URI of one group and returns how many were
   * committed, whether any error occurred and whether the thread was cancelled. Each document is
   * either fully committed or rolled back and skipped, so one bad document does not block the
   * rest.
   */
  private ConversionResult convertGroup(Database db, Transaction tr, Group group) throws StartTransactionException, QueryFailedException, GetCollectionException, CommitTransactionException, DatabaseException {
    boolean withErrors = false;
    Collection<Long> toindex = new ArrayList<Long>();

    tr.begin();

    GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
    // A group without a default GroupURI counts as an error in the summary but does not stop the
    // other groups.
    if (guri == null) {
      // A group without any uri
      updateStatus(ProcessStage.Status.WARNING, "Default GroupURI could not be found for group: " + group.getName());
      return new ConversionResult(0, true, false);
    }

    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents for group: "+group.getName());

    // Current and archived URIs are gathered separately, and the set merges them so a URI returned
    // by both queries is processed once.
    Collection<Long> curis = DatabaseQuery.getURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, null, URI_FORMATS);
    Collection<Long> auris = DatabaseQuery.getURIsByGroupURIArchivedFormatsCol(db, guri, URI_FORMATS);

    Set<Long> uris = new HashSet<Long>();
    uris.addAll(curis);
    uris.addAll(auris);

    updateStatus(ProcessStage.Status.INPROGRESS, "Found "+uris.size()+" documents to convert");

    for (Long uid : uris) {
      current++;

      URI uri = DatabaseQuery.getURIById(db, uid);

      updateStatus(ProcessStage.Status.INPROGRESS, (validateOnly?"Validating conversion to PSML of document ":"Converting to PSML document ")
                                                    +uri.getDecodedPath()+" (URIID "+uri.getId()+")");

      LOGGER.debug("Converting document {} (URIID {})", uri.getDecodedPath(), uri.getId());

      String spath = uri.getPath();
      // Files that do not end in .xml cannot be transformed. Conversion clears their behaviour and
      // commits at once, and they are never added to toindex, which keeps standard support on for
      // the group below.
      if (spath == null || !spath.endsWith(".xml")) {
        updateStatus(ProcessStage.Status.WARNING,
                      "Conversion will set file to non PSML: " +spath+" (URIID "+uri.getId()+")");

        if (!validateOnly) {
          uri.setBehavior(null);
          tr.commitAndStart(); // Save behaviour change
        } else {
          withErrors = true;
        }

        continue;
      }

      // Replaces the final extension, for example "/docs/guide.xml" becomes "/docs/guide.psml";
      // the path is known to end in ".xml", so the dot is always found.
      int i = spath.lastIndexOf('.');
      String tpath = spath.substring(0, i)+".psml";

      // Just in case (ignoring format as we are converting)
      URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), tpath);
      // An existing URI at the target path would collide with the converted one, so this document
      // is left unconverted in both modes.
      if (turi != null) {
        updateStatus(ProcessStage.Status.ERROR,
            "URI already exists for: "+tpath+" (URIID "+uri.getId()+")");
        withErrors = true;
        continue;
      }

      // Verify that Doc ID is valid, invalid ones are reset
      if (!URIRule.isValidDocumentID(uri.getDocID())) {
        updateStatus(ProcessStage.Status.WARNING, "Invalid Doc ID \""+uri.getDocID()+"\" " +
                     "will be removed during conversion (URIID "+uri.getId()+")");
        if (!validateOnly) {
          uri.setDocID(null);
        } else {
          withErrors = true;
        }
      }

      // Make a backup of the PS Standard document and keep its content for validation
      String standard = null;
      try {
        // The backup content is also used below for validation, the in-memory comparison and the
        // document-type search.
        standard = backupExisting(db, group, uri);
      } catch (Exception ex) {
        updateStatus(ProcessStage.Status.ERROR,
            "Unable to backup PS standard document: "+ex.getMessage()+" (URIID "+uri.getId()+")");
        withErrors = true;
        continue;
      }

      // First validate the standard (only logging warnings)
      if (!validateWithSchemaAndSchematron(standard, false)) {
        updateStatus(ProcessStage.Status.WARNING, "See document: " +
                      getLogBackupPath(group, uri, false)+" (URIID "+uri.getId()+")");
        if (validateOnly) withErrors = true;
      }

      // PSML has the same content (except Edits) as the PS Standard format so it is easy to compare
      if (!convertToPSMLAndCompare(standard, group, uri)) {
        withErrors = true;
        continue;
      }

      // The on-disk source file is what convertFile transforms and parseStandardFormat reads,
      // while the fetched backup string was used for the checks above.
      File sfile = new File(URIRule.getRealPath(Settings.getContextPath(), spath));

      // Get section formats as required to convert the edits
      Map<String, String> section_formats = parseStandardFormat(sfile);
      if (section_formats == null) {
        updateStatus(ProcessStage.Status.ERROR,
            "See invalid document: " +
                      getLogBackupPath(group, uri, false)+" (URIID "+uri.getId()+")");
        withErrors = true;
        continue;
      }

      // Check for metadata that may help us set behaviour
      String documenttype = null;
      String behavior = uri.getBehavior();
      Matcher m = DOCUMENT_TYPE_PROPERTY.matcher(standard);
      if (m.find()) {
        if (behavior == null || behavior.indexOf("-" + m.group(1)+"-") == -1)
          documenttype = m.group(1);
      }

      if (!validateOnly) {
        File tfile = new File(URIRule.getRealPath(Settings.getContextPath(), tpath));

        // convertFile writes the PSML file and returns its content, or null after reporting why;
        // the source file is left in place on failure.
        String psml = convertFile(sfile, tfile, uri);
        if (psml == null) {
          withErrors = true;
          continue;
        }

        // screator collects structure information into xmlStructure: fragment ids are added while
        // edits are converted, and then the PSML is parsed through it in
        // addFragmentsToStructureXLink.
        XMLStringWriter xmlStructure = new XMLStringWriter(XML.NamespaceAware.No);
        Structure.StructureHandler screator = new Structure.StructureHandler(xmlStructure);
        screator.addStandardFragment(null);

        Date first_edit = null;
        try {
          // The URI entity is changed in memory; if a later step fails, the transaction abort
          // below rolls these changes back.
          uri.setPath(tpath);

          // Behaviour mapping examples: "standard-master-" becomes "psml-references-" even when a
          // document type was found; "standard-faq-" with a detected type "policy" becomes
          // "psml-policy-"; "standard-faq-" with no type becomes "psml-faq-"; a null behaviour or
          // one without a dash becomes "psml--".
          if (behavior != null) {
            int j = uri.getBehavior().indexOf('-');
            if (j != -1) {
              if (behavior.startsWith("standard-master-")) {
                uri.setBehavior("psml-references-");
              } else if (documenttype != null) {
                uri.setBehavior("psml-"+ documenttype + "-");
              } else {
                uri.setBehavior("psml"+behavior.substring(j));
              }
            } else {
              uri.setBehavior("psml--");
            }
          } else {
            uri.setBehavior("psml--");
          }
          uri.setType("application/vnd.obvavik.psml+xml");

          // Returns the earliest date among the converted edits, which becomes the creation date
          // below when the URI has none.
          first_edit = convertEdits(db, uri, screator, section_formats);

        } catch (Exception ex) {
          updateStatus(ProcessStage.Status.ERROR, 
                        "Unable to convert edits: "+ex.getMessage());
          // A new transaction is begun straight away so the next document works in a fresh one.
          // The PSML file written by convertFile is deleted so that a retry does not fail on "File
          // already exists".
          tr.abort();
          tr.begin();

          if (!tfile.delete()) updateStatus(ProcessStage.Status.ERROR, 
                                             "Unable to delete PSML file: "+tpath);

          withErrors = true;
          continue;
        }

        try {
          // Set original creation date
          if (uri.getDateCreated() == null) {
            // A copy of the edit date is stored, and the current time is used when no converted
            // edit had a date.
            uri.setDateCreated(first_edit != null ? new Date(first_edit.getTime()) : new Date());
          }

          addFragmentsToStructureXLink(screator, xmlStructure, uri, group, psml, db);

        } catch (Exception ex) {
          updateStatus(ProcessStage.Status.ERROR, 
                      "Unable to create structure xlink: "+ex.getMessage()+
                      (ex.getCause() != null?": "+ex.getCause().getMessage():""));
          tr.abort();
          tr.begin();

          if (!tfile.delete()) updateStatus(ProcessStage.Status.ERROR, 
                                             "Unable to delete PSML file: "+tpath);
          withErrors = true;
          continue;
        }

        // Remove document from cache after change
        clearDocumentCache(db, group, uri);

        tr.commitAndStart(); // Save changes

        toindex.add(uid);

        // The source file is deleted only after the commit succeeds, so a commit that throws
        // leaves the original file on disk.
        if (!sfile.delete()) {
          updateStatus(ProcessStage.Status.WARNING, 
                        "Failed to delete PS standard file: "+spath);
          withErrors = true;
        }
      }

      // Cancellation is checked after each document; only uncommitted work is aborted, and the
      // result counts the documents committed so far.
      if (wasCancelled()) {
        tr.abort();
        return new ConversionResult(toindex.size(), withErrors, true);
      }
    }

    // Update index of all new PSML URIs
    ChangesManager changes = ChangesManager.getInstance();
    String batch = "Convert to PSML for group "+group.getName();
    changes.startBatch(db, batch);
    for (Long uid : toindex) {
      changes.modifyURI(db, batch, DatabaseQuery.getURIById(db, uid), group);
    }
    changes.completeBatch(db, batch);

    // All documents converted: turn off PS Standard support for the group
    if (toindex.size() == uris.size() && !validateOnly) {
      try {
        Properties currentProps = GroupProperties.getOverwritten(db, group);
        currentProps.put("supportStandardFormat", "false");
        group.setFlags(Flags.add(group.getFlags(), 'v'));
        GroupProperties.set(db, group, currentProps);
        updateStatus(ProcessStage.Status.INPROGRESS, 
                      "Set group property supportStandardFormat=false");
      } catch (IOException e) {
        updateStatus(ProcessStage.Status.ERROR, 
                      "Unable to update supportStandardFormat group property");
        withErrors = true;
      }
    }

    if (wasCancelled()) {
      tr.abort();
      return new ConversionResult(toindex.size(), withErrors, true);
    }

    // This commits the index batch and group property changes, since every document was already
    // committed inside the loop.
    tr.commit();

    return new ConversionResult(toindex.size(), withErrors, false);
  }

  /**
   * Cache keys have the form groupId-uriId- optionally followed by a release XLink id; for group
   * 12 and URI 345 both "12-345-" and "12-345-678" for release 678 are removed.
   */
  private void clearDocumentCache(Database db, Group group, URI uri)
      throws QueryFailedException {
    String key = String.valueOf(group.getId())+"-"+String.valueOf(uri.getId())+"-";

    xmlCache.remove(key);

    // Get releases for this URI
    Collection<XLink> versions = URIRule.getReleasesForURI(db, uri, group.getName());
    for (XLink version : versions) {
      xmlCache.remove(key+String.valueOf(version.getId()));
    }
  }

  /**
   * Fetches the current rendering of the URI, saves it as UTF-8 under the group's .backup folder,
   * and returns the same text. Any fetch, directory or IO failure is thrown to the caller, which
   * skips the document.
   */
  private String backupExisting(Database db, Group group, URI uri) throws URIException, FileNotFoundException, IOException  {
    File backup = new File(getBackupPath(group, uri, false));

    URIFetcher fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null);
    // The content is loaded before the status check, so the status reflects the actual fetch.
    fetcher.getDocument(); // force load
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) {
      throw new URIException("URI Fetcher error: "+fetcher.getStatus()+" - "+fetcher.getStatusMessage());
    }

    File backup_folder = backup.getParentFile();
    if (!backup_folder.exists() && !backup_folder.mkdirs()) {
      throw new URIException("Unable to create directory: "+backup_folder.getCanonicalPath());
    }

    // Save PS Standard document
    InputStream is = fetcher.getContent();
    String standard = null;
    try {
      standard = IOUtils.toString(is, "UTF-8");
    } finally {
      is.close();
    }

    OutputStream fout = new FileOutputStream(backup);
    try {
      IOUtils.write(standard, fout, "UTF-8");
    } finally {
      fout.close();
    }

    return standard;
  }

  /**
   * Builds the backup file path. The site prefix, group name and one slash are stripped from the
   * URI path, dashes in the group name become folder levels, and the rest is URL-decoded under
   * ".backup". For example, with prefix "/ps", group "acme-docs" and path
   * "/ps/acme-docs/guides/a%20b.xml", 3+9+1=13 characters are removed, giving
   * <documentPath>/acme/docs/.backup/guides/a b.xml.
   */
  private String getBackupPath(Group group, URI uri, boolean psml) {
    int group_path_length = TemplateConstants.get("sitePrefix").length()+group.getName().length()+1;

    String path = Settings.getDocumentPath()+"/"+group.getName().replace('-', '/')+
                  "/.backup"+URLCoder.decode(uri.getPath().substring(group_path_length));

    // The last four characters, ".xml", are replaced, so "a b.xml" becomes "a b.psml".
    if (psml) path = path.substring(0, path.length()-4) + ".psml";

    return path;
  }

  /**
   * Same group-relative, decoded path as getBackupPath but without the storage folder, used in
   * status messages to point at the saved file.
   */
  private String getLogBackupPath(Group group, URI uri, boolean psml) {
    int group_path_length = TemplateConstants.get("sitePrefix").length()+group.getName().length()+1;
    String path = URLCoder.decode(uri.getPath().substring(group_path_length));
    if (psml) path = path.substring(0, path.length()-4) + ".psml";
    return path;
  }

  /**
   * Validates against an XSD and then a Schematron schema, logging each problem. Standard input
   * (psml false) is logged as warnings and PSML input as errors; it returns false if either check
   * finds anything or cannot run.
   */
  private boolean validateWithSchemaAndSchematron(String document, boolean psml) {
    boolean res = true;

    String schemaPath = "ps://com/obvavik/load/"+(psml?"psml-portable":"psstandard-to-psml")+".xsd";
    ProcessStage.Status logStatus = psml?ProcessStage.Status.ERROR:ProcessStage.Status.WARNING;

    try {
      List<String> errors = XMLHelpers.validateXmlFileWithSchemaReturnErrors(document, schemaPath, null);
      // Fail if there are any errors
      if (!errors.isEmpty()) {
        for (String error : errors) {
          updateStatus(logStatus, error);
        }
        // For PSML, schema errors end validation at once; for the standard format, validation
        // continues to Schematron so both sets of problems are logged together.
        if (psml) return false;
        res = false; // Continue so that schematron errors are reported as well
      }
    } catch (SAXException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Unable to schema validate document: "+e.getMessage());
      return false;

    } catch (IOException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Unable to schema validate document: "+e.getMessage());
      return false;
    }

    String schematronPath = "/com/obvavik/load/"+(psml?"psml-portable":"psstandard-to-psml")+".sch";

    // The stream is only opened and read when no validator is cached yet for this path.
    final InputStream schematronStream = this.validators.containsKey(schematronPath) ? null
        : ConvertToPSMLThread.class.getResourceAsStream(schematronPath);
    final Validator validator;
    try {
      validator = this.loadSchematronValidator(schematronPath, schematronStream);
    } finally {
      IOUtils.closeQuietly(schematronStream);
    }
    if (validator == null) return false;

    try {
      SchematronResult result = validator.validate(new StreamSource(new StringReader(document)));
      List<String> errors = result.getFailedAssertions();
      for (String error : errors) {
        updateStatus(logStatus, error);
        res = false;
      }
    } catch (SchematronException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Unable to schematron validate document: "+ex.getMessage());
      return false;
    }

    return res;
  }

  /**
   * Returns the cached validator for the key, or compiles and caches one from the stream. The PSML
   * schema is read through a WrappingReader fed with variables from
   * Validators.generatePSMLSchematronVariables before compiling; other schemas are compiled as
   * they are. Returns null after reporting a load failure.
   */
  private Validator loadSchematronValidator(String key, InputStream sch) {
    Validator validator = this.validators.get(key);
    if (validator == null) {
      try {
        if ("/com/obvavik/load/psml-portable.sch".equals(key)) {
          Reader orig = new InputStreamReader(sch, "UTF-8");
          Reader dynamic = new WrappingReader(orig, Validators.generatePSMLSchematronVariables(), null);
          validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(dynamic));
        } else {
          validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(sch));
        }
      } catch (IOException ex) {
        updateStatus(ProcessStage.Status.ERROR, 
                      "Failed to load schematron schema "+key+": "+ex.getMessage());
        return null;
      } catch (SchematronException ex) {
        updateStatus(ProcessStage.Status.ERROR, 
                      "Failed to load schematron schema "+key+": "+ex.getMessage());
        return null;
      }
      this.validators.put(key, validator);
    }
    return validator;
  }

  /**
   * Parses the on-disk standard file with StandardFormatHandler and returns section id to format.
   * It returns null after reporting a missing file, a parser exception or any collected parse
   * error.
   */
  private Map<String, String> parseStandardFormat(File sfile) {
    StandardFormatHandler shandler = new StandardFormatHandler();

    List<String> errors = new ArrayList<String>();
    try {
      XMLHelpers.parse(new FileInputStream(sfile), shandler, errors, null);

    } catch (FileNotFoundException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Could not find PS standard file to parse "+sfile.getPath());
      return null;

    } catch (FoundationException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Exception parsing PS standard file: "+e.getMessage()+
                    (e.getCause() != null?": "+e.getCause().getMessage():""));
      return null;
    }

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e+"\n");
      }
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to parse PS standard file: "+err.toString());
      return null;
    }

    return shandler.getSectionFormats();
  }

  /**
   * Transforms the standard text to PSML in memory without fragment, format or host parameters.
   * The source is parsed in collect mode to gather its text, and then the PSML is parsed with the
   * same handler in compare mode. It returns false if the transform, either parse, PSML validation
   * or the text comparison fails, saving the failed PSML next to the backup for inspection.
   */
  private boolean convertToPSMLAndCompare(String standard, Group group, URI uri) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!transformStandardXMLToPSML(new ByteArrayInputStream(standard.getBytes(StandardCharsets.UTF_8)), out, null, null, null)) {
      return false;
    }
    String psml = new String(out.toByteArray(), StandardCharsets.UTF_8);

    CompareTextHandler chandler = new CompareTextHandler();

    List<String> errors = new ArrayList<String>();
    try {
      XMLHelpers.parse(new ByteArrayInputStream(standard.getBytes(StandardCharsets.UTF_8)), chandler, errors, null);

    } catch (FoundationException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Exception parsing PS standard document: "+ex.getMessage()+
                    (ex.getCause() != null?": "+ex.getCause().getMessage():""));
      updateStatus(ProcessStage.Status.ERROR, 
                    "See invalid document: " +
                    getLogBackupPath(group, uri, false)+" (URIID "+uri.getId()+")");
      return false;
    }

    // Reaching the compare step requires this list to be empty, so its reuse for the PSML parse
    // below only reports PSML parse errors.
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e+"\n");
      }
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to parse PS standard document: "+err.toString());
      updateStatus(ProcessStage.Status.ERROR, 
                    "See invalid document: " +
                    getLogBackupPath(group, uri, false)+" (URIID "+uri.getId()+")");
      return false;
    }

    String backup_path = getBackupPath(group, uri, true);
    boolean success = true;

    if (!validateWithSchemaAndSchematron(psml, true)) {
      success = false;
    }

    // Switches the same handler, which still holds the source text, to compare mode for the PSML
    // parse.
    chandler.setCompare();

    try {
      XMLHelpers.parse(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)), chandler, errors, null);

    } catch (FoundationException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Exception parsing PSML document: "+e.getMessage()+
                    (e.getCause() != null?": "+e.getCause().getMessage():""));
      success = false;
    }

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e+"\n");
      }
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to parse PSML document: "+err.toString());
      success = false;
    }

    if (chandler.getMessage() != null) {
      updateStatus(ProcessStage.Status.ERROR, chandler.getMessage());
      success = false;
    }

    if (!success) {
      // Save failed PSML document
      try {
        OutputStream fout = new FileOutputStream(new File(backup_path));
        try {
          IOUtils.write(psml, fout, StandardCharsets.UTF_8);
        } finally {
          fout.close();
        }
      } catch (Exception e) {
        updateStatus(ProcessStage.Status.ERROR, 
            "Unable to save PSML document: "+e.getMessage());
        return false;
      }

      updateStatus(ProcessStage.Status.ERROR, 
                    "See document: " +
                    getLogBackupPath(group, uri, true)+" (URIID "+uri.getId()+")");
    }

    return success;
  }

  /**
   * Transforms the source file to PSML and writes it to the destination, returning the PSML text,
   * or null after reporting any failure. An existing destination is never overwritten.
   */
  private String convertFile(File source, File destination, URI uri) {
    if (destination.exists()) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "File already exists for "+destination.getPath());
      return null;
    }

    String psml = null;
    // The host URL passed to the stylesheet includes the port only when it differs from the
    // scheme's default as given by Rules.getDefaultPort.
    String host_url = uri.getScheme()+"://"+uri.getHost().getName();
    if (uri.getPort()!= null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort())
      host_url = host_url + ":" + uri.getPort();

    try {
      OutputStream fout;

      LOGGER.debug("Creating PSML document {}", destination.getCanonicalPath());

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (!transformStandardXMLToPSML(new FileInputStream(source), out, null, null, host_url)) {
        return null;
      }

      psml = new String(out.toByteArray(), "UTF-8");

      // A result with no section element is rejected before anything is written, so no empty PSML
      // file is created.
      if (psml.indexOf("<section") == -1) {
        // Transform of above document produced no sections
        updateStatus(ProcessStage.Status.ERROR, 
              "PSML would have no <section> elements "+source.getPath());
        return null;
      }

      fout = new FileOutputStream(destination);
      try {
        IOUtils.write(psml, fout, "UTF-8");

      } finally {
        fout.close();
      }

      return psml;

    } catch (FileNotFoundException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Could not find PS standard file to convert "+source.getPath());
      return null;

    } catch (IOException e) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Could not get PSML path "+destination.getPath());
      return null;
    }
  }

  /**
   * Converts each edit's stored content to PSML for every locator with a real fragment,
   * registering each fragment with screator. Null, "default" and discussion fragments are skipped.
   * The earliest edit date is returned. Any unknown content type or failed transform throws, which
   * makes convertGroup roll back the whole document.
   */
  private Date convertEdits(Database db, URI uri, Structure.StructureHandler screator, Map<String, String> section_formats) throws DatabaseException {
    Date first = null;
    int nb = 0;

    String host_url = uri.getScheme()+"://"+uri.getHost().getName();
    if (uri.getPort()!= null && Rules.getDefaultPort(uri.getScheme()) != uri.getPort())
      host_url = host_url + ":" + uri.getPort();

    Collection<Locator> locs = uri.getLocatorsCol();
    for (Locator locator : locs) {
      String fragment = locator.getFragment();
      if (fragment == null || "default".equals(fragment) || fragment.endsWith("//Discussion")) {
        continue;
      }

      screator.addStandardFragment(fragment);

      // Only XLinks with the Documentation or Documentation-Original role are included, in the
      // order the predicate gives.
      Collection<LocatorForXLink> lfxs = locator.getXLinksForLocatorCol(Predicates.predicateLocatorForXLinkByContentrolesDescending(db, new String[] {"Documentation", "Documentation-Original"}));
      for (LocatorForXLink lfx : lfxs) {
        XLink xl = lfx.getXLink();

        Iterator<Content> conti = xl.getContents();
        // Only the first content of each XLink is examined and converted.
        if (conti.hasNext()) {
          Content cont = conti.next();

          if ("text/plain".equals(cont.getType())) {
            // Plain text edits are left as text
            continue;

          } else if ("text/xml".equals(cont.getType())) {
            String data = cont.getData();

            LOGGER.debug("Converting Edit ID {} with standard content: {}", xl.getId(), data);

            // An edit with null data is replaced by an empty fragment element so its type can
            // still change to PSML.
            String new_data = "<fragment id=\""+fragment+"\" />"; // no content

            if (data != null) {
              InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
              ByteArrayOutputStream out = new ByteArrayOutputStream();

              // The section format is looked up by the part before the first dot, for example
              // fragment "3.2" uses section "3"; a section missing from the map passes null, so
              // the stylesheet parameter is left unset.
              int i = fragment.indexOf('.');
              String section_id = i == -1?fragment:fragment.substring(0, i);

              if (!transformStandardXMLToPSML(in, out, fragment, section_formats.get(section_id), host_url)) {
                throw new DatabaseException("Unable to transform edits to PSML");
              }

              StringBuffer psml = new StringBuffer(new String(out.toByteArray(), StandardCharsets.UTF_8));
              new_data = XMLUtils.removeXMLDeclaration(psml).toString();
              if (new_data.trim().isEmpty()) {
                throw new DatabaseException("PSML content would be empty for XLink:"+xl.getId());
              }
            } else {
              updateStatus(ProcessStage.Status.WARNING, 
                            "Edit content data is null on XLink:"+xl.getId());
            }

            cont.setData(new_data);
            cont.setType("application/vnd.obvavik.psml+xml");

            // Tracks the earliest date; while first is still null it takes the next date, even a
            // null one, so an undated edit never blocks later dated ones.
            if (first == null || (xl.getDate() != null && first.getTime() > xl.getDate().getTime())) 
              first = xl.getDate();

            ++nb;

            LOGGER.debug("Converted Edit ID {} to PSML content: {}", xl.getId(), new_data);
          } else {
            throw new DatabaseException("Invalid edit content type "+cont.getType()+" on XLink "+xl.getId());
          }
        }
      }
    }

    updateStatus(ProcessStage.Status.INPROGRESS, "Converted "+nb+" edits to PSML");

    return first;
  }

  /**
   * Runs the cached stylesheet over the input with a fresh Transformer, because Templates can be
   * shared but a Transformer cannot. Both streams are closed in every case, so callers must not
   * reuse them. Parameters are set only when non-null, leaving the stylesheet's defaults
   * otherwise. Returns false after reporting any failure.
   */
  private boolean transformStandardXMLToPSML(InputStream standardXML, OutputStream psml, String fragment, String format, String hosturl) {
    try {
      Transformer t = null;

      try {
        t = createTemplates().newTransformer();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities declared in the document
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Source source = new SAXSource(reader, new InputSource(standardXML));

        if (fragment != null) {
          t.setParameter("fragment", fragment);
        }

        if (format != null) {
          t.setParameter("sectionformat", format);
        }

        if (hosturl != null) {
          t.setParameter("hosturl", hosturl);
        }

        t.transform(source, new StreamResult(psml));
        return true;

      } finally {
        psml.close();
        standardXML.close();

        t = null;
      }
    } catch (SAXException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to create XML reader for XSLT transformation"+ex.getMessage());

    } catch (TransformerConfigurationException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to create XSLT transformer"+ex.getMessage());

    } catch (TransformerException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to transform PS Standard XML"+ex.getMessage());

    } catch (IOException ex) {
      updateStatus(ProcessStage.Status.ERROR, 
                    "Failed to read PS Standard XML"+ex.getMessage());

    }
    return false;
  }

  /**
   * Parses the converted PSML through screator to add its sections to xmlStructure, then stores
   * the result as the URI's structure XLink. The XLink is authored by the thread's user and dated
   * with the URI's creation date, which the caller sets just before. Any parse error is thrown as
   * a FoundationException.
   */
  private void addFragmentsToStructureXLink(Structure.StructureHandler screator, XMLStringWriter xmlStructure, URI uri, Group group, String document, Database database) throws FoundationException, DatabaseException {
    InputStream content = new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));

    List<String> errors = new ArrayList<String>();
    XMLHelpers.parse(content, screator, errors, null); // Create or Update

    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        err.append(e+"\n");
      }
      throw new FoundationException("Failed to create URI structure: "+err.toString());
    }

    Member author = DatabaseQuery.getMemberByUsername(database, getUsername());

    XLinkRule.createStructureXLink(uri, group, database, xmlStructure.toString(), author, uri.getDateCreated(), null);
  }

  /**
   * Compiles the stylesheet on first use and keeps it in the static field. Configuration errors
   * are rethrown as IOException so transformStandardXMLToPSML reports them like read failures.
   */
  private static Templates createTemplates() throws IOException {
    if (thePSXMLToPSMLTemplates == null) {
      try {
        thePSXMLToPSMLTemplates = TransformerFactory.newInstance().newTemplates(new StreamSource(ConvertToPSMLThread.class.getResourceAsStream("/com/obvavik/export/psstandard-to-psml.xsl")));

      } catch (TransformerConfigurationException e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet: " + e.getMessageAndLocation(), e);

      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load PSXML to PSML stylesheet", e);
      }
    }
    return thePSXMLToPSMLTemplates;
  }

  @Override
  public void addThreadElements(XMLWriter xml) throws IOException {
    xml.openElement("progress", false);
    xml.attribute("total", String.valueOf(total));
    xml.attribute("current", current);
    xml.closeElement();
  }

  @Override
  public void writeThreadElements(OutputPrinter out) {
    out.startObject("progress");
    out.field("total", String.valueOf(total));
    out.field("current", current);
    out.endObject();
  }

  public static ConvertToPSMLThread newInstance(String username, Group group) {
    return new ConvertToPSMLThread(username, group);
  }

  /**
   * Outcome of one convertGroup call: the number of documents committed, whether any error or
   * warning needs reporting, and whether cancellation stopped the run.
   */
  private class ConversionResult {
    private final int totalDocuments;
    private final boolean errors;
    private final boolean aborted;

    public ConversionResult(int total, boolean withErrors, boolean abort) {
      this.totalDocuments = total;
      this.errors = withErrors;
      this.aborted = abort;
    }

    public int getTotalDocuments() {
      return totalDocuments;
    }

    public boolean getErrors() {
      return errors;
    }

    public boolean getAborted() {
      return aborted;
    }
  }

  /**
   * Records the format attribute of each section that is a direct child of the root element, keyed
   * by the section's id. Sections missing an id or format are ignored, and a repeated id keeps the
   * last format seen. A stack of local names tracks the parent of each element.
   */
  public static class StandardFormatHandler extends DefaultHandler {

    private static final String DOCUMENT_ELEMENT = "root";
    private static final String SECTION_ELEMENT = "section";
    private static final String ID_ATTRIBUTE = "id";
    private static final String FORMAT_ATTRIBUTE = "format";

    /**
     * Keep track of current branch to determine where we are.
     */
    private Stack<String> elements = new Stack<String>();

    private Map<String, String> sectionFormats = new HashMap<String, String>();

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts)
        throws SAXException {

      // The parent is the top of the stack before this element is pushed, and null for the
      // document element itself.
      String dad = elements.isEmpty()? null : elements.peek();

      boolean isSection = SECTION_ELEMENT.equals(lName) && DOCUMENT_ELEMENT.equals(dad);

      String id = atts.getValue(ID_ATTRIBUTE);
      String format = atts.getValue(FORMAT_ATTRIBUTE);

      if (isSection && id != null && format != null) {
        sectionFormats.put(id, format);
      }

      this.elements.push(lName);
    }

    @Override
    public void endElement(String uri, String lName, String qName)
        throws SAXException {
      this.elements.pop();
    }

    /**
     * @return the sectionFormats
     */
    public Map<String, String> getSectionFormats() {
      return sectionFormats;
    }
  }

  /**
   * Compares the visible text of two documents in two passes. In collect mode (compareIndex -1) it
   * appends text from sections and titles to text. After setCompare it walks the second document's
   * text against the stored text character by character. Whitespace, space characters and commas
   * are ignored on both sides, and the first mismatch is kept in compareMessage, after which
   * comparison stops.
   */
  public static class CompareTextHandler extends DefaultHandler {

    private static final String TITLE_ELEMENT = "title";
    private static final String SECTION_ELEMENT = "section";
    private static final String PROPERTY_ELEMENT = "property";
    private static final String XREF_FRAGMENT_ELEMENT = "xref-fragment";
    private static final String XREF_ELEMENT = "xref";
    private static final String BLOCKXREF_ELEMENT = "blockxref";

    private boolean inSection = false;
    private boolean inTitle = false;
    private boolean inXrefFragment = false;
    private boolean inXref = false;

    /**
     * -1 means collect mode; otherwise it is the position in text of the next character expected
     * from the compared document.
     */
    private int compareIndex = -1;

    private StringBuilder text = new StringBuilder();

    private String compareMessage = null;

    public CompareTextHandler() {
    }

    public void setCompare() {
      compareIndex = 0;
    }

    public String getText() {
      return text.toString();
    }

    /**
     * In compare mode, leftover stored text after skipping ignorable characters means the compared
     * document ended early. For example, stored "abc, d" against compared "abc" stops at index 3,
     * skips ", " to index 5, and finds "d" left.
     */
    public String getMessage() {
      if (compareMessage == null && compareIndex != -1) {
        while (compareIndex < text.length() && 
              (Character.isWhitespace(text.charAt(compareIndex)) 
                || Character.isSpaceChar(text.charAt(compareIndex))
                || text.charAt(compareIndex) == ',')) {
          ++compareIndex;
        }
        // Text in PSML document
        if (compareIndex < text.length()) {
          return "PSML missing some PS Standard content at the end of the document (may need to remove extra text content)";
        }
      }
      return compareMessage;
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts)
        throws SAXException {

      if (SECTION_ELEMENT.equals(lName)) {
        inSection = true;
        // A psxreflist section is treated like an xref fragment, so only text inside xref,
        // blockxref or title elements within it takes part in the comparison.
        if ("psxreflist".equals(atts.getValue("format"))) {
          inXrefFragment = true;
        }

      } else if (TITLE_ELEMENT.equals(lName)) {
        inTitle = true;

      } else if (XREF_FRAGMENT_ELEMENT.equals(lName)) {
        inXrefFragment = true;

      } else if (XREF_ELEMENT.equals(lName)) {
        inXref = true;

      } else if (BLOCKXREF_ELEMENT.equalsIgnoreCase(lName)) {
        inXref = true;

      } else if (PROPERTY_ELEMENT.equals(lName) && inSection && compareMessage == null) {
        String title = atts.getValue("title");
        if (title != null) {
          for (int i=0; i < title.length(); ++i) {
            char c = title.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)
                && c != ',' && !compareNextChar(c))
                break;
          }
        }
        if (compareMessage == null) {
          String value = atts.getValue("value");
          if (value != null) {
            for (int i=0; i < value.length(); ++i) {
              char c = value.charAt(i);
              if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)
                  && c != ',' && !compareNextChar(c))
                  break;
            }
          }
        }
      }
    }

    @Override
    public void endElement(String uri, String lName, String qName)
        throws SAXException {
      if (SECTION_ELEMENT.equals(lName)) {
        // Leaving a section also clears inXrefFragment, which a psxreflist section set on entry.
        inSection = false;
        inXrefFragment = false;

      } else if (TITLE_ELEMENT.equals(lName)) {
        inTitle = false;

      } else if (XREF_FRAGMENT_ELEMENT.equals(lName)) {
        inXrefFragment = false;

      } else if (XREF_ELEMENT.equals(lName)) {
        inXref = false;

      } else if (BLOCKXREF_ELEMENT.equalsIgnoreCase(lName)) {
        inXref = false;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {

      // Text counts only inside a section or title. Inside an xref fragment it counts only within
      // an xref or title, so plain text of a cross-reference list is ignored while link text is
      // kept.
      if ((inSection || inTitle) && (!inXrefFragment || inXref || inTitle)) {
        if (compareIndex == -1) {
          text.append(ch, start, length);
        } else if (compareMessage == null) {
          for (int i = start; i < start + length; ++i) {
            char c = ch[i];
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)
                && c != ',' && !compareNextChar(c))
                break;
          }
        }
      }
    }

    /**
     * Skips ignorable stored characters, then advances past the next stored character when c
     * matches it. On a mismatch it records a message with up to 80 characters of context ending at
     * the failing position. For example, stored "Hello world" against "Hellp" fails at index 4
     * with context "Hello". When the compared text runs past the end, the index is moved back to
     * the last stored character so the context stays in range.
     */
    private boolean compareNextChar(char c) {
      while (compareIndex < text.length() && 
            (Character.isWhitespace(text.charAt(compareIndex))
              || Character.isSpaceChar(text.charAt(compareIndex))
              || text.charAt(compareIndex) == ',')) {
        ++compareIndex;
      }
      if (compareIndex < text.length() && c == text.charAt(compareIndex)) {
        ++compareIndex;
        return true;
      }

      if (compareIndex >= text.length()) {
        // Text in PS document
        compareIndex = text.length()-1;
      }

      String context = text.substring(compareIndex > 80?compareIndex -80:0, compareIndex+1);

      this.compareMessage = "PSML different to PS Standard content at text character "+
                        compareIndex+" the last character of \""+context+
                        "\" (may need to remove extra text content)";

      return false;
    }
  }
}
