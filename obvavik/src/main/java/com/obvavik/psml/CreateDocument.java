/*
 * Creates a new PSML document from request parameters. It resolves the destination folder and
 * builds the file from the document type's creation config and template, then validates it. It
 * then registers the file's URI in the database, records history, cross-references and structure,
 * optionally emails groups, commits, queues index changes and writes a document-creation response.
 * getPermissionCheck and process resolve the destination through the same steps, so the edit
 * permission is checked against the folder the document will go into. createPSMLFile returns a
 * CreatedFile holding either the file details or an error status, and process deletes the file on
 * most later failures so the file is not left on disk without a URI. The toindex collection is
 * shared: createPSMLFile and process both add the folder URIs they create, and all of them are
 * queued as changes after the commit.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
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
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.Medias;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.comment.CommentErrorID;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;
import com.obvavik.utils.DynamicStrings;
import com.obvavik.utils.PSMLFileCreator;
import com.obvavik.validation.Validators;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.schematron.SchematronException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This creates documents.
 * 
 * <pre>
 *   Either <b>url, name or parenturl</b>
 *     url:               This is the destination URL in the form
 *                          <i>scheme://hostname:port/path/filename</i>.
 *                        Do not specify parentfolder if you specify this
 *                          parameter.
 *     name:              Document's write name.
 *                        If not specified, the information from the
 *                          psml creation config will be used.
 *     parenturl:         This is the parent folder in the destination URL in
 *                          the form <i>scheme://hostname:port/path</i>.
 *                        Do not specify parentfolder if you specify this
 *                          parameter.
 *   Other parameters
 *     type:              One of the types for which the kit provides
 *                          creation config.
 *     title:             Document's title block.
 *                        If not specified it will default to the value of
 *                          the write name.
 *     labels:            A comma separated list of the labels to be applied
 *                          to the document.
 *     docid:             Document's document id block.
 *     description:       Document's description block.
 *     notify:            If notify is "normal" then on document creation 
 *                          email notification is sent to the specified 
 *                          groups.  If it is "silent" then nothing is sent.
 *                          If it is "announce", the notification is sent
 *                          as an announcement.
 *     notification_groups: One or more comma delimited groups to notify.
 *                          Defaults to the current group.
 *     notification_subject: Subject to be used for the notification email.
 *     notification_content: Message content to be used for the notification
 *                          email.
 *     notification_labels: Labels to be attached to the email message. 
 *                          Notifications can be filtered using these labels.
 *     template.&lt;name&gt;:    Template parameter used to resolve the dynamic
 *                          variables in the template.
 * </pre>
 * 
 * Creates a PSMLFileCreator object and gets the file name, title and
 * parameters.  Creates a directory (and any parent directories) if
 * necessary, Creates the file.
 * 
 * Cannot specify both url and name, nor url and parenturl.
 */
@Requires(database=true,group=true,member=true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class CreateDocument implements Generator, SingleCheck {

  /**
   * Private logger for this class
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(CreateDocument.class);

  /**
   * Prefix of the request parameters passed on to the template.
   */
  private static final String TEMPLATE_PARAMETER_PREFIX = "template.";

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    // -1 marks an absent id parameter. The guri block runs after the uri block, so a guri id wins
    // when both are given.
    Long uriid = req.getParameter(StandardParameters.uri, -1L);
    Long guriid = req.getParameter(StandardParameters.guri, -1L);
    if (uriid != -1) {
      URI u = DatabaseQuery.getURIById(req.getDatabase(), uriid);
      if (u == null)
        return new NoCheck();
      url = URIRule.getURIString(u);
    }
    if (guriid != -1) {
      GroupURI gu = DatabaseQuery.getGroupURIById(req.getDatabase(), guriid);
      if (gu == null)
        return new NoCheck();
      url = GroupURIRule.getURIString(gu);
    }
    if (url != null)  {
      int lastSlash = url.lastIndexOf('/');
      // A url without any slash has no parent folder to check against.
      if (lastSlash == -1)
        return new NoCheck();
      dadurl = url.substring(0, lastSlash);
    }
    
    String dadname = req.getParameter(StandardParameters.parentfolder);
    
    URL dest;
    try {
       // The parentfolder name is still passed here, and a non-null request URI takes precedence
       // over both the parent url and the parentfolder name inside computeDestination.
       dest = computeDestination(uri, dadurl, dadname, req.getGroup(), req.getDatabase());
    } catch (URIException ex) {
      return new NoCheck();
    }
    
      // Edit permission is checked for the request group on the destination folder's URL string,
      // not on the document's own URL.
      return new EditURICheck(req.getGroup(), dest.toString());
  }
  
  // The order matters: all parameters and notification groups are checked before any file is
  // written. The file is created and validated, duplicate document ids and paths are rejected, and
  // the URI row, history, xrefs and structure are stored. Emails are sent, and only then is the
  // transaction committed and indexing queued. Up to the notification step, each failure sets an
  // error on the response and returns without throwing.
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member member = req.getMember();
    
    URI uri = req.getURI();

    String filename = req.getParameter(StandardParameters.name);
    String title = req.getParameter(StandardParameters.title);
    String documentid = req.getParameter(StandardParameters.docid);
    String description = req.getParameter(StandardParameters.description);
    // Defaults: type "default" selects the default creation config, notify "silent" sends no
    // email, and notifications go to the current group when no groups are named.
    String doctype = req.getParameter(StandardParameters.type, "default");
    String notify = req.getParameter(StandardParameters.notify, "silent");
    String labels = req.getParameter(StandardParameters.labels);
    String groups = req.getParameter(StandardParameters.notification_groups, group.getName());
    String message = req.getParameter(StandardParameters.notification_content);
    String subject = req.getParameter(StandardParameters.notification_subject);
    String msglabels = req.getParameter(StandardParameters.notification_labels);

    String url = req.getParameter(StandardParameters.url);
    String dadurl = req.getParameter(StandardParameters.parenturl);
    String dadname = req.getParameter(StandardParameters.parentfolder);

    // Conflicting location parameters are rejected before any database lookup; the error is
    // already set on the response when this returns false.
    if (!checkParameters(url, dadurl, filename, dadname, res))
      return;

    Long uriid = req.getParameter(StandardParameters.uri, -1L);
    Long guriid = req.getParameter(StandardParameters.guri, -1L);
    
    // An id parameter replaces whatever url came from the request, so the url parsing below also
    // applies to URIs looked up by id.
    if (uriid != -1) {
      URI u = DatabaseQuery.getURIById(db, uriid);
      if (u == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URI Id parameter " + uriid);
        return;
      }
      url = URIRule.getURIString(u);
    }
    
    if (guriid != -1) {
      GroupURI gu = DatabaseQuery.getGroupURIById(db,  guriid);
      if (gu == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid GroupURI Id parameter " + guriid);
        return;
      }
      url = GroupURIRule.getURIString(gu);
    }
    
    // Worked example: url ".../folder/My%20Doc.psml" gives dadurl ".../folder" and filename "My
    // Doc.psml" after decoding, then "My Doc" once the suffix is removed. The suffix is stripped
    // because createPSMLFile compares the user name plus ".psml" against the file it computes.
    if (url != null)  {
      // Get the path and filename from the URI
      int lastSlash = url.lastIndexOf('/');
      if (lastSlash == -1) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, "Invalid URL destination " + url);
        return;
      }
      dadurl = url.substring(0, lastSlash);
      filename = URLCoder.decode(url.substring(lastSlash+1));
      
      // Check that the filename ends with .psml
      if (!filename.endsWith(".psml")) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, "The URL must end in \".psml\"");
        return;
      }
      // The regex is anchored to the end, so only the final suffix goes: "a.psml.psml" becomes
      // "a.psml".
      filename = filename.replaceAll("\\.psml$", "");
    }

    URL destination;
    try {
      // Destination errors, such as a request URI that is not a folder or an empty parentfolder,
      // become a bad request with INVALID_DESTINATION.
      destination = computeDestination(uri, dadurl, dadname, group, req.getDatabase());
    } catch (URIException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION, ex.getMessage());
      return;
    }

    // Checked after url decoding, so an encoded leading dot in the url is rejected as well as a
    // literal one in the name parameter.
    if (!Strings.isEmpty(filename)
        && filename.charAt(0) == '.') {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.ILLEGAL_FILENAME, "Filename cannot start with a dot '.'");
      return;
    }

    UserDetailsManager user_manager = new UserDetailsManager();

    // Group access below is judged for the authenticated member, looked up by id, which is not
    // necessarily the member the document is created for.
    UserDetails userdetails = user_manager.get(db, req.getAuthenticatedMember().getId());

    Collection<Group> notify_groups = new ArrayList<Group>();

    // Names are split on commas exactly as given, with no trimming of spaces.
    String[] groupnames = groups.split(",");

    // Every named group must exist and be accessible to the user. The first failing group stops
    // the request before any file is written.
    for (String groupname : groupnames) {

      Group grp = DatabaseQuery.getGroupByName(db, groupname);

      if (grp == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "Invalid group name: " + groupname);
        return;
      }

      if (!GroupRule.userHasAccess(grp, userdetails)) {
        res.setError(GeneratorStatus.BAD_REQUEST, CommentErrorID.GROUP_INVALID, "You do not have access to group: " + groupname);
        return;
     }

      notify_groups.add(grp);
    }

    // URL.getPort gives -1 when the URL has no explicit port; the scheme's default port is
    // substituted so that database lookups by scheme, host, port and path match stored URIs.
    int port = destination.getPort();
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());

    Collection<URI> toindex = new ArrayList<>();

    // Parameters named "template.<name>" are passed on without the prefix; for example
    // "template.client" becomes key "client". Keys that are not strings are skipped.
    Map<String, String> templateParameters = new HashMap<String, String>();
    for (Object key : req.getParameters().keySet()) {
      if (!(key instanceof String))
        continue;

      String pname = (String) key; 
      if (pname.startsWith(TEMPLATE_PARAMETER_PREFIX))
        templateParameters.put(pname.substring(TEMPLATE_PARAMETER_PREFIX.length()), req.getParameter(pname));
    }

    // The title falls back to the file name, which may itself be null when the creation config
    // supplies the name.
    CreatedFile cfile = createPSMLFile(doctype, group, filename, title == null? filename: title, documentid, description, destination, templateParameters, db, member, toindex);
    // Some failures carry a URIErrorID and some do not, so the matching setError overload is
    // chosen.
    if (cfile.status != GeneratorStatus.OK) {
      if (cfile.error == null)
        res.setError(cfile.status, cfile.message);
      else
        res.setError(cfile.status, cfile.error, cfile.message);
      return;
    }

    // Folder URIs are ensured for every folder on the file's path and added to the list queued for
    // indexing.
    toindex.addAll(URIRule.ensureFolderURIsExist(db, destination.getProtocol(), destination.getHost(), port, cfile.path));

    // If the documentID property is set but it exists already in another URI,
    // return an error.
    if (!Strings.isEmpty(cfile.documentid)) {
      // Document ids must be unique per host. The file was already written, so it is removed
      // before reporting the clash.
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, destination.getHost(), cfile.documentid);
      if (turi != null) {
        if (cfile.file != null)
          cfile.file.delete();
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.DOCUMENT_ID_EXISTING, "The document id " + cfile.documentid + " is already being used (" + turi.getDecodedPath() + ").");
        return;
      }
    }
    
    // A URI already registered at the computed scheme, host, port and path is refused, and the new
    // file is removed.
    URI turi = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(), destination.getHost(), port, cfile.path);
    if (turi != null) {
      if (cfile.file != null)
        cfile.file.delete();
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "The URI already exists.");
      return;
    }

    try {
      // Null rather than an empty array is passed when no labels were given.
      String[] labelsArray = Strings.isEmpty(labels)? null : labels.split(",");
      // The media type is derived from the created file, and the title and behavior come from
      // createPSMLFile rather than the raw request values.
      turi = URIRule.createURIForSchemeHostPortPathBehaviorDescUserTitleTypeLabels(db, null, destination.getProtocol(), destination.getHost(),
          port, cfile.path, cfile.behavior, description, cfile.title, Medias.getMediaType(cfile.file), labelsArray, true);
          
    } catch (DatabaseException ex) {
      // turi is still null here because the path lookup above found no URI, so the file is removed
      // before the server error is reported.
      if (turi == null)
        if (cfile.file != null)
          cfile.file.delete();
      LOGGER.error("Failed to create URI in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR,  "Failed to create URI in DB: " + ex.getMessage());
    }

    // Reached only after the database failure above, whose error is already set on the response.
    if (turi == null) {
      cfile.file.delete();
      return;
    }
    // The new document URI joins the created folders in the list queued for indexing.
    toindex.add(turi);

    // If the documentID property is set, add/update the DocID in the URI
    if (!Strings.isEmpty(cfile.documentid)) {
      // The document id, from the request or from the creation config, is validated only once the
      // URI exists. An invalid id removes the file and fails the request.
      if (URIRule.isValidDocumentID(cfile.documentid))
        turi.setDocID(cfile.documentid);
      else {
        cfile.file.delete();
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DOCUMENT_ID);
        return;
      }
    }
    
    // Notification labels are used both for the history record and for the emails.
    String[] msgLabelsArray = Strings.isEmpty(msglabels)? null : msglabels.split(",");

    // Put in initial creation record.
    URIRule.addURIHistoryXLink(turi, member, turi.getDateCreated(), "creation", msgLabelsArray, db);

    // The mediator uses the URI's creation date as its timestamp. It is set to keep going past
    // individual xref errors and to build the structure, which Structure.createStructureXLink
    // reads after mediateNewDocument has run.
    XRefMediator mediator = new XRefMediator(group, turi, member, null, turi.getDateCreated(), db);
    mediator.setCreateEdit(true);
    mediator.setFailOnFirstError(false);
    mediator.setBuildStructure(true);

    try {
      // Mediation reads the content bytes kept in memory by createPSMLFile instead of rereading
      // the file.
      mediator.mediateNewDocument(new ByteArrayInputStream(cfile.content));
    } catch (XRefException ex) {
      LOGGER.error("Failed to create XRefs", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.XREF_PROCESSING_ERROR, "Failed to create XRefs: " + ex.getMessage());
      cfile.file.delete();
      return;
    }

    try {
      // getStructureXML is only meaningful after mediateNewDocument, because setBuildStructure was
      // enabled before it ran.
      Structure.createStructureXLink(mediator.getStructureXML(), turi, group, member, turi.getDateCreated(), "Document Create", db);
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to create structure in DB", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create structure: " + ex.getMessage());
      cfile.file.delete();
      return;
    }

    // Send notification email.
    // Create appropriate subject
    if (subject == null) {
      // Uses the request title, not the computed one; for example, title "Plan" gives "Document
      // Created: Plan", and a null or empty title gives "Document Created".
      subject = "Document Created" + (title == null || "".equals(title) ? "" : (": " + title));
    }
    
    // Create appropriate message
    if (message == null) {
      // With description "Q3 figures" the message becomes "A new document has been created with
      // the following description:" followed by a blank line and "Q3 figures"; without one it ends
      // with a full stop.
      message = "A new document has been created";
      if (description != null && description.length() > 0) {
        message += " with the following description:\n\n"
            + description;
      } else {
        message += ".";
      }
    }

    // Any exception from sending, including runtime ones, removes the file and reports a server
    // error.
    try {

    // Only "normal" and "announce" send mail, one email per group; any other value, including the
    // default "silent", sends nothing. notify_async defaults to false.
    if ("normal".equals(notify)
        || "announce".equals(notify)) {
      for (Group grp : notify_groups) {
        Emails.sendNewURI(db, member, subject, message, "File Creation", msgLabelsArray, Collections.singleton(turi), grp, "announce".equals(notify), req.getParameter(StandardParameters.notify_async, false));
        }
      }
    } catch (Exception ex) {
      LOGGER.error("Failed to create notification", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create notification: " + ex.getMessage());
      cfile.file.delete();
      return;
    }
    
    // Commit parent transaction, update indexes
    req.getTransaction().commitAndStart();

    // This runs after the transaction commit, so the created rows are already stored; nothing from
    // this point on deletes the file.
    ChangesManager changes = ChangesManager.getInstance();
    String batch = "Creating new document " + turi.getDecodedPath();
    changes.startBatch(db, batch);
    // Each created folder and the document itself is recorded with the groups it belongs to.
    for (URI auri : toindex)
      changes.createURI(db, batch, auri, DatabaseQuery.getGroupsByURIIdCol(db, auri.getId()));
    
    // Source and target URIs of the new document's xrefs are queued in the same batch before the
    // batch is completed.
    PSML.indexXRefSourceTargetURIsWithBatch(db, turi, batch);
    changes.completeBatch(db, batch);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("document-creation");
    // originalFileName is set only when the creator changed the user's name without an auto
    // number, so the response can report the rename.
    if (cfile.originalFileName != null) {
      out.field("renamed", "true");
      out.field("original-name", cfile.originalFileName);
    }
    out.writeURI(turi);
    out.endObject();
    out.flush();
  }
  
  // Returns false after setting the error for the first conflicting pair. The name parameter may
  // be combined with either parenturl or parentfolder, but url excludes name, parenturl and
  // parentfolder, and parenturl excludes parentfolder.
  private boolean checkParameters(String url, String dadurl, String filename, String dadname, GeneratorResponse res) {

    if (filename != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and name parameters");
      return false;
    }

    if (dadurl != null && url != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both url and parenturl parameters");
      return false;
    }

    if (dadurl != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and parenturl parameters");
      return false;
    }

    if (url != null && dadname != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.AMBIGUOUS_REQUEST, "Cannot specify both parentfolder and url parameters");
      return false;
    }

    return true;
  }

  // errors stays null when the document passed validation; otherwise it holds the message text.
  private static final class ValidationResult {
    private boolean validated = false;
    private String errors = null;
  }
  
  // Validates the generated content first against the portable PSML XML schema, then against the
  // portable schematron, and joins errors from both checks.
  private ValidationResult validateContents(String grpOwner, String contents, String format) {
    ValidationResult result = new ValidationResult();
    result.validated = true;
    String schemaPath = "ps://com/obvavik/load/psml-portable.xsd";
    
    try {
      result.errors = XMLHelpers.validateXmlFileWithSchema(contents, schemaPath, null);
    } catch (SAXException e) {
      result.errors = "XML error when validating new file with schema: " + e.getMessage();
    } catch (IOException e) {
      result.errors = "IO error when validating new file with schema: " + e.getMessage();
    }
    // An empty error string from the schema check counts as no error.
    if (result.errors != null && result.errors.isEmpty())
      result.errors = null;
    
    // The schematron rules are loaded from the classpath and read as UTF-8.
    InputStream schematronStream = CreateDocument.class.getResourceAsStream("/com/obvavik/load/psml-portable.sch");
    Reader orig = new InputStreamReader(schematronStream, StandardCharsets.UTF_8);
    String err = null;
    try {
      // The schematron text is read through a WrappingReader given the PSML schematron variables
      // from Validators before validation.
      Reader dynamic = new WrappingReader(orig, Validators.generatePSMLSchematronVariables(), null);
      err = XMLHelpers.validateXmlFileWithSchematron(contents, new StreamSource(dynamic));
    } catch (SchematronException ex) {
      result.errors = "XML error when validating new file with schematron: " + ex.getMessage();
    } catch (IOException ex) {
      result.errors = "IO error when validating new file with schematron: " + ex.getMessage();
    }
    finally {
      try {
        // The stream is closed whether or not validation threw.
        schematronStream.close();
      } catch (IOException ex) {
        result.errors = "IO error when closing schematron stream: " + ex.getMessage();
      }
    }
    // Worked example: schema error "e1" and schematron error "e2" are combined as "e1, e2".
    if (err != null)
      result.errors = result.errors == null? err : result.errors + ", " + err;
    
    if (result.errors != null && result.errors.isEmpty())
      result.errors = null;
    
    return result;
  }

  /**
   * Computes the URL of the folder in which the document is created.
   */
  private URL computeDestination(URI uri, String dadurl, String dadname, Group group, Database db) throws DatabaseException, URIException {
    // Precedence: a request URI, which must be a folder, then the parent url, then the group's
    // folder or default group URI combined with parentfolder. The returned URL is encoded and
    // normalized.
    if (uri != null) {
      if (!"folder".equals(uri.getType()))
        throw new URIException("Invalid parent URI specified (not a folder)");
      try {
        return RuleUtils.URLEncodeNormalize(URIRule.getURIString(uri));
      } catch (MalformedURLException ex) {
        throw new URIException("Invalid URL " + URIRule.getURIString(uri) + ": " + ex.getMessage());
      }
    }

    String parenturl = dadurl;
    if (parenturl == null) {
      // Find the default URI for this group.
      GroupURI defaultguri = null;

      // Groups whose flags contain "f" use their folder group URI; others use their default group
      // URI.
      if (group.getFlags() != null && group.getFlags().contains("f"))
        defaultguri = GroupRule.getFolderGroupURI(group);
      else
        defaultguri = GroupURIRule.getDefaultGroupURI(group);

      String dad;
      // parentfolder is relative to the group's folder. For example, with group "dept-team" and
      // parentfolder "x", the path becomes sitePrefix + "/dept/team/x". A leading slash is added
      // when it is missing. An empty parentfolder is rejected as an invalid destination.
      if (dadname != null && dadname.isEmpty())
        throw new URIException("Invalid parent folder specified (empty)");
      // The empty case is rejected first, because charAt(0) would fail on an empty string.
      if (dadname != null && dadname.charAt(0) != '/')
        dad = '/' + dadname;
      else if (dadname != null)
        dad = dadname;
      else 
        dad = "";

      parenturl = URIRule.getURIString(defaultguri.getScheme(), defaultguri.getHost().getName(), defaultguri.getPort(), TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + dad);

    }

    parenturl = parenturl.replaceAll("/$", "");

    try {
      // A malformed result is reported as a URIException, which callers turn into an invalid
      // destination response or a NoCheck.
      return RuleUtils.URLEncodeNormalize(parenturl);
    } catch (MalformedURLException ex) {
      throw new URIException("Invalid URL " + parenturl + ": " + ex.getMessage());
    }
  }
  
  /**
   * Creates the PSML file from the creation config and document template of the document type.
   */
  private CreatedFile createPSMLFile(String doctype, Group group, String userFilename, String title, String docid, String description, URL destination, Map<String, String> params,
      Database db, Member mem, Collection<URI> toindex) throws IOException {

    // The type is used as a folder name in template lookups such as
    // "psml/<type>/document-template.psml", so names with slashes, backslashes, "." or ".." are
    // refused.
    if (!isDocumentTypeName(doctype))
      return new CreatedFile("Invalid document type " + doctype, GeneratorStatus.BAD_REQUEST, null);

    PSMLFileCreator creator;
    try {
      // The creation config is looked up for the type in the group owner's directory; read and
      // parse errors become server errors.
      String config = PSML.findCreationConfig(group.getOwnerDirectory(), doctype);
      creator = PSMLFileCreator.buildCreator(config);
    } catch (IOException ex) {
      LOGGER.error("Failed to read config file", ex);
      return new CreatedFile("Failed to read config file: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
    } catch (FoundationException ex) {
      LOGGER.error("Failed to load/parse config file", ex);
      return new CreatedFile("Failed to parse config file: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
    }

    // If the user did not specify a filename and the template will not create
    // one, return an error.
    if (userFilename == null && !creator.isFilenameSpecified())
      return new CreatedFile("File name is required for document type " + doctype, GeneratorStatus.BAD_REQUEST, null);

    // contextURI stays null when the config has no folder context; auto-numbering is then skipped
    // because the counter is kept on that folder.
    URI contextURI = null;

    int port = destination.getPort();
    if (port == -1)
      port = Rules.getDefaultPort(destination.getProtocol());

    // Three cases: no context means the requested destination is used; an absolute context without
    // '*' names a fixed folder under the group; any other context is resolved from the destination
    // path.
    String context = creator.getFolderContext();

    // The parent path is decoded, characters not allowed in folder names are replaced with slashes
    // kept, then it is re-encoded, and a trailing slash is removed.
    String escapedParentPath = RuleUtils.replaceNonFolderCharsKeepSlashes(URLCoder.decode(destination.getPath()));
    String encodedParentPath = RuleUtils.URLEncodeFilepath(escapedParentPath);
    String destinationPath = encodedParentPath.replaceAll("/$", "");

    try {
      if (context == null) {
        // A final "/file" segment is appended, as at the other calls, so that every folder on
        // destinationPath is ensured as a parent of that path.
        List<URI>  created = URIRule.ensureFolderURIsExist(db, destination.getProtocol(), destination.getHost(), port, destinationPath + "/file");
        toindex.addAll(created);
      }
      else if (context.indexOf('*') == -1 && context.charAt(0) == '/') { 
        // Worked example: group "dept-team" with context "/reports" gives sitePrefix +
        // "/dept/team/reports"; the requested destination does not affect this path.
        String newpath = TemplateConstants.get("sitePrefix") + '/' + group.getName().replace('-', '/') + context;

        GroupURI guri = null;

        if (group.getFlags() != null && group.getFlags().contains("f"))
          guri = GroupRule.getFolderGroupURI(group);
        else 
          guri = GroupURIRule.getDefaultGroupURI(group);

        newpath = RuleUtils.replaceNonFolderCharsKeepSlashes(newpath).replaceAll("/$", "");

        // The context folder is looked up on the group URI's scheme, host and port, not on the
        // request's destination host.
        contextURI = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), RuleUtils.URLEncodeFilepath(newpath));
        
        if (contextURI == null) {
          List<URI>  created = URIRule.ensureFolderURIsExist(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), newpath + "/file");
          contextURI = created.get(0);
          toindex.addAll(created);
        }

        // The file now goes into the context folder rather than the requested parent.
        destinationPath = contextURI.getPath();
      }
      else {
        // Patterned or relative contexts are matched against the decoded destination path and
        // group name; null means this type cannot be created there.
        String contextFolder = creator.retrieveFolderContext(URLCoder.decode(destination.getPath()), group.getName());

        if (contextFolder == null)
          return new CreatedFile("Unable to create " + doctype + " document in " + destination.getPath(), GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION);

        contextFolder = RuleUtils.replaceNonFolderCharsKeepSlashes(contextFolder).replaceAll("/$", "");

        contextURI = DatabaseQuery.getURIBySchemeHostPortPath(db, destination.getProtocol(), destination.getHost(), port, RuleUtils.URLEncodeFilepath(contextFolder));
        
        if (contextURI == null) {
        List<URI>  created = URIRule.ensureFolderURIsExist(db, destination.getProtocol(), destination.getHost(), port, contextFolder + "/file");
        contextURI = created.get(0);
        toindex.addAll(created);
        }

        destinationPath = contextURI.getPath();
      }

    } catch (DatabaseException ex) {
      LOGGER.error("Failed to retrieve context target URI from DB", ex);
      return new CreatedFile("Failed to retrieve context target URI from DB: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
    }

    // A CreatedFile built with no arguments has status OK, which process checks.
    CreatedFile cf = new CreatedFile();

    Date today = new Date();

    // Set up parameters.
    Map<String, String> parameters = new HashMap<String, String>();
    // Dynamic strings see "ui." keys: ui.title, ui.docid and each template parameter, so
    // "template.client" is available as "ui.client".
    parameters.put("ui.title", title);
    parameters.put("ui.docid", docid);
    if (params != null) {
      for (String pname : params.keySet())
        parameters.put("ui." + pname, params.get(pname));
    }

    // -1 means no auto number; positive values are stored as the folder's counter after
    // validation.
    int number = -1;
    if (creator.hasAutoIncrementNumbering() && contextURI != null) {
      try {
        // The number is computed from the context folder, type, parameters and current date.
        number = creator.computeAutoNumbering(contextURI, doctype, parameters, today, db);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to retrieve auto number from DB", ex);
        return new CreatedFile("Failed to retrieve auto number from DB: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
      } catch (ParseException ex) {
        LOGGER.error("Failed to parse ", ex);
        return new CreatedFile("Failed to retrieve auto number from DB: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }
    }

    // Get document ID
    cf.documentid = docid;

        // A document id pattern in the creation config replaces the user's docid.
        if (creator.getDocumentID() != null) {
          try {
            cf.documentid = DynamicStrings.process(creator.getDocumentID(), parameters, number, today);
          } catch (ParseException ex) {
            LOGGER.error("Failed to parse document ID", ex);
            return new CreatedFile("Failed to parse document ID: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
          }
        }

    // Get document title.
    cf.title = title;
    // Likewise, a title pattern in the config replaces the request title.
    if (creator.getDocumentTitle() != null) {
           try {
          cf.title = DynamicStrings.process(creator.getDocumentTitle(), parameters, number, today);
           } catch (ParseException ex) {
          LOGGER.error("Failed to create document title", ex);
          return new CreatedFile("Failed to create document title: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
        }
      }

    // The file system path of the destination folder under the context path.
    String dadpath = URIRule.getRealPath(Settings.getContextPath(), destinationPath);
    try {
      // The file name comes from the config and may use the auto number, parameters, date or the
      // user's name.
      cf.file = creator.computeDestinationFile(number, dadpath, userFilename, parameters, today);

      // Example: user name "report" and computed file "report-3.psml" differ. Without an auto
      // number, "report.psml" is kept as the original name, and it also becomes the title when
      // none was computed.
      if (userFilename != null && !userFilename.isEmpty() && !(userFilename + ".psml").equals(cf.file.getName())) {
        if (number < 0) {
          cf.originalFileName = userFilename + ".psml";
        }
        if (cf.title == null) {
          cf.title = userFilename + ".psml";
        }
      }
    } catch (ParseException ex) {
      LOGGER.error("Failed to create document file name", ex);
      return new CreatedFile("Failed to create document file name: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
    }

    File dir = cf.file.getParentFile();
    // Missing parent folders are created on disk; failure, or a parent that is not a directory, is
    // a server error.
    if (!dir.exists() && !dir.mkdirs())
      return new CreatedFile("Failed to create parent directory: " + Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR, null);

    if (!dir.isDirectory())
      return new CreatedFile("Parent is not a directory: " + Files.path(new File(Settings.getDocumentPath()), dir), GeneratorStatus.SERVER_ERROR, null);

    // An existing file is refused before creation. createNewFile below also returns false if the
    // file appears in the meantime, which leaves the generic error in place.
    if (cf.file.exists()) {
      return new CreatedFile("The file " + cf.file.getName() + " already exists.", GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_DESTINATION);
    }

    String error = "File creation failed";
    try {
      // The canonical file is used so the relative path computed against dadpath below is
      // consistent.
      cf.file = cf.file.getCanonicalFile();
      if (cf.file.createNewFile())
        error = null;
    } catch (IOException ioe) {
      if (cf.file != null && cf.file.exists()) {
        cf.file.delete();
      }
      if(ioe.getMessage() != null)
        error = ioe.getMessage();
      else
          error = "unkown error when creating file";
    }
    if (error != null)
      return new CreatedFile(error, GeneratorStatus.SERVER_ERROR, null);

    // cf.path is the URI's path.
    String relativePath = Files.path(new File(dadpath), cf.file);
    // A leading separator is dropped so the URI path gets exactly one slash after destinationPath.
    if (relativePath.charAt(0) == File.separatorChar)
      relativePath =  relativePath.substring(1);
    // Separators become "/", the name is URL-encoded, and encoded slashes are turned back into "/"
    // so subfolders stay path segments.
    cf.path = destinationPath + '/' + URLCoder.encode(relativePath.replace(File.separatorChar, '/')).replaceAll("%2F", "/");

    // Templates are found in the group owner's "standard" kit resources, with the type's template
    // tried first and the default type's template as a fallback.
    KitResources resources = new KitResources(new Kit(group.getOwnerDirectory(), "standard"), new File(Settings.getContextPath()));
    File template = resources.findFile("psml/" + doctype + "/document-template.psml");
    if (template == null || !template.exists())
      template = resources.findFile("psml/default/document-template.psml");

    StringWriter contentsWriter = new StringWriter();
    try {
      PrintWriter page = new PrintWriter(contentsWriter);
      // The empty file was already created, so it is removed when no template exists.
      if (template == null || !template.exists()) {
        cf.file.delete();
        return new CreatedFile("Could not find Document template: psml/" + doctype + "/document-template.psml", GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
      }

      Processor processor = new Processor(StandardCharsets.UTF_8);

      // With fail-on-error, template problems raise TemplateException, which removes the file
      // below.
      processor.setFailOnError(true);

      Map<String, String> processParams = new HashMap<>();
      // User template parameters go in first and the "ps." values after, so a "template.ps.title"
      // parameter, arriving as "ps.title", is overwritten.
      processParams.putAll(params);

      processParams.put("ps.title", cf.title);
      processParams.put("ps.filename", cf.file.getName());
      processParams.put("ps.description", description);
      processParams.put("ps.author", MemberRule.getFullName(mem));
      processParams.put("ps.docid", cf.documentid);
      processParams.put("ps.group", group.getName());
      processParams.put("ps.path", cf.path);
      // The three date forms are all taken from the same instant used for numbering and dynamic
      // strings.
      processParams.put("ps.currentdate", ISO8601.format(today.getTime(), ISO8601.CALENDAR_DATE));
      processParams.put("ps.currentdatetime", ISO8601.format(today.getTime(), ISO8601.DATETIME));
      processParams.put("ps.currenttime", ISO8601.format(today.getTime(), ISO8601.TIME));

      // Output goes to memory first; the file is written only after the template is processed
      // successfully.
      processor.process(new InputSource(template.toURI().toASCIIString()), page, processParams);

      // The file content is written as UTF-8, matching the bytes kept for mediation.
      PrintWriter filewriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cf.file), StandardCharsets.UTF_8));
      try {
        filewriter.write(contentsWriter.toString());
      } finally {
        filewriter.close();
      }
    } catch (TemplateException ex) {
      cf.file.delete();
      return new CreatedFile("Failed to create content: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, URIErrorID.INVALID_PSML_CONFIG_FILE);
    } catch (IOException ex) {
      cf.file.delete();
      // I/O errors are rethrown after the partly written file is removed.
      throw ex;
    }

    String contents = contentsWriter.toString();
    // These bytes are what process feeds to the xref mediator.
    cf.content = contents.getBytes(StandardCharsets.UTF_8);

    // Validation runs on the in-memory text, not on the written file.
    ValidationResult result = validateContents(group.getOwnerDirectory(), contents, doctype);

    if (!result.validated) {
      LOGGER.warn("new file could not be validated because no schema/schematron was found.");
    }

    // An invalid document is removed from disk and reported as a bad request with the combined
    // errors.
    if (result.errors != null) {
      cf.file.delete();
      return new CreatedFile("The document could not be created as it is not valid: \n" + result.errors, GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_PSML_CONFIG_FILE);
    }

    // Now that validation has succeeded,
    // update the counter on the context folder
    if (number > 0) {
      if (contextURI != null) {
        try {
          // The counter is stored on the context folder per document type, so numbering continues
          // from this value.
          PSMLFileCreator.setAutonumbering(contextURI, doctype, number, mem, db);
        } catch (DatabaseException ex) {
          LOGGER.debug("Failed to set counter on parent folder", ex);
          cf.file.delete();
          return new CreatedFile("Failed to set counter " + number + " on parent folder: " + ex.getMessage(), GeneratorStatus.SERVER_ERROR, null);
        }
      }
    }

    // Example: type "default" gives "psml--" and type "report" gives "psml-report-".
    cf.behavior = "psml-" + ("default".equals(doctype) ? "" : doctype) + "-";

    return cf;
  }

  /**
   * Indicates whether the document type is a single folder name.
   */
  private static boolean isDocumentTypeName(String doctype) {
    // Accepts only a single folder-like name: "report" passes, while null, "a/b", "a\\b", "." and
    // ".." fail.
    return doctype != null
        && doctype.indexOf('/') == -1
        && doctype.indexOf('\\') == -1
        && !".".equals(doctype)
        && !"..".equals(doctype);
  }

  // Result of createPSMLFile: on success it carries the path, behavior, title, document id,
  // content bytes and file. On failure only the message, status and optional error id are set.
  private static final class CreatedFile {
    private String path = null;
    private String behavior = null;
    private String title = null;
    private String documentid = null;
    private byte[] content = null;
    private File file = null;
    /**
     * Set only when the computed file name differs from the user's name and no auto number was
     * used.
     */
    private String originalFileName = null; 
    
    private String message = null;
    private URIErrorID error = null;
    private GeneratorStatus status = GeneratorStatus.OK;

    public CreatedFile() {
    }
    
    /**
     * Used for failures; the remaining fields stay null, so callers must check status before using
     * them.
     */
    public CreatedFile(String err, GeneratorStatus s, URIErrorID id) {
      this.message = err;
      this.status = s;
      this.error = id;
    }
  }
}
