/*
 * Clears the archived state of an external URI in the request's group and writes the result as
 * XML, optionally also clearing it for archived external URIs below it on the same scheme, host,
 * port and path. getPermissionCheck only admits external URIs whose editor has edit rights on the
 * group. process then runs a finer edit check on each URI to decide whether the flag is cleared
 * for the URI as a whole or only for this group. Every unarchive commits and restarts the request
 * transaction, then reports the change to ChangesManager for the affected groups.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * process reads the database, member, group and URI from the request without null checks, so all
 * four must be present.
 */
@Requires(database = true, member = true, group = true, uri = true)
public final class UnarchiveExternalURI implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(UnarchiveExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // We can only unarchive external URIs
    if (!URIs.isExternal(req.getURI()))
      return new ForbiddenCheck();
    // This check covers only the group; the per-URI edit right is tested later in process and only
    // changes how the flag is cleared.
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {
    // params
    boolean descendants = req.getParameter(StandardParameters.descendants, false);
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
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
    // uriOwner is true when the member may edit this specific URI, which lets unarchiveURI clear
    // the URI-wide flag instead of only the group link.
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm,
        new EditURICheck(group, uri));
    // The XML is collected in memory and copied to the response printer only after all unarchiving
    // has returned normally.
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("uri-unarchive");
    GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
    LOGGER.debug("Unarchiving URL {}", gfu.getURI().getId());
    this.unarchiveURI(gfu, uriOwner, db, tr);
    URIXMLPrinter.toXMLExternal(gfu.getURI(), gfu, xml);
    if (descendants) {
      Collection<GroupForURI> gfus = DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(db,
          group.getId(), uri.getScheme(), uri.getHost().getName(), uri.getPort(),
          uri.getPath(), null, true, true, true, false, 1, -1);
      for (GroupForURI agfu : gfus) {
        // Only descendants that are still archived are changed and printed, so active ones never
        // appear in the output.
        if (URIRule.isExternalArchived(agfu.getURI(), agfu)) {
          // Edit rights are checked again for each descendant.
          this.unarchiveURI(agfu, PermissionManager.check(author.getId(), userdetails, db, perm,
              new EditURICheck(group, agfu.getURI())), db, tr);
          URIXMLPrinter.toXMLExternal(agfu.getURI(), agfu, xml);
        }
      }
    }
    xml.closeElement();
    XMLWriter output = new XMLWriterImpl(res.getPrinter());
    output.writeXML(xml.toString());
  }

  private void unarchiveURI(GroupForURI gfu, boolean owner, Database db, Transaction tr)
      throws QueryFailedException, StartTransactionException, CommitTransactionException {
    LOGGER.debug("Unarchiving URL {}", gfu.getURI().getId());
    if (owner) {
      // An owner clears the flag on the URI itself and resets the group link's own flag to null
      // rather than false.
      gfu.getURI().setArchived(Boolean.FALSE);
      gfu.setArchived(null);
    } else {
      // Without edit rights on the URI, only this group's link is marked unarchived and the
      // URI-wide flag stays as it was.
      gfu.setArchived(Boolean.FALSE);
    }
    // Each URI is committed on its own, so a later failure in the descendant loop does not undo
    // URIs already unarchived.
    tr.commitAndStart();
    Collection<Group> groups = new ArrayList<>();
    if (!groups.contains(gfu.getGroup())) {
      groups.add(gfu.getGroup());
    }
    if (owner) {
      // When the URI-wide flag changed, every group linked to the URI is notified, except for the
      // link being processed, and each group is listed at most once.
      List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, gfu.getURI().getId());
      for (GroupForURI other : gfus) {
        if (!gfu.getId().equals(other.getId())) {
          if (!groups.contains(other.getGroup())) {
            groups.add(other.getGroup());
          }
        }
      }
    }
    ChangesManager.getInstance().modifyURI(db, gfu.getURI(), groups);
  }
}
