package com.obvavik.psml;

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
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.psml.FragmentEditor.Status;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * This generator shares an edit to the end of a fragment.<br>
 *
 * <u>Parameters</u><br>
 * - uri: The uriid of the document to edit.<br>
 * - groupid: The groupid of the document to edit.<br>
 * - editid: the r_xlink_id of the edit to share to the end of the fragment.<br>
 * - lastmodified: last-modified date of the edit to be updated, if specified. ISO 8601 compliant.<br>
 *
 * <p>Access Requirements:<br>
 * - Group Access: Edit<br>
 * - Member Access: View<br>
 */
@Requires(uri=true, group=true, member=true, parameters={ "editid" })
public final class ShareEdit implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI(), true));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    // A missing editid becomes -1. Any lookup that finds no xlink is reported as not found.
    Long editid = req.getParameter(StandardParameters.editid, (long) -1);

    // Get XLink
    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // Only the exact roles "Documentation" and "Documentation-Hidden" are accepted.
    if (edit == null || (!"Documentation".equals(edit.getContentRole()) && !"Documentation-Hidden".equals(edit.getContentRole()))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit was not found with ID: " + editid);
      return;
    }

    // Check the edit is for the same resource
    URI uri = req.getURI();
    Date previousModified = uri.getLastModified();
    Group group = req.getGroup();
    Member member = req.getMember();
    Locator loc = LocatorRule.getLocatorByXLink(db, edit);
    // The edit must belong to the requested URI. Otherwise it is reported as not found.
    if (!uri.equals(URIRule.getURIByLocator(db, loc))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Edit with this ID not found on URI: " + editid);
      return;
    }

    // Test for editing clash
    if (PSML.editClash(loc, req.getGroup(), req.getParameter(StandardParameters.lastmodified), db, res))
      return;

    // Sharing the edit
    String fragment = loc.getFragment();

    // The fragment comes from the edit's locator, not from a parameter. shareEdit receives the
    // response, so on any status other than OK this method writes nothing more. That includes
    // notification statuses, unlike PutFragment.
    FragmentEditor editor = PSML.shareEdit(res, db, uri, fragment, edit, group, member);
    if (editor.getStatus() != Status.OK)
      return;

    // Committed only on OK, and before indexing and reading back.
    req.getTransaction().commitAndStart();

    // Index it
    PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Sharing");

    // Returning status
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), req.getGroup().getName());
    // Unlike the other fragment generators, no transclusion or draft content is requested.
    resolver.setFragment(fragment);
    resolver.setFragmentInfo(true);
    resolver.setPSMLFormat(true);
    InputStream in = null;
    String new_content;
    try {
      in = resolver.getContent(req.getDatabase());
    } catch (URIException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load document's content: " + ex.getMessage());
      return;
    }
    try {
      new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } finally {
      in.close();
    }

    // Remove XML declaration to be added inside pseder.error
    if (new_content != null && !new_content.isEmpty()) {
      // Removes the XML declaration so the content can be nested inside edit-sharing.
      new_content = new_content.replaceAll("<\\?xml(.*?)\\>","");
    } else {
      new_content = "<document-fragment/>";
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // No status attributes are written here, since only OK reaches this point.
    xml.openElement("edit-sharing");
    xml.writeXML(new_content);
    xml.closeElement();
  }

}
