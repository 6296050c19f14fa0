/*
 * Archives an external URI for one group and, when asked, every URI found beneath it, then replies
 * with XML listing each one. Only external URIs pass the permission check. Ownership is tested per
 * URI with PermissionManager, and archiveURI uses it to choose between archiving the URI itself
 * and archiving only this group's link. The reply is built in memory and written to the response
 * printer at the end.
 */
package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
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
 * A generator to archive an external URI resource or folder.
 *
 * <p>This generator allow a group administrator to archive an external URI for the given group.
 *
 * <p>Result (success) is:
 * <pre>
 * &lt;uri-archive&gt;
 *   &lt;uri id="1234" uriid="5678" type="file" scheme="http" server="example.org" port="80" path="/folder/file.typ" filename="file.typ">
 *     &lt;created by="username" date="2013-01-01 12:01:01.002+0000"/&gt;
 *     &lt;modified by="username" date="2013-02-02 13:02:02.003+0000"/&gt;
 *     &lt;groupuri-status created="true" synced="true" deleted="true" archived="false"/&gt;
 *     &lt;group id="2468"/&gt;
 *   &lt;/uri&gt;
 * &lt;/uri-archive&gt;
 * </pre>
 *
 *
 */
@Requires(database=true, member=true, group=true, uri=true)
public final class ArchiveExternalURI implements Generator, SingleCheck {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveExternalURI.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Non-external URIs are refused outright. External ones get an ArchiveURICheck built from the
    // group alone, while ownership of each URI is tested inside process.
    if (!URIs.isExternal(req.getURI())) return new ForbiddenCheck();
    else return new ArchiveURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // The descendants parameter defaults to false, so only the requested URI is archived unless it
    // is set.
    boolean descendants = req.getParameter(StandardParameters.descendants, false);
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    URI uri = req.getURI();
    Group group = req.getGroup();
    Member author = req.getMember();

    // What permissions are we using?
    Permissions perm;
    try {
      // PermissionManager.check below needs this permissions object. A FactoryException becomes a
      // GeneratorException before any URI is changed.
      perm = CustomFactory.getPermissions();
    } catch (FactoryException ex) {
      throw new GeneratorException(ex);
    }
    // Get user details
    UserDetails userdetails = SecurityUtils.getUserDetails(db, false, req.getMember().getId());
    // Does the user own the URI?
    boolean uriOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new ArchiveURICheck(uri, group));

    // Build the outcome
    XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("uri-archive");

    // The group's link to the URI holds the group-level archived flag, and it is what archiveURI
    // updates and the printer reports.
    GroupForURI gfu = DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId());
    LOGGER.debug("Archiving URL {}", gfu.getURI().getId());
    // Archive it!
    archiveURI(gfu, uriOwner, db, tr);
    URIXMLPrinter.toXMLExternal(gfu.getURI(), gfu, xml);

    if (descendants) {
      // Descendants are looked up within the same group, using the request URI's scheme, host,
      // port and path. An empty result leaves the reply with a single uri element.
      Collection<GroupForURI> gfus = DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(db, group.getId(), uri.getScheme(),
          uri.getHost().getName(), uri.getPort(), uri.getPath(), null, false, false, true, false, 1, -1);
      // Ownership is checked again for each descendant.
      for (GroupForURI agfu : gfus) {
        boolean descendantOwner = PermissionManager.check(author.getId(), userdetails, db, perm, new ArchiveURICheck(agfu.getURI(), group));
        // Archive it!
        archiveURI(agfu, descendantOwner, db, tr);
        URIXMLPrinter.toXMLExternal(agfu.getURI(), agfu, xml);
      }
    }
    xml.closeElement();
    XMLWriter output = new XMLWriterImpl(res.getPrinter());
    output.writeXML(xml.toString());
  }

  /**
   * An owner archives the URI itself and clears the link's own flag; anyone else flags only their
   * group's link.
   */
  private void archiveURI(GroupForURI gfu, boolean owner, Database db, Transaction tr) throws QueryFailedException, StartTransactionException, CommitTransactionException {
    // Archive it!
    LOGGER.debug("Archiving URL {}", gfu.getURI().getId());
    if (owner) {
      gfu.getURI().setArchived(Boolean.TRUE);
      gfu.setArchived(null);
    } else {
      gfu.setArchived(Boolean.TRUE);
    }
    // The flag changes go through commitAndStart before the change notice below is sent.
    tr.commitAndStart();
    Collection<Group> updateGroups = new ArrayList<>();
    updateGroups.add(gfu.getGroup());

    // Archiving the URI itself affects every group linked to it, so owners notify them all. A URI
    // linked to groups A, B and C and archived through A's link notifies A, B and C; a non-owner
    // notifies only A.
    if (owner) {
      // check if any other group URIs are sharing this
      List<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, gfu.getURI().getId());
      for (GroupForURI other : gfus) {
        // Links are compared by id so the request's own group, already added, is not added a
        // second time.
        if (!gfu.getId().equals(other.getId())) {
          updateGroups.add(other.getGroup());
        }
      }
    }
    ChangesManager.getInstance().archiveURI(db, gfu.getURI(), updateGroups);
  }

}
