/*
 * Creates a version for the requested URI: in the background for a folder, or at once for any
 * other URI type. process validates notify and treats any member who is not a contributor of the
 * group as a reviewer. It then branches on the URI type. For a folder it starts a
 * CreateVersionThread and replies 202 with the thread's XML. Otherwise it may resolve a
 * publication XLink, creates the version XLink, commits and tells ChangesManager. Both branches
 * fill one string buffer, which is printed at the end.
 */
package com.obvavik.version;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.thread.CreateVersionThread;

import java.io.IOException;
import java.util.Date;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(uri = true, group = true, database = true, member = true, parameters = {"name"})
public final class CreateVersion implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateVersion.class);

  /**
   * Check the user has sufficient privileges to add version
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // No version id is looked up here; access rests on viewing the member and adding versions to
    // the request's group and URI.
    return new ViewMemberCheck(req.getMember(), new AddVersionCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // get environment
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    Database db = req.getDatabase();

    // get parameters
    String title = req.getParameter(StandardParameters.name);
    String content = req.getParameter(StandardParameters.description, null);
    String labels = req.getParameter(StandardParameters.labels, null);
    // Notify defaults to silent when the parameter is absent; the value is validated below.
    String notify_param = req.getParameter(StandardParameters.notify, "silent");
    // publicationid is optional. The folder branch passes the raw string to the thread, and the
    // document branch resolves it itself.
    String pubid = req.getParameter(StandardParameters.publicationid, null);

    // check notification parameter
    final Notify notify = Notify.fromString(notify_param);
    // UNKNOWN and MINIMAL are both refused with a 400 before any lookup or write.
    if (notify == Notify.UNKNOWN || notify == Notify.MINIMAL) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The notify parameter is invlaid.");
      return;
    }

    // Identifying that the user is a reviewer or not
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    // Anyone who is not a contributor for the request's group counts as a reviewer. The flag
    // reaches both the thread and createVersionXLink, and it drives the notify-param-ignored
    // attribute for ANNOUNCE requests.
    boolean isReviewer = !MemberRule.isContributorForGroup(userdetails, req.getGroup().getName());

    // This namespace-unaware buffer is shared by both branches and is written to the response
    // once, at the end.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);

    // --------------------------------------------------------------------------------

    // Creating Version for a folder
    if ("folder".equals(uri.getType())) {
      // Labels are split on commas, so "a,b" gives two labels; a missing labels parameter stays
      // null rather than becoming an empty list.
      CreateVersionThread.Version version = new CreateVersionThread.Version(title, member, new Date(), isReviewer, group, content, labels == null ? null : Strings.split(labels, ','), notify, pubid);
      CreateVersionThread thread = new CreateVersionThread(member.getUsername(), group, uri, version);

      ProcessManager manager = ProcessManager.getInstance();
      // The thread runs asynchronously, so the response describes the started job, not a finished
      // version; hence 202 Accepted below.
      manager.start(thread);

      xml.openElement("version-creation");
      thread.toXML(xml);
      xml.closeElement();

      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {

      // --------------------------------------------------------------------------------

      // Creating Version for a document

      // get any publicationid parameter
      XLink pubXLink = null;
      // The publication is looked up by id on the URI's host. An unknown id is not an error here;
      // pubXLink simply stays null.
      if (pubid != null) {
        Publication publication = DatabaseQuery.getPublicationByPublicationIDHost(db, pubid, uri.getHost());
        pubXLink = publication == null ? null : DatabaseQuery.getXLinkById(db, publication.getXLinkId());
      }

      // create version XLink
      XLink xl = null;
      String warning = null;
      try {
        // The last argument reads notify_async, which defaults to false.
        xl = XLinkRule.createVersionXLink(db, uri, title, pubXLink, member, new Date(), labels == null ? null : Strings.split(labels, ','), content, group, notify, isReviewer,
            req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        // EmailException carries the XLink that was already created, so the version is kept and
        // the response gets a warning attribute instead of an error.
        xl = ex.getXLink();
        warning = "Your version has been added, however it could not be emailed to other group members. Please copy the contents of this page and send it to the system administrator of this web site.\n\nError: " + ex.getMessage();
      } catch (FoundationException ex) {
        LOGGER.error("Failed to create version", ex);
        // Let's return a 400
        res.setError(GeneratorStatus.BAD_REQUEST, RuleUtils.defaultValue(ex.getMessage(), "An error occurred"));
        return;
      }
      // This guards against a null XLink, whether it came from createVersionXLink or from the
      // EmailException.
      if (xl == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create version XLink");
        return;
      }

      xml.openElement("version-creation", true);
      if (warning != null)
        xml.attribute("warning", warning);

      // Provide information to user if the notify parameter was reset
      if (notify == Notify.ANNOUNCE && isReviewer)
        xml.attribute("notify-param-ignored", "true");

      // print version
      PSMLContentBuilder.version(xl, xml);

      // The element is closed before the commit, so the XML is complete even though it is printed
      // only after ChangesManager has been told.
      xml.closeElement();

      // commit changes to database
      req.getTransaction().commitAndStart();

      // inform external applications of the change
      ChangesManager.getInstance().createVersion(db, uri, xl, GroupRule.getEditGroups(db, group, uri));
    }

    // --------------------------------------------------------------------------------

    res.getPrinter().print(xml.toString());

  }

}
