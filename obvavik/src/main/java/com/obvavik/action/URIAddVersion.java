/*
 * Creates a new version for each URI of a batch as a "Documentation-Version" XLink that carries
 * the title, the text content, the properties and the labels, then attaches it to the URI. init
 * reads the request parameters once, requires a group and a title, and decides whether
 * notifications are sent. process calls addVersion and reports the outcome, committing and
 * recording the change only when the version was kept. complete closes the change batch that init
 * opened.
 */
package com.obvavik.action;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkChanges;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action to create a new version.
 *
 */
public final class URIAddVersion implements Action<URI> {

  /**
   * Java logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIAddVersion.class);

  /**
   * Default max number of versions for which notifications can be sent.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  private String _batch = "Adding version";

  /**
   * Stays SILENT unless the batch is small enough for the notify parameter to be read.
   */
  private Notify notify = Notify.SILENT;

  private String[] labels = null;

  private String title = null;

  private String properties = null;

  private String content = null;

  private Group group = null;

  /**
   * Kept so that addVersion can look up the authenticated member.
   */
  private ActionProcessor<URI> processor = null;

  /**
   * @see com.obvavik.action.Action#permissionCheck(com.obvavik.db.model.DBObject)
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new AddVersionCheck(this.group, uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.processor = parent;
    // Get group
    String groupNameOrID = parent.getParameter("group");
    try {
      // The group is required, so a group that cannot be resolved fails init and stops the batch.
      this.group = GroupRule.getGroup(db, groupNameOrID);
      if (this.group == null) throw new ActionException("Failed to load group "+groupNameOrID);
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+groupNameOrID, ex);
    }

    // Get notify
    int maxPSML = GlobalSettings.get("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
    // With the default limit of 20, a batch of 20 IDs honours the notify parameter, while 21 IDs
    // forces SILENT; unknown notify values also fall back to SILENT.
    if (parent.getTotalIDs() <= maxPSML) {
      this.notify = Notify.fromString(parent.getParameter(StandardParameters.notify.getName()));
      if (this.notify == Notify.UNKNOWN)
        this.notify = Notify.SILENT;
    }
    // Get content
    this.content = parent.getParameter("content");
    // Get labels
    String labelsStr = parent.getParameter("labels");
    // An empty labels string is treated the same as no labels.
    if (labelsStr != null && labelsStr.length() > 0)
      this.labels = Strings.split(labelsStr, ',');
    // Get properties
    this.properties = parent.getParameter("properties");
    Map<String, List<String>> props = ObjectProperties.toMap(this.properties);
    if (this.labels != null) {
      // put replaces any "label" entry from the properties parameter, so properties with label=x
      // combined with labels "a,b" end up with label a,b.
      props.put("label", Arrays.asList(this.labels));
    }
    this.properties = ObjectProperties.toString(props);
    // Get title
    this.title = parent.getParameter("title");
    // Each parameter error shown here is raised before startBatch, so a failed init leaves no
    // batch open.
    if (this.title != null && this.title.length() > 0) {
      // Initialise the batch
      ChangesManager.getInstance().startBatch(db, this._batch);
    } else
      throw new ActionException("title parameter is missing.");
  }

  /**
   * @see com.obvavik.action.Action#complete(com.obvavik.db.Database,
   *      org.obvavik.xmlwriter.XMLWriter)
   */
  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction transaction, URI uri, XMLWriter xml) throws ActionException {
    try {
      try {
        xml.openElement("action", true);
        XLink release = null;
        // Add version
        VersionResult result;
        // On FoundationException the error is reported and the method returns; the finally block
        // still closes the action element, and nothing is committed for this URI.
        try {
          result = addVersion(db, uri);
        } catch (FoundationException ex) {
          ActionUtils.xmlError(xml, "Unknown error when creating version", ex);
          return;
        }
        // Version added, report result and create changes
        if (result.error_title == null) {
          xml.element("title", "Version created");
          xml.element("status", "success-reload");
          xml.element("message", "The version has been created.");
        } else {
          ActionUtils.xmlError(xml, result.error_title, result.error_message);
        }
        // result.xl is set whenever addVersion returns normally, so the ID is written even for a
        // rolled-back version.
        xml.element("xlinkid", result.xl.getId().toString());
        // A rolled-back version is neither committed nor recorded as a change, whereas a version
        // whose email failed is still released.
        release = result.rolledBack ? null : result.xl;
        URIXMLPrinter.toXML(uri, xml);
        if (release != null) {
          // Committing before createVersion keeps each URI's version in its own transaction.
          transaction.commitAndStart();
          Collection<Group> groups = XLinkRule.getGroups(release);
          ChangesManager.getInstance().createVersion(db, this._batch, uri, release, groups);
        }
      } catch (StartTransactionException e) {
        ActionUtils.xmlError(xml, "Failed to start transaction", e);
      } catch (CommitTransactionException e) {
        ActionUtils.xmlError(xml, "Failed to commit transaction", e);
      } catch (DatabaseException e) {
        ActionUtils.xmlError(xml, "Failed to execute transaction", e);
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write response", e);
    }
  }

  /**
   * Builds and inserts the XLink, links it to the URI and then processes the change. A non-SUCCESS
   * status or a DatabaseException during processing rolls the change back and sets rolledBack. An
   * EmailException only sets the error text and keeps the version.
   */
  private VersionResult addVersion(Database db, URI uri) throws FoundationException, DatabaseException {
    VersionResult result = new VersionResult();
    XLinkChanges xl_change = new XLinkChanges(uri, false);
    // Create new XLink and add to URI
    Date createdate = new Date();
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Version");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(this.title);
    xl.setMember(DatabaseQuery.getMemberById(db, this.processor.getMemberID()));
    xl.setDate(createdate);
    xl.setProperties(this.properties);

    // Add groups
    Collection<Group> grps = GroupRule.getEditGroups(db, this.group, uri);
    result.isPublic = XLinkRule.addGroups(db, xl, grps);

    // Add content to XLink
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(this.content));
    xl.addContents(cont);

    // Create XLink
    xl = xl.insert(db);
    result.xl = xl;

    // Add XLink to URI
    XLinkRule.addXLink(db, xl, uri, "default", null);
    uri.setLastModified(createdate);

    // update changes
    xl_change.addXLinkChange(xl, "added", this.notify);

    // Apply changes
    try {
      xl_change.process(db);
      if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.error("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
        result.error_title = "Version could not be submitted";
        // When the change gives no status message, a generic one is used.
        result.error_message = RuleUtils.defaultValue(xl_change.getStatusMessage(), "A processing error occured");
        xl_change.rollback(db);
        result.rolledBack = true;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Database error when processign XLink change: {}", ex.getMessage());
      result.error_title = "Version could not be submitted";
      result.error_message = RuleUtils.defaultValue(ex.getMessage(), "A database error occured");
      xl_change.rollback(db);
      result.rolledBack = true;
    } catch (EmailException ex) {
      result.error_title = "Comment could not be emailed";
      result.error_message = "Your version has been added, however it could not be emailed to other group members."
          + " Please copy the contents of this page and send it to the system administrator of this web site."
          + "\n\nError: " + ex.getMessage();
    }
    return result;
  }

  /**
   * Carries the outcome of addVersion back to process: the XLink, whether it was rolled back, and
   * the error title and message to report.
   */
  private static class VersionResult {
    private String error_title = null;
    private String error_message = null;
    private boolean isPublic = false;
    private XLink xl = null;
    private boolean rolledBack = false;
  }
}
