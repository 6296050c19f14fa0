/*
 * Shares the latest edits of one document in one group. It reads the structure XML from the
 * group's structure XLink, or from the document content when there is none, and collects the
 * fragment IDs from it. A structure XLink whose title does not start with "Share" is replaced by a
 * new shared copy. Then the latest edit of each fragment is shared unless its title already starts
 * with "Share". When any edit was shared, the transaction is committed and change batches are
 * recorded. The response is an edit-sharing element with the results.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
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
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.xref.XRef;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Shares the latest edits of all of a document's fragments and its structure.
 */
@Requires(uri=true,group=true,member=true)
public final class ShareLatestEdits implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // The view-member check wraps the add/edit XLinks check for the request's group and URI.
    return new ViewMemberCheck(req.getMember(), new AddEditXLinksCheck(req.getGroup(), req.getURI(), true));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Transaction tr = req.getTransaction();
    URI uri = req.getURI();
    // This is captured before anything is changed, so the later content-item query can select
    // XLinks whose status changed after this moment.
    Date previousModified = uri.getLastModified();
    Group group = req.getGroup();
    Member member = req.getMember();
    // Try to get the document's structure XLink
    XLink structure = DatabaseQuery.getXLinkURIStructure(db, uri, group, null);
    // get the structure XML - either from structure XLink or PSML
    InputStream ins;
    if (structure != null) {
      // Only the first content of the structure XLink is read, and it is converted to UTF-8 bytes
      // for the SAX parser.
      ins = new ByteArrayInputStream(structure.getContents().next().getData().getBytes(StandardCharsets.UTF_8));
    } else {
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      try {
        ins = resolver.getContent(db);
      } catch (URIException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to resolve document: " + ex.getMessage());
        return;
      }
    }
    // load the fragment IDs from the structure
    PSMLFragmentIDLoader loader = new PSMLFragmentIDLoader();
    try {
      // If parsing fails, the generator returns a server error before any XLink is touched. The
      // finally block closes the stream on both paths.
      XMLHelpers.parse(ins, loader);
    }catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document's content: " + ex.getMessage());
      return;
    } finally {
      ins.close();
    }
    // convert the current structure XLink into share type XLink (if it's not already)
    boolean structure_shared = false;
    // A null title counts as not yet shared. Any title starting with "Share" marks the XLink as
    // already shared, and it is left as it is.
    if (structure != null && (structure.getContentTitle() == null || !structure.getContentTitle().startsWith("Share"))) {
      // Find the current structure XLinks and make sure they are Old
      Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, "default");
      // Every structure XLink on the "default" fragment locator that is not already Old is marked
      // Old. After that, a copy with the same data is created under the title "Share Document
      // Structure".
      Iterator<LocatorForXLink> it = loc.getXLinksForLocator(Predicates.predicateLocatorForXLinkByContentrolesAndNotStatuses(db,
          new String[]{"Documentation-Structure"}, new String[]{"Documentation-Old"}));
      while (it.hasNext()) {
        LocatorForXLink llink = it.next();
        XLink xl = llink.getXLink();
        xl.setStatus("Documentation-Old");
      }
      XLinkRule.createStructureXLink(uri, group, db, structure.getContents().next().getData(), member, null, "Share Document Structure", true);
      structure_shared = true;
    }

    // go through all fragments and get the latest edits
    int edits_shared = 0;
    // This holds the editor from the most recent shared edit. A non-null value later signals that
    // at least one edit was shared.
    FragmentEditor editor = null;
    List<String> fragments = loader.getFragmentIDs();
    for (String fragment : fragments) {
      XLink edit = DatabaseQuery.getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(db, uri, group, fragment, false, false, null, null, null);
      // Edits that are already shared are skipped, so they are not counted in edits_shared.
      if (edit != null && (edit.getContentTitle() == null || !edit.getContentTitle().startsWith("Share"))) {
        editor = PSML.shareEdit(res, db, uri, fragment, edit, group, member);
        edits_shared++;
        // On the first status that is not OK, the transaction is aborted and the method returns
        // without writing the edit-sharing element. Edits shared earlier in the loop are part of
        // that aborted transaction.
        if (editor.getStatus() != FragmentEditor.Status.OK) {
          tr.abort();
          return;
        }
      }
    }

    // If fragment edits were shared commit the changes then update ContentItem locators
    if (editor != null) {
      // The commit happens only when an edit was shared. A structure conversion on its own does
      // not reach this commit here.
      tr.commitAndStart();

      ChangesManager changes = ChangesManager.getInstance();
      // The same batch name ties the startBatch, modifyURI and completeBatch calls together.
      String batch = "Sharing latest edits of document " + uri.getDecodedPath();
      changes.startBatch(db, batch);

      // root locator
      changes.modifyURI(db, batch, uri, editor.getEditGroups());

      // content items
      List<XLink> xls = DatabaseQuery.getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(db, uri, group, null, previousModified, true, false, 1, -1);
      // Each content-item XLink that changed after previousModified has its target URI recorded
      // with that XLink's groups.
      for (XLink xl : xls) {
        changes.modifyURI(db, batch, new XRef(xl).getTargetURI(), XLinkRule.getGroups(xl));
      }
      changes.completeBatch(db, batch);
    }

    // write response
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("edit-sharing");
    // For example, converting the structure and sharing three fragment edits gives
    // structure="true" and edits="3".
    xml.attribute("structure", structure_shared? "true" : "false");
    xml.attribute("edits", edits_shared);
    xml.closeElement();
  }

  /**
   * Fragment IDs are collected in document order. Duplicates are kept, and an element without an
   * id attribute adds null.
   */
  private class PSMLFragmentIDLoader extends DefaultHandler {
    private final List<String> fragmentIds = new ArrayList<>();

    public PSMLFragmentIDLoader() {
      // "default" is seeded first, so the document's default fragment is always checked even
      // though the structure never lists it.
      this.fragmentIds.add("default");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // collect the IDs of fragments and fragment references
      if (PSMLContentUtils.isFragmentElement(localName) || "fragment-ref".equals(localName)) {
        this.fragmentIds.add(atts.getValue("id"));
      }
    }

    public final List<String> getFragmentIDs() {
      return this.fragmentIds;
    }
  }
  

}
