/*
 * Registers an external URL as a URI for the request's group, either creating a new URI or reusing
 * and unarchiving an existing one. getPermissionCheck forbids URLs that URIRule does not classify
 * as external; otherwise it returns a ViewMemberCheck built from the member and an EditURICheck on
 * the group. process validates the optional size and normalizes the URL. It then decides whether
 * the member may edit the shared URI itself or only the group's GroupForURI record, and writes
 * title, description, labels and folder flag to that one. After committing, it records the change,
 * optionally emails a notification, and prints a uri-creation XML element describing the outcome.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator that can be used to create external URIs.
 *
 * <p>The following parameters are required:
 * <ul>
 *   <li>url: the URL to add as a URI</li>
 * </ul>
 *
 * <p>The following parameters can be passed to set the attributes of the URI:
 * <ul>
 *   <li>title: the title for the link</li>
 *   <li>description: a description for the link</li>
 *   <li>folder: whether the external URI is a folder</li>
 *   <li>labels: the labels to apply to this uri (default none)</li>
 *   <li>notify: the notification email to be sent</li>
 * </ul>
 */
@Requires(database=true, member=true, group=true,
          parameters={"url"})
public final class CreateExternalURI implements Generator, SingleCheck {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreateExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String url = req.getParameter(StandardParameters.url);
    try {
      if (!URIRule.isExternal(RuleUtils.URLEncodeNormalize(url), req.getDatabase()))
        return new ForbiddenCheck();
    } catch (MalformedURLException ex) {
      // A malformed URL gets no permission check, so the request reaches process, which rejects it
      // as BAD_REQUEST with INVALID_URL.
      return new NoCheck();
    }
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String urlString = req.getParameter(StandardParameters.url, null);
    String title = req.getParameter(StandardParameters.title, null);
    String description = req.getParameter(StandardParameters.description, null);
    String sizeString = req.getParameter(StandardParameters.size, null);
    String mediatype = req.getParameter(StandardParameters.mediatype, null);
    String folder = req.getParameter(StandardParameters.folder, null);
    String labels = req.getParameter(StandardParameters.labels, null);
    String notify = req.getParameter(StandardParameters.notify, "silent");

    // -1 stands for "no size". A supplied value that is unparsable (e.g. "abc") or negative (e.g.
    // "-5") also ends at -1 and is rejected. An absent size stays -1 without error.
    long size = -1L;
    if (sizeString != null) {
      try {
        size = Long.valueOf(sizeString);
      } catch (NumberFormatException ex) {
        size = -1L;
      }
      if (size < 0) {
        LOGGER.error("Invalid size for URL: {}", sizeString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
        return;
      }
    }

    // Basic information
    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member author = req.getMember();

    // Load the permissions
    Permissions perm;
    try {
      perm = CustomFactory.getPermissions();
    } catch (FactoryException ex) {
      throw new GeneratorException(ex);
    }

    while (urlString.endsWith("/"))
      urlString = urlString.substring(0, urlString.length() - 1);

    // Normalize the URL, keeping the original path only if it differs
    URL url;
    String originalPath = null;
    try {
      url = RuleUtils.URLEncodeNormalize(urlString);
      // The path from URLEncodeNormalize(urlString, false) is kept only when it differs from the
      // normalized path. It is later passed to addURIHistoryXLink as the creation history's
      // original path.
      originalPath = RuleUtils.URLEncodeNormalize(urlString, false).getFile();
      if (originalPath.equals(url.getFile()))
        originalPath = null;
    } catch (MalformedURLException ex) {
      LOGGER.error("Invalid url parameter '{}'", urlString);
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "Invalid url parameter. " + ex.getMessage());
      return;
    }

    // Check permission to create/update URI
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    // uriOwner decides, for every attribute below, whether the value goes on the shared URI or
    // only on this group's GroupForURI.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new EditURICheck(group, urlString));
    URI uri = URIRule.getURIByURL(db, url);
    GroupForURI gfu = null;
    boolean existinguri = uri != null;
    boolean existinggfu = false;
    // Four outcomes for an existing URI: archived and not owner gives an error; archived and owner
    // unarchives the URI and clears the group record's archive flag; live with a live group record
    // gives an error; live with an archived group record unarchives that record.
    if (uri != null) {
      gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
      if (uri.isArchived()) {
        if (!uriOwner) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "There is already an archived URI with the URL " + urlString + " (" + uri.getId() + ")");
          return;
        } else {
          uri.setArchived(Boolean.FALSE);
          if (gfu != null) {
            existinggfu = true;
            gfu.setArchived(null);
          }
        }
      } else if (gfu != null) {
        existinggfu = true;
        if (!gfu.isArchived()) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL, "There is already a URI with the URL " + urlString + " (" + uri.getId() + ")");
          return;
        }
        gfu.setArchived(Boolean.FALSE);
      }
    }
    // Any group record still held here was archived before this call, because a live one returned
    // an error above.
    boolean unarchived = gfu != null;

    if (uri == null) {
      // Only the URL and the final true flag are given, and the other fields are filled in below.
      // A null result is reported as SERVER_ERROR.
      uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, null, url, null,
          null, null, null, null, true);
      if (uri == null) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create External URI");
        return;
      }
    }

    if (uriOwner) {
      uri.setSize(size);
      uri.setType(mediatype);
    }
    if (gfu == null) {
      gfu = GroupForURI.create(db);
      gfu.setGroup(group);
      gfu.setURI(uri);
    }
    // Empty strings are ignored like absent ones, so an existing title or description is never
    // blanked.
    if (title != null && !title.isEmpty()) {
      if (uriOwner) {
        uri.setUserTitle(title);
      } else {
        gfu.setTitle(title);
      }
    }
    if (description != null && !description.isEmpty()) {
      if (uriOwner) {
        uri.setDescription(description);
      } else {
        gfu.setDescription(description);
      }
    }
    if (labels != null) {
      if (uriOwner) {
        // Owners get the comma-separated labels split onto the URI; otherwise the raw string is
        // stored on the group record.
        Labels.setLabels(uri, labels.split(","));
      } else {
        gfu.setLabels(labels);
      }
    }
    final String trueString = "true";
    // The folder flag is only set on a record first created in this request; an existing URI or
    // group record keeps its flag. Values other than "true" and "false" are ignored.
    if (trueString.equals(folder)) {
      if (uriOwner) {
        if (!existinguri)
          uri.setFolder(Boolean.TRUE);
      } else {
        if (!existinggfu)
          gfu.setFolder(Boolean.TRUE);
      }
    } else if ("false".equals(folder)) {
      if (uriOwner) {
        if (!existinguri)
          uri.setFolder(Boolean.FALSE);
      } else {
        if (!existinggfu)
          gfu.setFolder(Boolean.FALSE);
      }
    }
    // An existing group record, found above, is not inserted again.
    if (!existinggfu)
      gfu.insert(db);

    URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), originalPath, "creation", null, db);
    URIRule.ensureFolderExternalURIsExist(db, uri, group);
    // The URI and group record are committed before notification, so an EmailException below only
    // sets a response flag.
    req.getTransaction().commitAndStart();

    // Notify the changes
    ChangesManager.getInstance().createURI(db, uri, Collections.singletonList(group));

    boolean emailFailed = false;
    boolean emailDelayed = false;
    // The default "silent" sends nothing; "announce" sets the announce argument; any other value
    // sends a plain notification. emailDelayed is the negation of the sender's result.
    if (!"silent".equals(notify)) {
      try {
        emailDelayed = !Emails.sendNewExternalURI(db, author, gfu, true, "announce".equals (notify), req.getParameter(StandardParameters.notify_async, false));
      } catch (EmailException ex) {
        LOGGER.error("URL Creation email failed: {}", ex.getMessage(), ex);
        emailFailed = true;
      }
    }
    // CREATED is returned even when an existing URI was reused or the email failed; those cases
    // show as attributes on uri-creation.
    res.setStatus(GeneratorStatus.CREATED);

    // Return the xml for that new URI
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("uri-creation");
    if (existinguri)
      xml.attribute("existing", trueString);
    if (unarchived)
      xml.attribute("unarchived", trueString);
    if (emailFailed)
      xml.attribute("notification-email-failed", trueString);
    if (emailDelayed)
      xml.attribute("notification-email-delayed", trueString);
    URIXMLPrinter.toXMLExternal(uri, gfu, xml);
    xml.closeElement();
  }

}
