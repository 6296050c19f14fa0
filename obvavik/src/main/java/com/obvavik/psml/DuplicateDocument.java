/*
 * Duplicates a PSML document into a new file in the original's folder, registers the copy as a new
 * URI and can notify groups by email. process validates the request and the notification groups,
 * then calls createPSMLFile. That method writes the file, streams the original's content through
 * DuplicatePSMLHandler to rewrite it, and returns a CreatedFile with the path, behaviour, content
 * and any error status. process then checks that the document ID and the URL are unique, creates
 * the URI, its history, cross-references and structure, sends notifications, commits, and prints
 * the new URI. Most failure branches that come after the file is written delete it before
 * returning.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.common.io.Files;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A generator to duplicate documents.
 * 
 */
@Requires(database=true, group=true, member=true, uri=true, parameters = {"filename"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class DuplicateDocument implements Generator, SingleCheck {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DuplicateDocument.class);

  /**
   * The permission check for this request.
   * 
   * @return the permission check
   * @throws DatabaseException should there be a DB error
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // check permissions
    if (!"psml".equals(URIRule.getStyleFormat(req.getURI())))
      return new ForbiddenCheck();

    // Only PSML-format documents reach this check, because other formats were refused above; the
    // caller must be allowed to edit the original URI.
    return new EditURICheck(req.getURI());
  }

  // The steps run in a fixed order: cheap parameter and group checks come before any file is
  // written, and the uniqueness lookups come after createPSMLFile, because they need the path it
  // computes.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    URI original = req.getURI(); // the uri of the original doc
    String filename = req.getParameter(StandardParameters.filename);
    String documentid = req.getParameter(StandardParameters.docid);
    String title = req.getParameter(StandardParameters.title);
    String description = req.getParameter(StandardParameters.description);
    // The default "silent" sends nothing; emails are sent below only for "normal" or "announce".
    String notify = req.getParameter(StandardParameters.notify, "silent");
    String labels = req.getParameter(StandardParameters.labels);

    // Comma-separated list that defaults to the current group's name, so "a,b" leads to two
    // lookups. Names are not trimmed.
    String groups = req.getParameter(StandardParameters.notification_groups, group.getName()); // sep=,
    String message = req.getParameter(StandardParameters.notification_content);
    String subject = req.getParameter(StandardParameters.notification_subject);
    String msglabels = req.getParameter(StandardParameters.notification_labels);

    // check that the filename doesn't begin with . (hidden file)
    if (!filename.isEmpty() && filename.charAt(0) == '.') {
      // Only a leading dot is rejected here; other characters in the name are replaced later by
      // toValidFilename.
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a dot '.'");
      return;
    }

    // check that the groups are valid and can be accessed by the user
    UserDetailsManager userManager = new UserDetailsManager();
    // Group access is judged with the details of the authenticated member, which may differ from
    // the member taken from the request.
    UserDetails userdetails = userManager.get(db, req.getAuthenticatedMember().getId());

    Collection<Group> notifyGroups = new ArrayList<>();
    // The first name that is unknown or not accessible ends the request before any file is
    // created.
    String[] groupnames = groups.split(",");
    for (String groupname : groupnames) {
      Group grp = DatabaseQuery.getGroupByName(db, groupname);
      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }
      if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID,
            "You do not have access to group: " + groupname);
        return;
      }
      notifyGroups.add(grp);
    }

    // Create the file
    CreatedFile cfile = createPSMLFile(original, group, filename,
        title == null ? filename : title, documentid, description, db, member);

    // A non-OK status comes either from a check made before the file was created or after the file
    // was deleted, so no file is left behind here.
    if (cfile.status != GeneratorStatus.OK) {
      res.setError(cfile.status, cfile.message);
      return;
    }

    // ensure that another document doesn't already use a similar doc ID
    if (!Strings.isEmpty(cfile.documentid)) {
      // Doc IDs are looked up per host, using the original's host. On a clash, the file that was
      // just written is removed.
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, original.getHost().getName(), cfile.documentid);
      if (turi != null) {
        if (cfile.file != null)
          cfile.file.delete();
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING,
            "The document id " + cfile.documentid + " is already being used (" + turi.getDecodedPath() + ").");
        return;
      }
    }

    // Check that there isn't a previous URI with this URL
    URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, original.getScheme(), original.getHost().getName(),
        original.getPort(), cfile.path);
    if (turi != null) {
      if (cfile.file != null)
        cfile.file.delete();
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists.");
      return;
    }

    // Now add an entry to the database
    try {
      // Null or empty labels give a null array rather than an array holding one empty string.
      String[] labelsArray = Strings.isEmpty(labels)? null : labels.split(",");
      // The behaviour string comes from createPSMLFile, for example "psml--" for a default
      // document, and the media type is derived from the new file.
      turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, original.getScheme(),
          original.getHost().getName(), original.getPort(), cfile.path, cfile.behavior, description, cfile.title,
          Medias.getMediaType(cfile.file), labelsArray, true);

    } catch (DatabaseException ex) {
      // If the call threw, turi still holds the null returned by the earlier URL lookup, so the
      // file is deleted and the error is recorded.
      if (turi == null && cfile.file != null)
        cfile.file.delete();
      LOGGER.error("Failed to create URI in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create URI in DB: " + ex.getMessage());
    }

    // Finish up
    if (turi == null) {
      // This is reached when creation failed; the error was already set in the catch, so the
      // method only cleans up and stops.
      cfile.file.delete();
      return;
    }

    if (!Strings.isEmpty(cfile.documentid)) {
      // Only the ID's format is checked here; its uniqueness was checked earlier, before the file
      // was registered.
      if (URIRule.isValidDocumentID(cfile.documentid)) {
        turi.setDocID(cfile.documentid);
      } else {
        cfile.file.delete();
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
        return;
      }
    }
    // create history and edit link for URI
    String[] msgLabelsArray = Strings.isEmpty(msglabels)? null : msglabels.split(",");
    // The history entry "creation" uses the URI's creation date and the notification labels.
    URIRule.addURIHistoryXLink(turi, member, turi.getDateCreated(), "creation", msgLabelsArray, db);

    // Mediate documents
    XRefMediator mediator = new XRefMediator(group, turi, member, null, turi.getDateCreated(), db);
    mediator.setCreateEdit(true);
    mediator.setFailOnFirstError(false);
    mediator.setBuildStructure(true);

    try {
      // Mediates the in-memory UTF-8 bytes that were written to disk, so the file is not read
      // back.
      mediator.mediateNewDocument(new ByteArrayInputStream(cfile.content));
    } catch (XRefException ex) {
      LOGGER.error("Failed to create XRefs", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XRefs: " + ex.getMessage());
      cfile.file.delete();
      return;
    }

    // create structure link
    try {
      // Depends on setBuildStructure(true) above, which makes getStructureXML return the structure
      // built during mediation.
      Structure.createStructureXLink(mediator.getStructureXML(), turi, group, member, turi.getDateCreated(),
          "Document Create", db);

    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create structure in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create structure in DB: " + ex.getMessage());
      cfile.file.delete();
      return;
    }

    // Build the notification subject and message
    if (subject == null)
      subject = title != null && !"".equals(title) ? title : "Document Created";
    if (message == null)
      message = "A new document has been created";
    // For example, the description "Draft" gives "A new document has been created with the
    // following description:\n\nDraft"; with no description the message ends with ".".
    if (description != null && description.length() > 0)
      message += " with the following description:\n\n" + description;
    else
      message += ".";

    // Notify
    try {
      if ("normal".equals(notify) || "announce".equals(notify)) {
        for (Group grp : notifyGroups) {
          // Sends one email per group; the announce flag is true only for "announce", and sending
          // is synchronous unless notify_async is set.
          Emails.sendNewURI(db, member, subject, message, "File Creation", msgLabelsArray, Collections.singleton(turi), grp,
              "announce".equals(notify), 
              req.getParameter(StandardParameters.notify_async, false));
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to create notification", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create notification: " + ex.getMessage());
      cfile.file.delete();
      return;
    }

    // Database work up to this point is committed and a new transaction begins before the changes
    // manager is updated.
    req.getTransaction().commitAndStart();

    // update the changes manager
    ChangesManager.getInstance().createURI(db, turi, DatabaseQuery.getGroupsByURIIdCol(db, turi.getId()));

    // Ok done print out the result
    UniversalPrinter out = res.getUniversalWriter();
    // Written through the universal printer, so the same object is produced as XML or JSON,
    // matching the declared outputs.
    out.startObject("document-creation");
    if (cfile.originalFileName != null) {
      out.field("renamed", true);
      out.field("original-name", cfile.originalFileName);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();

  }

  /**
   * Creates the PSML file of the duplicate next to the original document.
   * <p>
   * If the file exists already, an error result is returned.
   * 
   * @param original      the original uri
   * @param group         the group
   * @param userFilename  request file name
   * @param title         the document title
   * @param docid         the document id
   * @param description   the document description
   * @param db            the database
   * @param mem           the member
   * 
   * @return the created file
   * 
   * @throws IOException If the content could not be written to the file
   */
  @SuppressWarnings("null")
  private CreatedFile createPSMLFile(URI original, Group group, String userFilename, String title,
      String docid, String description, Database db, Member mem) throws IOException {
    // Starts with status OK; each failure returns a new CreatedFile that holds only the message
    // and the status.
    CreatedFile cf = new CreatedFile();

    cf.documentid = docid;
    cf.title      = title;

    // Takes the path up to the last slash, so "/docs/a/b.psml" gives "/docs/a", then maps it to a
    // folder on disk.
    String dadURIPath = original.getPath().substring(0, original.getPath().lastIndexOf('/'));
    String dadFilePath = URIRule.getRealPath(Settings.getContextPath(), dadURIPath);

    // Check file name
    String filename = RuleUtils.toValidFilename(userFilename, '_');

    // add the .psml extension if needed
    if (!filename.endsWith(".psml"))
      filename += ".psml";

    // By this point the name has been cleaned with '_' as the replacement character and given
    // ".psml" if it lacked it, so "report" becomes "report.psml".
    cf.file = new File(dadFilePath, filename);

    // Missing parent folders are created; a path that exists but is not a folder is refused.
    File dir = cf.file.getParentFile();
    // Check parent directory exists
    if (!dir.exists() && !dir.mkdirs())
      return new CreatedFile(
          "Failed to create parent directory: " + Files.path(new File(Settings.getDocumentPath()), dir),
          GeneratorStatus.SERVER_ERROR);
    if (!dir.isDirectory()) {
      return new CreatedFile("Parent is not a directory: " + Files.path(new File(Settings.getDocumentPath()), dir),
          GeneratorStatus.SERVER_ERROR);
    }

    // Create the new document
    if (cf.file.exists())
      return new CreatedFile("The file " + cf.file.getName() + " already exists.", GeneratorStatus.BAD_REQUEST);
    
    // The generic message is cleared only when createNewFile really creates the file, so a false
    // return, where the file appeared after the exists check, still fails.
    String error = "File creation failed";
    try {
      // Create the file
      cf.file = cf.file.getCanonicalFile();
      if (cf.file.createNewFile())
        error = null;
    } catch (IOException ioe) {
      // could not create a file
      if (cf.file != null && cf.file.exists())
        cf.file.delete();
      if (ioe.getMessage() != null)
        error = ioe.getMessage();
      else
        error = "unkown error when creating file";
    }
    if (error != null)
      return new CreatedFile(error, GeneratorStatus.SERVER_ERROR);
    // The URI path uses the URL-encoded name, while the file on disk keeps the plain cleaned name.
    cf.path = dadURIPath + '/' + URLCoder.encode(filename);

    // load existing content
    PSMLContentResolver resolver = new PSMLContentResolver(db, original, group.getName());
    InputStream in;
    try {
      in = resolver.getContent();
    } catch (URIException ex) {
      cf.file.delete();
      return new CreatedFile("Failed to load original content: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR);
    }

    // parse the original content to build the content of the duplicate
    DuplicatePSMLHandler handler = new DuplicatePSMLHandler(cf.path, original.getDocID());
    try {
      XMLHelpers.parse(in, handler);
    } catch (FoundationException ex) {
      cf.file.delete();
      return new CreatedFile("Failed to parse original XML to create content: " + ex.getMessage(),
          GeneratorStatus.SERVER_ERROR);
    }
    String contents = handler.getContent();

    // Write to file
    PrintWriter filewriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cf.file), StandardCharsets.UTF_8));
    try {
      filewriter.write(contents);
    } finally {
      filewriter.close();
    }

    // return results
    cf.content = contents.getBytes(StandardCharsets.UTF_8);
    // A missing type or "default" gives "psml--", and the type "x" gives "psml-x-".
    String doctype = handler.getDocumentType() != null && !"default".equals(handler.getDocumentType())
        ? handler.getDocumentType() : "";
    cf.behavior = "psml-" + doctype + "-";

    return cf;
  }

  /**
   * Utility class to hold the result of {@link DuplicateDocument#createPSMLFile(URI, Group, String, String, String, String, Database, Member)}.
   */
  private static final class CreatedFile {

    /** File path. */
    private String path = null;

    /** Uri Behaviour. */
    private String behavior = null;

    /** Document title. */
    private String title = null;

    /** Document ID, if any. */
    private String documentid = null;

    /** Document content. */
    private byte[] content = null;

    /** File object. */
    private File file = null;

    /** Original file name. */
    private String originalFileName = null;

    /** Error message. */
    private String message = null;

    /** Status. */
    private GeneratorStatus status = GeneratorStatus.OK;

    /**
     * Success result; process fills in the fields it needs afterwards.
     */
    public CreatedFile() {}

    /**
     * Error result; all other fields stay null, so callers must check status before using file or
     * path.
     */
    public CreatedFile(String err, GeneratorStatus s) {
      this.message = err;
      this.status = s;
    }
  }

  /**
   * Takes the DOCID into account.
   */
  private static final class DuplicatePSMLHandler extends DefaultHandler {

    /**
     * The new URI path, written into the href of any xref that points to the original document
     * itself.
     */
    private final String internalPath;
    /**
     * When null, no original-docid property is added anywhere.
     */
    private final String originalDocID;
    /**
     * The id of the document element; xrefs whose uriid matches it are treated as self-references.
     */
    private String uriid = null;
    private String documentType = null;

    /**
     * Namespace-aware string writer that builds the whole duplicate in memory.
     */
    private XMLWriter output = new XMLStringWriter(XML.NamespaceAware.Yes, false);
    /**
     * Set while inside documentinfo, notes or compare, so those elements and their text are left
     * out of the copy.
     */
    private boolean ignore = false;

    private boolean firstSection = true;
    /**
     * Ensures the original-docid property is written at most once, whether it was found, added at
     * the end of metadata, or added before the first section.
     */
    private boolean docIDHandled = false;

    private boolean inMetadataFragment = false;

    public DuplicatePSMLHandler(String path, String docid) {
      this.internalPath = path;
      this.originalDocID = docid;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      // Prefix mappings are passed to the writer, so namespaced elements and attributes keep their
      // prefixes.
      this.output.setPrefixMapping(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {

      // Reads id and type; the id attribute itself is dropped later, because the copy gets a new
      // URI.
      if ("document".equals(localName)) {
        this.uriid = atts.getValue("id");
        this.documentType = atts.getValue("type");

      } else if ("documentinfo".equals(localName) || "notes".equals(localName)
          || "compare".equals(localName))
        this.ignore = true;

      else if ("metadata".equals(localName))
        this.inMetadataFragment = true;

      else if ("section".equals(localName)) {
        // If the first section comes before any metadata that supplied the property, a metadata
        // block holding it is written before the section element opens.
        if (this.firstSection && !this.docIDHandled && this.originalDocID != null) {
          try {
            this.output.openElement("metadata");
            this.output.openElement("properties");
            this.output.openElement("property");
            this.output.attribute("name", "original-docid");
            this.output.attribute("title", "Document ID of original");
            this.output.attribute("value", this.originalDocID);
            this.output.closeElement();
            this.output.closeElement();
            this.output.closeElement();
          } catch (IOException ex) {
            throw new SAXException("Failed to create metadata fragment", ex);
          }
        }
        this.firstSection = false;
      }

      if (!this.ignore) {
        // Check "locator" element
        boolean isLocator = "locator".equals(localName);
        boolean isXRef = "xref".equals(localName) || "blockxref".equals(localName);
        // A self-reference is an xref or blockxref whose uriid equals the document element's id.
        boolean isInternalXRef = isXRef && this.uriid.equals(atts.getValue("uriid"));
        try {
          this.output.openElement(Strings.isEmpty(uri) ? null : uri, localName, false);
          for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            boolean ignoreAttribute = false;
            // Every xref loses its id; self-references also have href replaced by the new path and
            // lose uriid and docid, so they point to the copy.
            if (isXRef) {
              if ("id".equals(name))
                ignoreAttribute = true;
              else if (isInternalXRef && "href".equals(name)) {
                this.output.attribute(name, this.internalPath);
                ignoreAttribute = true;
              } else if (isInternalXRef)
                ignoreAttribute = "uriid".equals(name) || "docid".equals(name);
            } else {
              // Ignore anything but fragment for locators
              ignoreAttribute = (isLocator && !"fragment".equals(name))
                  // Ignore id attribute of document element
                  || ("document".equals(localName) && "id".equals(name));
            }
            if (!ignoreAttribute)
              this.output.attribute(
                  Strings.isEmpty(atts.getURI(i)) ? null : atts.getURI(i),
                  atts.getLocalName(i), atts.getValue(i));

            // Finding an existing original-docid property means no further property is added.
            if (this.inMetadataFragment && "property".equals(localName)
                && "original-docid".equals(atts.getValue("name")))
              this.docIDHandled = true;
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element " + localName, ex);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // check whether we are in the metadata fragment without a defined original-docid
      if (("metadata".equals(localName) || "properties".equals(localName)) && this.inMetadataFragment
          && !this.docIDHandled && this.originalDocID != null) {
        try {
          if ("metadata".equals(localName))
            this.output.openElement("properties");
          this.output.openElement("property");
          this.output.attribute("name", "original-docid");
          this.output.attribute("title", "Document ID of original");
          this.output.attribute("value", this.originalDocID);
          this.output.closeElement();
          if ("metadata".equals(localName))
            this.output.closeElement();
          this.docIDHandled = true;
        } catch (IOException ex) {
          throw new SAXException("Failed to create original-docid property", ex);
        }
      }
      // Ignored elements were never opened in the output, so they are not closed either.
      if (!this.ignore) {
        try {
          this.output.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element " + localName, ex);
        }
      }

      // The flag is reset only after the close step, so the closing tag of the ignored element
      // itself is also skipped.
      if ("documentinfo".equals(localName) || "notes".equals(localName)
          || "compare".equals(localName))
        this.ignore = false;

      if ("metadata".equals(localName))
        this.inMetadataFragment = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text inside ignored elements is dropped along with the elements.
      if (!this.ignore) {
        try {
          this.output.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write content", ex);
        }
      }
    }

    /**
     * @return the document type
     */
    public String getDocumentType() {
      return this.documentType;
    }

    /**
     * @return document content as String
     */
    public String getContent() {
      // Meant to be called after parsing ends, when every element has been closed.
      return this.output.toString();
    }

  }

}
