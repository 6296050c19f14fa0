/*
 * Moves a fragment of the request's URI into a section or next to another fragment, then replies
 * with the moved fragment's new XML. The move is delegated to Structure.moveFragment, with the
 * position parameters packed into one array. A failed result becomes a BAD_REQUEST message naming
 * what was not found, and a FoundationException becomes a SERVER_ERROR. On success, the URI's
 * last-modified time is updated, the transaction is committed and restarted, the edit groups are
 * notified of the change, and the fragment's content is read back through a
 * DocumentContentResolver.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator used to move a fragment.
 *
 */
@Requires(uri=true, group=true, member=true, parameters="fragment")
public final class MoveFragment implements Generator, SingleCheck {

  /**
   * Logger destination.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MoveFragment.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The member check is combined with the right to add edit XLinks on the URI in the request's
    // group.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Get parameters
    String fragment = req.getParameter(StandardParameters.fragment);
    String section = req.getParameter(StandardParameters.section);
    String beforefragment = req.getParameter(StandardParameters.beforefragment);
    String afterfragment = req.getParameter(StandardParameters.afterfragment);

    // At least one target position is required; with none, the request is rejected before anything
    // is touched.
    if (section == null && beforefragment == null && afterfragment == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing parameter: one of 'section', 'beforefragment' or 'afterfragment' is required");
      return;
    }

    Member author = req.getMember();
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // The array's order is fragment, section, afterfragment, beforefragment, which differs from
    // the order the parameters are read, and Structure.moveFragment receives them by position.
    String[] moveDetails = { fragment, section, afterfragment, beforefragment };

    try {
      Structure.MoveResult move = Structure.moveFragment(moveDetails, uri, group, author, db);
      if (move != Structure.MoveResult.SUCCESS) {

        String msg  = "";
        // For FRAG_AND_TARGET_NOT_FOUND with fragment 3 and afterfragment 5, the message is
        // "fragment not found with ID 3 and target fragment not found with ID 5".
        if (move == Structure.MoveResult.FRAG_NOT_FOUND || move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND) {
          msg += "fragment not found with ID "+fragment;
        }

        if (move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND)
          msg += " and ";

        if (move == Structure.MoveResult.TARGET_NOT_FOUND || move == Structure.MoveResult.FRAG_AND_TARGET_NOT_FOUND) {
          // The target is named with afterfragment first, then beforefragment, then section.
          if (afterfragment != null) {
            msg += "target fragment not found with ID "+afterfragment;

          } else if (beforefragment != null) {
            msg += "target fragment not found with ID "+beforefragment;

          } else {
            msg += "section not found with ID "+section;
          }
        }

        res.setError(GeneratorStatus.BAD_REQUEST, msg);
        return;
      }
    } catch (FoundationException ex) {
      LOGGER.error("Failed to update URI structure XLink", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to update URI's structure: "+ex.getMessage());
      return;
    }

    // Updating this time also changes the ETag that ListStructureEdits and ListFragmentEdits
    // derive from the URI's last-modified time.
    uri.setLastModified(new Date());

    // Commit after the move, before doing subsequent queries
    req.getTransaction().commitAndStart();

    // Notify repository of change
    Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    // Every group allowed to edit the URI is notified through the changes manager.
    ChangesManager.getInstance().modifyURI(db, uri, grps);

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("fragment-move");

    // provide the new XML data of the moved fragment
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // The resolver is limited to the moved fragment, with fragment info included.
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    String new_content;
    try {
      new_content = IOUtils.toString(resolver.getContent(req.getDatabase()), StandardCharsets.UTF_8);
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: "+ex.getMessage());
      return;
    }
    if (new_content != null && !new_content.isEmpty()) {
      // The XML declaration is removed so the content can be embedded in fragment-move; "<?xml
      // version=\"1.0\"?><fragment/>" becomes "<fragment/>".
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>", "");
    } else {
      // Empty or null content is replaced by an empty document-fragment element, so fragment-move
      // always contains a child.
      new_content = "<document-fragment/>";
    }
    xml.writeXML(new_content);

    xml.closeElement();
  }

}
