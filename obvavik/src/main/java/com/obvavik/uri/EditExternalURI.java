/*
 * Handles a request to edit an external URI that is already stored, either as its owner or as a
 * member of one of the groups linked to it. getPermissionChecks rejects non-external targets and
 * URLs, then requires edit rights on the request group and on every named group that can be found.
 * process can move the URI, and the external URIs beneath its path, to a new URL, and can update
 * its size, type and group links. setCommonFields then writes title, description, labels and
 * folder flag. After that, process records history and modification times, commits, reports the
 * change, may send email, and writes the result as XML.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.Requires;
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
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.common.util.Rules;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.PSML;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator responsible for editing an existing external URI.
 *
 */
@Requires(member=true,database=true,group=true,uri=true)
public final class EditExternalURI implements Generator, MultipleCheck {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditExternalURI.class);

  /**
   * A URL that cannot be parsed is let through here so that process can reject it with a specific
   * error; only a URL that parses but is not external is forbidden at this stage.
   */
  @Override
  public List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException {
    // Verify that URI is external
    if (!URIs.isExternal(req.getURI()))
      return Collections.<PermissionCheck>singletonList(new ForbiddenCheck());
    // Verify that the URL is valid
    String url = req.getParameter(StandardParameters.url);
    try {
      if (url != null && !URIRule.isExternal(RuleUtils.URLEncodeNormalize(url), req.getDatabase()))
        return Collections.<PermissionCheck>singletonList(new ForbiddenCheck());
    } catch (MalformedURLException ex) {
      // Invalid URLs are reported when the request is processed
      LOGGER.debug("Invalid url parameter {}", url);
    }
    // When the target and URL pass, the list holds the edit check on the request group, wrapped in
    // a member view check, plus one plain edit check per group named in either group parameter.
    List<PermissionCheck> checks = new ArrayList<PermissionCheck>();
    // URI edit
    checks.add(new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup())));
    // Both parameters are joined with a comma, so when both are missing or empty the string is
    // just "," with length 1 and the loop is skipped. Empty pieces from the join or from doubled
    // commas are ignored.
    String groupsString = req.getParameter(StandardParameters.groups,"") + "," + req.getParameter(StandardParameters.descendant_groups, "");
    if (groupsString.length() > 1) {
      for (String groupIDorName : groupsString.split(",")) {
        if (!groupIDorName.isEmpty()) {
          // Names or IDs that match no group add no check here; process rejects them later with
          // NOT_FOUND.
          Group gp = GroupRule.getGroup(req.getDatabase(), groupIDorName);
          if (gp != null)
            checks.add(new EditURICheck(gp));
        }
      }
    }
    return checks;
  }

  /**
   * Parameters left null mean that field is untouched, while an empty string clears it.
   * somethingChanged gates the timestamps, commit, change reporting and email, and
   * uriMetadataChanged gates the history entry.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    String urlString = req.getParameter(StandardParameters.url, null);
    String title = req.getParameter(StandardParameters.title);
    String description = req.getParameter(StandardParameters.description);
    String sizeString = req.getParameter(StandardParameters.size);
    String mediatype = req.getParameter(StandardParameters.mediatype);
    String folder = req.getParameter(StandardParameters.folder);
    String labelsString = req.getParameter(StandardParameters.labels);
    String groupsString = req.getParameter(StandardParameters.groups);
    String descendantGroupsString = req.getParameter(StandardParameters.descendant_groups);
    // Only "silent", the default, suppresses email; "announce" and any other value send one.
    String notify = req.getParameter(StandardParameters.notify, "silent");
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = req.getGroup();

    Member author = req.getMember();

    Permissions perm;
    try {
      perm = CustomFactory.getPermissions();
    } catch (FactoryException ex) {
      throw new GeneratorException(ex);
    }
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    // uriOwner decides whether edits apply to the shared URI record or only to this group's
    // GroupForURI overrides. A URL change, size, media type and extra group links are only
    // possible for owners.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new EditURICheck(group, uri));
    String originalPath = null;
    boolean somethingChanged = false;
    Collection<GroupForURI> descendants = null;

    if (urlString != null && uriOwner) {
      while (urlString.endsWith("/"))
        urlString = urlString.substring(0, urlString.length()-1);
      URL url;
      try {
        url = RuleUtils.URLEncodeNormalize(urlString);
        // The path is normalized a second time with the boolean flag set to false. It is kept only
        // when it differs from the encoded path, and that difference later forces a history entry
        // carrying it.
        originalPath = RuleUtils.URLEncodeNormalize(urlString, false).getFile();
        if (originalPath.equals(url.getFile()))
          originalPath = null;
      } catch (MalformedURLException ex) {
        LOGGER.error("Invalid url parameter {}", urlString);
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL);
        return;
      }
      URI otheruri = URIRule.getURIByURL(db, url);

      // If the URL already belongs to another URI the edit fails. If it belongs to this same URI,
      // the location is left as it is and only the other fields are processed.
      if (otheruri != null && !otheruri.getId().equals(uri.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL,
                "There is already a URI with the URL " + urlString);
        return;
      } else if (otheruri == null) {
        // The old path length is taken before setPath overwrites it and is used to rebase each
        // descendant path. For example, with old path "/docs" (5 characters) and new path
        // "/manual", "/docs/a.html" becomes "/manual" + "/a.html".
        int oldPathLength = uri.getPath().length();
        if (descendants == null) {
          // The descendants are queried with the URI's current scheme, host, port and path, so
          // this must run before those fields are overwritten below.
          descendants = DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(db,
                  group.getId(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(),
                  null, true, true, true, false, 1, -1);;
        }
        String uriHost = url.getHost();
        Host host = DatabaseQuery.getHostByName(db, uriHost);
        // A host name not yet known is created so the moved URI has a Host record to point to.
        if (host == null)
          host = HostRule.createHost(db, uriHost, true);
        uri.setScheme(url.getProtocol());
        // java.net.URL reports -1 when no port is written in the URL, so the scheme's default port
        // is stored instead.
        uri.setPort(url.getPort() == -1 ? Rules.getDefaultPort(url.getProtocol()) : url.getPort());
        uri.setPath((url.getFile() == null || url.getFile().isEmpty()) ? "/" : url.getFile());
        uri.setHost(host);
        for (GroupForURI agfu : descendants) {
          URI auri = agfu.getURI();
          String newPath = uri.getPath() + auri.getPath().substring(oldPathLength);
          otheruri = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), host.getName(), uri.getPort(), newPath);
          // A descendant whose rebased URL is already taken by a different URI aborts the whole
          // edit with EXISTING_URL. A match with the descendant itself means its location is
          // unchanged, so it is left alone.
          if (otheruri != null && !otheruri.getId().equals(auri.getId())) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.EXISTING_URL,
                    "There is already a URI with the URL " + URIRule.getURIString(otheruri));
            return;
          } else if (otheruri == null) {
            auri.setScheme(uri.getScheme());
            auri.setPort(uri.getPort());
            auri.setPath(newPath);
            auri.setHost(host);
          }
        }
        // Runs after the new scheme, host, port and path are set on the URI.
        URIRule.ensureFolderExternalURIsExist(db, uri, group);
        somethingChanged = true;
      }
    }

    // A path that differs only in encoding counts as a metadata change even when setCommonFields
    // changes nothing.
    boolean uriMetadataChanged = originalPath != null;
    if (uriOwner) {
      // -1 stands for "no size given". An unparsable value is mapped to -1 so that it falls into
      // the same rejection as a negative one; for example "abc" and "-5" both give INVALID_SIZE.
      long size = -1;
      if (sizeString != null) {
        try {
          size = Long.valueOf(sizeString);
        } catch (NumberFormatException ex) {
          size = -1;
        }
        if (size < 0) {
          LOGGER.error("Invalid size for URL: {}", sizeString);
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_SIZE);
          return;
        }
      }
      if (mediatype != null) {
        // An empty mediatype clears the stored type rather than being saved as an empty string.
        mediatype = mediatype.isEmpty()?null: mediatype;
        if (areDifferent(mediatype, uri.getType())) {
          uri.setType(mediatype);
          somethingChanged = true;
        }
      }
      // The size is written when none is stored yet or when it differs; a size of 0 is accepted.
      if (size >= 0 && (uri.getSize() == null || size != uri.getSize())) {
        uri.setSize(size);
        somethingChanged = true;
      }
      // Each group is linked directly to this URI. A missing link is inserted and counts as a
      // change. An existing link is only unarchived, which does not count as a change.
      if (groupsString != null) {
        for (String groupIDorName : groupsString.split(",")) {
          Group gp = GroupRule.getGroup(db, groupIDorName);
          if (gp == null) {
            res.setError(GeneratorStatus.NOT_FOUND, "Invalid group name or ID " + groupIDorName);
            return;
          }
          GroupForURI othergfu = DatabaseQuery.getGroupForURI(db, gp.getId(), uri.getId());
          if (othergfu == null) {
            othergfu = GroupForURI.create(db);
            othergfu.setGroup(gp);
            othergfu.setURI(uri);
            othergfu.insert(db);
            somethingChanged = true;
          } else {
            othergfu.setArchived(null);
          }
        }
      }
      if (descendantGroupsString != null) {
        List<Group> groups = new ArrayList<Group>();
        // Every name is resolved before any link is written, so one unknown group stops the
        // request before any descendant gets a new link.
        for (String groupIDorName : descendantGroupsString.split(",")) {
          Group gp = GroupRule.getGroup(db, groupIDorName);
          if (gp == null) {
            res.setError(GeneratorStatus.NOT_FOUND, "Invalid group name or ID " + groupIDorName);
            return;
          }
          groups.add(gp);
        }
        // The descendant list from the URL change is reused if it was already fetched; otherwise
        // it is queried from the URI's current location.
        if (descendants == null) {
          descendants = DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(db,
                  group.getId(), uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath(),
                  null, true, true, true, false, 1, -1);;
        }
        // Every descendant is linked to every listed group. For example, 3 descendants and 2
        // groups lead to 6 lookups, and a link is inserted for each pair that has none.
        for (GroupForURI agfu : descendants) {
          for (Group gp : groups) {
            GroupForURI othergfu = DatabaseQuery.getGroupForURI(db, gp.getId(), agfu.getURI().getId());
            if (othergfu == null) {
              othergfu = GroupForURI.create(db);
              othergfu.setGroup(gp);
              othergfu.setURI(agfu.getURI());
              othergfu.insert(db);
              somethingChanged = true;
            } else {
              othergfu.setArchived(null);
            }
          }
        }
      }
    }

    // The request group must already link to the URI, because group-level edits, timestamps and
    // the XML output all go through this link.
    GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
    if (gfu == null) {
      LOGGER.error("Found external URI with no GroupForURI! (uri: {}, group: {})", uri.getId(), group.getId());
      res.setError(GeneratorStatus.SERVER_ERROR, "Found external URI with no GroupForURI! (uri: " + uri.getId() + ", group: " + group.getId() + ")");
      return;
    }
    // Index 0 of the result reports any change and index 1 reports a change to owner-level
    // metadata.
    boolean[] changed = setCommonFields(uri, gfu, db, author, uriOwner, title, description, labelsString, folder);
    somethingChanged = somethingChanged || changed[0];
    uriMetadataChanged = uriMetadataChanged || changed[1];

    if (uriMetadataChanged)
      URIRule.addURIHistoryXLink(uri, author, null, originalPath, null, null, db);

    // The URI's own modification time is only touched by owners, while the group link's time is
    // set on every change.
    if (somethingChanged) {
      Date now = new Date();
      if (uriOwner) {
        uri.setLastModified(now);
      }
      gfu.setModified(now);
    }

    boolean emailFailed = false;
    boolean emailDelayed = false;
    if (somethingChanged) {
      // The edits are committed and a new transaction started after cross-reference times are
      // updated and before change reporting, indexing and email run.
      URIRule.updateLastModifedForXRefs(uri, new Date(), db);
      req.getTransaction().commitAndStart();
      Collection<Group> modified = new ArrayList<Group>();
      modified.add(group);
      // An owner edit changes the shared URI, so every other group linked to it is reported as
      // modified too; a non-owner edit only reports the request group.
      if (uriOwner) {
        List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, uri.getId());
        for (GroupForURI other : gfus) {
          if (!gfu.getId().equals(other.getId()))
            modified.add(other.getGroup());
        }
      }
      ChangesManager.getInstance().modifyURI(db, uri, modified);
      PSML.indexXRefSourceTargetURIs(db, uri, "External URI modification");
      if (!"silent".equals(notify)) {
        try {
          // A false return from the mail call is reported as a delayed email. A failure is logged
          // and reported in the XML instead of failing the request.
          emailDelayed = !Emails.sendNewExternalURI(db, author, gfu, false, "announce".equals(notify), req.getParameter(StandardParameters.notify_async, false));
        } catch(EmailException ex) {
          LOGGER.error("URL Edit email failed: {}", ex.getMessage(), ex);
          emailFailed = true;
        }
      }
    }

    // The output element carries the email flags only when they are true, followed by the URI as
    // seen through the request group's link.
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("uri-modification");
    if (emailFailed)
      xml.attribute("notification-email-failed", "true");
    if (emailDelayed)
      xml.attribute("notification-email-delayed", "true");
    URIXMLPrinter.toXMLExternal(uri, gfu, xml);
    xml.closeElement();
  }

  /**
   * Owners write the shared URI value and reset the group's override to null; non-owners write
   * only the group override. An empty string becomes null, which clears the value. Title,
   * description and label changes by owners also flag metadata, while folder changes never do.
   */
  private boolean[] setCommonFields(URI uri, GroupForURI gfu, Database db, Member author,
                  boolean uriOwner, String title, String description, String labelsString, String folder) {
    boolean somethingChanged = false;
    boolean metadataChanged = false;
    if (title != null) {
      String thetitle = title.isEmpty() ? null : title;
      if (uriOwner) {
        if (areDifferent(thetitle, uri.getUserTitle())) {
          uri.setUserTitle(thetitle);
          gfu.setTitle(null);
          somethingChanged = true;
          metadataChanged = true;
        }
      } else {
        if (areDifferent(thetitle, gfu.getTitle())) {
          gfu.setTitle(thetitle);
          somethingChanged = true;
        }
      }
    }
    if (description != null) {
      String thedescription = description.isEmpty() ? null : description;
      if (uriOwner) {
        if (areDifferent(thedescription, uri.getDescription())) {
          uri.setDescription(thedescription);
          gfu.setDescription(null);
          somethingChanged = true;
          metadataChanged = true;
        }
      } else {
        if (areDifferent(thedescription, gfu.getDescription())) {
          gfu.setDescription(thedescription);
          somethingChanged = true;
        }
      }
    }
    // An empty labels string becomes a null array, which clears the labels; a null string leaves
    // them untouched.
    String[] labels = labelsString != null && !labelsString.isEmpty() ? labelsString.split(",") : null;
    if (labelsString != null) {
      if (uriOwner) {
        if (Labels.labelsAreDifferent(labels, Labels.getLabels(uri))) {
          Labels.setLabels(uri, labels);
          gfu.setLabels(null);
          somethingChanged = true;
          metadataChanged = true;
        }
      } else {
        if (Labels.labelsAreDifferent(labels, Labels.getLabels(gfu))) {
          // Non-owners store the raw comma-separated string on the group link rather than the
          // split array.
          gfu.setLabels(labelsString);
          somethingChanged = true;
        }
      }
    }
    // Only "true", "false" and "inherit" have an effect; any other value leaves the folder flag as
    // it is.
    if ("true".equals(folder)) {
      if (uriOwner) {
        if (!uri.isFolder()) {
          uri.setFolder(Boolean.TRUE);
          gfu.setFolder(null);
          somethingChanged = true;
        }
      } else {
        if (!gfu.isFolder()) {
          gfu.setFolder(Boolean.TRUE);
          somethingChanged = true;
        }
      }
    } else if ("false".equals(folder)) {
      if (uriOwner) {
        if (uri.isFolder()) {
          uri.setFolder(Boolean.FALSE);
          gfu.setFolder(null);
          somethingChanged = true;
        }
      } else {
        if (gfu.isFolder()) {
          gfu.setFolder(Boolean.FALSE);
          somethingChanged = true;
        }
      }
    } else if ("inherit".equals(folder)) {
      // "inherit" removes the group's folder override whether or not the user owns the URI.
      if (gfu.getFolder() != null) {
        gfu.setFolder(null);
        somethingChanged = true;
      }
    }
    return new boolean[] {somethingChanged, metadataChanged};
  }

  /**
   * A null-safe inequality: two nulls are equal, and null against a value is different in either
   * order.
   */
  private boolean areDifferent(String first, String second) {
    return (first == null && second != null) || (first != null && !first.equals(second));
  }

}
