/*
 * Handles a request to discard a documentation draft named by the editid parameter on the
 * requested URI. getPermissionCheck and process each load the XLink on their own. process checks
 * that the XLink is a draft with a documentation role on this URI. hasContent then decides whether
 * the XLink is archived or its locator and structure entry are deleted. It first scans the
 * locator's other XLinks and then SAX-parses the URI's source file with FragmentIDsLoader. The
 * response is a draft-delete element, which carries fragmentdeleted="true" on the removal path.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.uri.URIErrorID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Archives a draft: if the fragment has other edits or exists in the document
 * then the draft itself is archived; otherwise the fragment, its locator and
 * its entry in the structure document are removed.
 *
 * @see CreateFragment
 */
@Requires(uri=true, group=true, member=true,
          parameters={"editid"})
public final class ArchiveDraft implements Generator, SingleCheck {

  /**
   * Logger to use for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDraft.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // When no XLink matches the id, including a missing parameter that defaults to -1, NoCheck is
    // returned so that process reports the not-found error itself.
    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(req.getDatabase(), editid);
    if (edit == null) {
      return new NoCheck();
    }
    return new ViewMemberCheck(req.getMember(), new ArchiveXLinkCheck(req.getURI(), edit));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();

    Long editid = req.getParameter(StandardParameters.editid, -1L);
    XLink edit = DatabaseQuery.getXLinkById(db, editid);
    // Only roles Documentation or Documentation-Hidden with status Documentation-Draft qualify;
    // any other status gets the same not-found error as a missing id.
    if (edit == null || !("Documentation".equals(edit.getContentRole()) || "Documentation-Hidden".equals(edit.getContentRole())) ||
        !("Documentation-Draft".equals(edit.getStatus()))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft was not found with ID: " + editid);
      return;
    }

    Locator loc = LocatorRule.getLocatorByXLink(db, edit);
    // Rejects a draft whose locator resolves to a different URI, since the permission check was
    // built against the request URI.
    if (!req.getURI().equals(URIRule.getURIByLocator(db, loc))) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.EDIT_NOT_FOUND, "Draft with this ID not found on URI: " + editid);
      return;
    }

    String fragment = loc.getFragment();
    URI uri = req.getURI();
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("draft-delete");

    // hasContent can throw IOException when the source file cannot be opened or parsed, and it
    // does so before either branch changes anything.
    if (hasContent(loc, editid, uri, db)) {
      // There are other edits against this fragment or the document
      // contains content for this fragment -> archive the draft
      XLinkRule.archiveXLink(edit);
    }
    else {
      // There are no other edits against this fragment and the fragment does not
      // exist in the document -> remove the edit locator
      // and the fragment in the structure document
      LocatorRule.deleteLocator(db, uri, loc);
      // The locator is already deleted at this point; a structure failure returns a server error
      // without restoring it.
      try {
        Structure.removeFragmentFromStructureXLink(fragment, uri,
                req.getGroup(), req.getMember(), db);
      }
      catch (FoundationException ex) {
        LOGGER.error("Failed to update structure XLink", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
        return;
      }
      xml.attribute("fragmentdeleted", "true");
    }

    // Runs on both branches, so the URI is marked modified whether the draft was archived or its
    // fragment removed.
    uri.setLastModified(new Date());

    xml.closeElement();
  }

  // Returns true as soon as any XLink that the predicate yields for the locator has an id other
  // than draftid (e.g. draft 42 alongside link 57 gives true without reading the file); otherwise
  // the result depends on whether the parsed source contains the fragment.
  private boolean hasContent(Locator loc, long draftid, URI uri, Database db) throws IOException {
    Iterator<LocatorForXLink> xlinks = loc.getXLinksForLocator(
        Predicates.predicateLocatorForXLinkByContentRoleEquals(db, "Documentation-Original", false));
    while (xlinks.hasNext()) {
      if (xlinks.next().getXLink().getId().longValue() != draftid) {
        return true;
      }
    }

    FragmentIDsLoader handler = new FragmentIDsLoader(loc.getFragment());
    // Maps the URI path to a file-system path; an absent file makes FileInputStream throw
    // FileNotFoundException, an IOException.
    File xmlSource = new File(URIRule.getRealPath(uri.getPath()));
    FileInputStream input = new FileInputStream(xmlSource);
    try {
      XMLHelpers.parse(input, handler);
    }
    catch (FoundationException ex) {
      LOGGER.error("Failed to parse original document", ex);
      // Wraps the parse failure in IOException so it fits the throws clause of process.
      throw new IOException("Failed to parse original document "+
          uri.getDecodedPath(), ex);
    }
    finally {
      // Closing in finally releases the stream on parse failure as well.
      input.close();
    }
    return handler.containsFragment;
  }

  // SAX handler that sets containsFragment once any fragment element's id attribute equals
  // fragmentToCheck; parsing continues after a match.
  private static class FragmentIDsLoader extends DefaultHandler {
    private final static String ID_ATTRIBUTE = "id";

    private final String fragmentToCheck;
    private boolean containsFragment = false;

    public FragmentIDsLoader(String frag) {
      this.fragmentToCheck = frag;
    }

    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts)
        throws SAXException {
      // atts.getValue returns null for an element without an id attribute, and equals(null) is
      // false, so such elements never match.
      if (PSMLContentUtils.isFragmentElement(lName) &&
          this.fragmentToCheck.equals(atts.getValue(ID_ATTRIBUTE))) {
        this.containsFragment = true;
      }
    }
  }
}
