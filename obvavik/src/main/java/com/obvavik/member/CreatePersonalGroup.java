/*
 * Returns the current member's personal group, creating it on first use along with the personal
 * project, default documents, cross-references and document structure. process resolves the member
 * project and creates the personal project from it, then looks up the personal group. Only when
 * that lookup returns null does it create the group and, if the group has a default URI, its
 * default documents. Each new .xml or .psml document goes through an XRefMediator, and its
 * structure is saved as an XLink. The transaction is then committed and change events are raised,
 * and the resulting group is written out.
 */
package com.obvavik.member;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.psml.Structure;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create the personal group of the current member, along with its personal project.
 *
 * <p>Returns the newly created group, or the existing personal group.
 */
@Requires(member=true, database=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class CreatePersonalGroup implements Generator, SingleCheck {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CreatePersonalGroup.class);

  /**
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the member themselves or an administrator passes this check.
    return new ViewMemberCheck(req.getMember());
  }

  // Failures while creating default documents, resolving content, mediating xrefs or saving
  // structure are only logged and do not stop the request, so the group is still returned.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, IOException, DatabaseException {
    // Get member
    Member member = req.getMember();

    // Get DB
    Database db = req.getDatabase();

    // Get the member project and the personal project
    Group memberProject = GroupRule.getMemberProject(db); // throw exception?
    // createMemberPersonalProject is called on every request, before the group lookup, so it runs
    // even when the personal group already exists.
    Group project = GroupRule.createMemberPersonalProject(db, member, memberProject); // throw exception?

    // If group already exists
    Group grp = GroupRule.getMemberPersonalGroup(db, member);
    // An existing personal group skips all creation and is written out unchanged.
    if (grp == null) {

      // if doesn't exist, create group
      grp = GroupRule.createMemberPersonalGroup(db, member, project);

      GroupURI guri = GroupURIRule.getDefaultGroupURI(grp);
      // Without a default group URI, the new group is returned with no default documents and no
      // change events.
      if (guri != null) {

        Collection<URI> created = null;
        try {
          // On failure, created stays null, so the document loop, the commit and the change events
          // below are all skipped.
          created = GroupRule.createDefaultDocuments(grp, member, db);
        } catch (FoundationException ex) {
          // TODO throw exception?
          LOGGER.error("Failed to create default documents: {}", ex);
        }

        // Filter created docs; if psml or xml, create xlink etc
        if (created != null) {
          for (URI uri : created) {
            String[] fn = URIRule.getFilename(uri);
            // Only files whose second filename part is exactly .xml or .psml are mediated; the
            // other created documents are still reported as changes below.
            if (!".xml".equals(fn[1]) && !".psml".equals(fn[1])) {
              continue;
            }

            XRefMediator mediator = new XRefMediator(grp, uri, member, null, uri.getDateCreated(), db);
            mediator.setCreateEdit(true);
            mediator.setFailOnFirstError(false);
            mediator.setBuildStructure(true);
            try {
              DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), grp.getName());
              // Content is read by URI id within the group name. If resolving or mediating fails,
              // the structure step below still runs with whatever the mediator holds.
              mediator.mediateNewDocument(resolver.getContent(db));
            } catch (URIException ex) {
              LOGGER.error("Unable to resolve document", ex);
            } catch (XRefException ex) {
              LOGGER.error("Unable to resolve xrefs", ex);
            }

            // Create the structure info in the DB
            try {
              Structure.createStructureXLink(mediator.getStructureXML(), uri, grp, member, uri.getDateCreated(),
                  "Document Create", db);
            } catch (DatabaseException ex) {
              LOGGER.error("Failed to create structure in DB", ex);
            }
          }

          // Commits the work so far and opens a new transaction, so change events are raised only
          // after the group and documents are stored.
          req.getTransaction().commitAndStart();
          ChangesManager changes = ChangesManager.getInstance();
          changes.createGroup(db, grp);
          for (URI uri : created) {
            changes.createURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
          }
        }

      }

    }

    // return group
    UniversalPrinter out = res.getUniversalWriter();
    out.writeGroup(grp);
    out.flush();

  } // end process

}
