package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.FragmentIDsLoader;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Updates URI structure.
 *
 * <h3>URI Parameters</h3>
 *
 * <div class="desktop_table">
 *  <table>
 *   <thead>
 *    <tr>
 *     <th>Name</th>
 *     <th width="100%">Remark</th>
 *    </tr>
 *   </thead>
 *   <tbody>
 *    <tr>
 *     <td nowrap><span class="nolink">none</span></td>
 *     <td>Uses the URI and group provided by the fully qualified path.</td>
 *    </tr>
 *   </tbody>
 *  </table>
 * </div>
 *
 * <h3>Query Parameters</h3>
 *
 * <p><span class="nolink">none</span></p>
 *
 * <h3 id="body">Body</h3>
 *
 * <p><strong>Request:</strong> The content of the structure.</p>
 * <p><strong>Response:</strong> The new structure.</p>
 *
 * <h3>Example</h3>
 *
 * <p><strong>Request:</strong><br/>
 * <code>/workspace/procedures/proc/proc-12345</code>
 * <pre>
 * &lt;structure&gt;
 *   &lt;section fragment='f1' title="Section 1"&gt;
 *     &lt;section fragment='f2' title="Subsection 1A"&gt;
 *     &lt;section fragment='f3' title="Subsection 1B"&gt;
 *     &lt;section fragment='f4' title="Subsection 1C"&gt;
 *       &lt;section fragment='f5' title="Subsection 1CC"&gt;
 *     &lt;section fragment='f6' title="Subsection 1D"&gt;
 *       &lt;section fragment='f7' title="Subsection 1DD"&gt;
 *   &lt;section fragment='f8' title="Section 2"&gt;
 *   &lt;section fragment='f9' title="Section 3"&gt;
 *     &lt;section fragment='f10' title="Subsection 3A"&gt;
 *       &lt;section fragment='f11' title="Subsection 3AA"&gt;
 *     &lt;section fragment='f12' title="Subsection 3B"&gt;
 *   &lt;section fragment='f12' title="Section 4"&gt;
 * &lt;/structure&gt;
 * </pre>
 */
@Requires(uri=true, group=true, member=true)
public final class PutStructure implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(PutStructure.class);

  public static final String PSML_STRUCTURE_SCHEMA = "/com/obvavik/psml/psml-structure.xsd";

  /**
   * Returns the check on the URI to edit and the link status.
   *
   * @param req    The request
   *
   * @return a permission check.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

// ======================================================================================
// SERVLET HANDLER METHOD
// ======================================================================================

  /**
   * Executes the HTTP request.
   *
   * @param req the generator request.
   *
   * @throws DatabaseException If there is any problem accessing the database.
   * @throws IOException       If there is any problem performing any IO operation.
   */
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    URI uri = req.getURI();
    if (!URIRule.isPSML(uri) || uri.isExternal()) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.UNSUPPORTED_MEDIA_TYPE, "URI must be an internal PSML document");
      return;
    }

    String newStructure = req.getContent();

    // Validate structure
    try {
      String err = XMLHelpers.validateXmlFileWithSchema(newStructure,
          "ps://com/obvavik/psml/psml-structure.xsd", null);
      // An empty string from the validator means the structure matches the schema.
      if (!err.isEmpty()) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STRUCTURE_INVALID, "Structure is invalid: " + err);
        return;
      }
    } catch (SAXException | IOException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.STRUCTURE_INVALID, "Failed to validate structure: " + ex.getMessage());
      return;
    }

    Member author = req.getMember();
    Database db = req.getDatabase();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    try {
      // The current structure xlink's timestamp is compared with the lastmodified value the client
      // sent. On a clash this method returns without an error of its own.
      XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
      if (PSML.structureClash(structure, req.getParameter(StandardParameters.lastmodified), res)) return;
      InputStream oldStructure = Structure.getStructureContent(structure, uri, group, db);

      // Compare old structure with new structure
      FragmentIDsLoader loader = new FragmentIDsLoader();
      // Both old and new structures are reduced to ordered lists of fragment IDs for the
      // add/remove comparison.
      XMLUtils.parse(oldStructure, loader);
      List<String> oldFragmentIDs = loader.getFragmentIDs();
      FragmentIDsLoader newLoader = new FragmentIDsLoader();
      XMLUtils.parse(new ByteArrayInputStream(newStructure.getBytes(StandardCharsets.UTF_8)), newLoader);
      List<String> newFragmentIDs = newLoader.getFragmentIDs();

      // Update the structure
      XLinkRule.createStructureXLink(uri, group, db, newStructure, author, null, "Structure Edit");

      // Make sure the new fragment IDs exist
      for (String frag : newFragmentIDs) {
        // Check whether fragment ID exists yet
        if (oldFragmentIDs.contains(frag)) continue;
        // The 'default' fragment ID is reserved
        if ("default".equalsIgnoreCase(frag)) {
          // Only newly added IDs are checked here. An ID already present in the old structure is
          // skipped at the contains check above, even if it is "default".
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID, "Fragment ID 'default' is invalid");
          return;
        }
        // Check if the case of the fragment is mismatched
        for (Iterator<Locator> i = uri.getLocatorsCol(Predicates.predicateLocatorFragment(db, frag)).iterator(); i.hasNext(); ) {
          Locator loc = i.next();
          String existing = loc.getFragment();
          // Rejects an ID that differs from an existing locator only by case. For example, "Intro"
          // is rejected when "intro" exists.
          if (frag.equalsIgnoreCase(existing) && !frag.equals(existing)) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_CASE_MISMATCH, "Cannot change case of existing fragment ID: " + existing);
            return;
          }
        }
        // Restore the fragment or create an empty one
        revertFragment(group, uri, frag, author, db);
      }
      // Removal runs only after every new ID has been restored or created. An ID present in both
      // lists is left untouched, and the contains comparison is case-sensitive.
      for (String frag : oldFragmentIDs) {
        if (newFragmentIDs.contains(frag)) continue;
        archiveFragment(group, uri, frag, author, db);
      }

    } catch (FoundationException | ProcessException ex) {
      LOGGER.error("Failed to update URI structure", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, "Failed to update URI structure: " + ex.getMessage());
      return;
    }

    uri.setLastModified(new Date());
    // Successfully added the structure and updated the database
    req.getTransaction().commitAndStart();
    Publications.updateURI(uri);
    ChangesManager.getInstance().modifyURI(db, uri, DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));

    // Send the response
    XMLWriter xml = res.getXMLWriter();
    // The response echoes the request body as sent, not a reload from the database.
    xml.writeXML(newStructure);
  }

  /**
   * Revert a fragment to its last edited version, or create a stub.
   *
   * @param group    The group the fragment belongs to
   * @param uri      The URI containing the fragment
   * @param fragment The fragment ID
   * @param author   The member performing the action
   * @param db       The database
   *
   * @throws DatabaseException If there is any problem interacting with the database.
   * @throws IOException       If there is any problem performing any IO operation.
   */
  private void revertFragment(Group group, URI uri, String fragment, Member author, Database db)
      throws DatabaseException, IOException {
    // Find the existing edit for this fragment
    XLink edit = DatabaseQuery.getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
        db, uri, group, fragment, true, false, false, null, null, null);
    // Uses the first content of the last edit, or null when there is no edit or it has no content.
    Content content = edit != null && edit.getContents().hasNext() ? edit.getContents().next() : null;
    // Create or edit the fragment, using contents of the previous edit
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
    // Without a previous edit the fragment gets no labels, no fragment type and the PSML content
    // type.
    String[] labels = edit != null ? Labels.getLabels(edit) : new String[0];
    String fragType = edit != null ? PSMLContentUtils.getFragmentType(edit) : null;
    String contentType = content != null ? content.getType() : "application/vnd.obvavik.psml+xml";
    // Non-PSML content is wrapped in media-fragment: XML media types go in raw, all others are
    // escaped. PSML uses the previous data, or a "<fragment/>" stub when no edit exists. The
    // contentType defaults mean content is always non-null on the media branch.
    editor.edit(db, !"application/vnd.obvavik.psml+xml".equals(contentType) ?
        "<media-fragment>" + (RuleUtils.isXMLMediaType(contentType) ? content.getData() : XML.escape(content.getData())) + "</media-fragment>" :
        content != null ? content.getData() : "<fragment/>", contentType, fragType, labels, false);
    // Check status and handle any errors
    FragmentEditor.Status status = editor.getStatus();
    // Any status other than OK aborts the structure update with the collected errors.
    if (status != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }
      // The status text is followed by the errors joined with newlines. For example, errors "a"
      // and "b" give "<status>: a\nb". With no errors, only the status text is used. substring(1)
      // drops the leading newline.
      String messages = status + (msg.length() > 0 ? ": " + msg.substring(1) : "");
      throw new DatabaseException(messages);
    }
  }

  /**
   * Archives a fragment.
   *
   * @param group    The group the fragment belongs to
   * @param uri      The URI containing the fragment
   * @param fragment The fragment ID
   * @param author   The member performing the action
   * @param db       The database
   *
   * @throws DatabaseException If there is any problem interacting with the database.
   * @throws IOException       If there is any problem performing any IO operation.
   */
  private void archiveFragment(Group group, URI uri, String fragment, Member author, Database db)
      throws DatabaseException, IOException {
    // Delete the fragment
    FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
    editor.delete(db);
    // Check status and handle any errors
    FragmentEditor.Status status = editor.getStatus();
    if (status != FragmentEditor.Status.OK) {
      StringBuilder msg = new StringBuilder();
      for (String message : editor.getErrors()) {
        msg.append("\n");
        msg.append(message);
      }
      // Same message format as in revertFragment.
      String messages = status + (msg.length() > 0 ? ": " + msg.substring(1) : "");
      throw new DatabaseException(messages);
    }
  }

}
