package com.obvavik.publication;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.NumberedTOC;
import com.obvavik.base.publication.PublicationManager;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.List;

import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.LoggerFactory;

/**
 * Gets table of contents information of a document or a publication.
 *
 * <p>Uses the following parameters:<dl>
 * <dt>publicationid</dt><dd>select a specific publication if the URI is in more than one publication</dd>
 * <dt>documenttoc</dt><dd>if true return a TOC of the document, otherwise assumes it is part of a publication</dd>
 * <dt>position</dt><dd>the position of the selected document within the included document headings</dd>
 * <dt>reload</dt><dd>forces the TOC to be reloaded from scratch successive requests</dd>
 * </dl>
 * 
 * 
 * <p>Returns the following data:
 * <pre>
 * &lt;toc&gt;
 *  [ &lt;publication&gt; ]
 *    &lt;toc-element&gt;
 *  [ &lt;toc-fragment&gt; ]
 * &lt;/toc&gt;
 * </pre>
 *
 * 
 */
@Requires(database=true, uri=true, group=true)
@Output(types=OutputType.XML)
public final class GetTOC implements Generator, SingleCheck, Cacheable {

  /**
   * Name of attribute in request
   */
  private static final String PUBLICATIONS_LIST_ATTRIBUTE = "com.obvavik.publication.GetTOC.publications";

  /**
   * Hashes every parameter that changes the output together with modification times, so any change
   * yields a new ETag.
   */
  @Override
  public String getETag(GeneratorRequest req) throws DatabaseException {
    List<Publication> publications = loadPublications(req);
    if (publications == null) return null;
    String publicationid = req.getParameter(StandardParameters.publicationid);
    boolean documenttoc  = req.getParameter(StandardParameters.documenttoc, false);
    // Position defaults to 1 and is used only when documenttoc is true.
    int position         = (int)req.getParameter(StandardParameters.position, 1);
    boolean reloadtoc    = req.getParameter(StandardParameters.reload, false);
    req.getHttpServletRequest().setAttribute(PUBLICATIONS_LIST_ATTRIBUTE, publications);
    // Compute complex Etag for publications
    StringBuilder etag = new StringBuilder();
    etag.append("pubid:").append(publicationid).append('|');
    etag.append("dtoc:").append(documenttoc).append('|');
    etag.append("pos:").append(position).append('|');
    etag.append("load:").append(reloadtoc).append('|');
    etag.append("urimod:").append(req.getURI().getLastModified().getTime()).append('|');
    boolean first = true;
    for (Publication pub : publications) {
      etag.append("mod:").append(pub.getRootModified().getTime()).append('|');
      // Only the selected publication, or the first when none is given, adds its TOC time; in
      // process an empty publicationid also picks the first.
      if ((publicationid != null && publicationid.equals(pub.getId())) ||
          ((publicationid == null || publicationid.isEmpty()) && first)) {
        if (reloadtoc) {
          // With reload no ETag is returned, so the response is not cached and the TOC is rebuilt.
          return null;
        } else {
          NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(req.getDatabase(), pub, true);
          etag.append("toc:").append(toc == null ? 0 : toc.getLastUpdated().getTime()).append('|');
        }
      }
      first = false;
    }
    return MD5.hash(etag.toString());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Configuration
    String publicationid = req.getParameter(StandardParameters.publicationid);
    boolean documenttoc  = req.getParameter(StandardParameters.documenttoc, false);
    int position         = (int)req.getParameter(StandardParameters.position, 1);
    boolean reloadtoc    = req.getParameter(StandardParameters.reload, false);

    final URI uri   = req.getURI();
    final Database db = req.getDatabase();

    List<Publication> publications = (List<Publication>)req.getHttpServletRequest().getAttribute(PUBLICATIONS_LIST_ATTRIBUTE);
    if (publications == null) {
      publications = loadPublications(req);
    }
    if (publications == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load publications");
      return;
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("toc");
    // Loop through publications to include data about it
    PublicationManager pubmanager = PublicationManager.singleton();
    // A document in no publication gets a TOC built from its own headings.
    if (publications.isEmpty()) {
      DocumentTree doctree = pubmanager.parseDocument(db, uri.getId(), req.getGroup());
      if (doctree != null) {
        PublicationTree pubtree = new PublicationTree(doctree);
        pubtree.toXML(xml);
      }
    } else {
      boolean first = true;
      for (Publication pub : publications) {
        Publications.print(pub, new UniversalPrinter(new XMLOutputPrinter(xml)), false);

        // Now we look for the TOC but only for the selected publication
        if ((publicationid  != null && publicationid.equals(pub.getId())) ||
            ((publicationid == null || publicationid.isEmpty()) && first)) {
          // Reloading clears the configuration and the cached TOC and update before the TOC is
          // fetched again.
          if (reloadtoc) {
            pubmanager.reloadPublicationConfig(req.getGroup(), pub.getType());
            pubmanager.clearCachedTOC(pub);
            pubmanager.clearCachedUpdate(pub);
          }
          // TODO Check if we need to update?
          NumberedTOC toc = pubmanager.getNumberedTOC(db, pub, true);
          PublicationTree pubtree = toc == null ? null : toc.getPublicationTree();
          if (pubtree != null) {
            // A position of -1 is passed when documenttoc is false.
            pubtree.toXML(xml, uri.getId(), documenttoc ? position : -1, toc.getFragmentNumbering(), false);
          }
        }
        // Closes the element opened by the print call for this publication.
        xml.closeElement();
        first = false;
      }
    }
    xml.closeElement();
  }

  /**
   * Loads the list of publications that apply - update if needed
   */
  private List<Publication> loadPublications(GeneratorRequest req) {
    // Anonymous requests load publications with default user details.
    UserDetails userdetails = req.getMember() == null ? SecurityUtils.getDefaultUserDetails() :
      SecurityUtils.getUserDetails(req.getDatabase(), false, req.getMember().getId());
    try {
      return Publications.getAncestorPublications(req.getDatabase(), req.getURI(), userdetails, false);
    } catch (FoundationException ex) {
      LoggerFactory.getLogger(GetTOC.class).error("Failed to load publications", ex);
      // Null signals failure to callers; an empty list means the document belongs to no
      // publication.
      return null;
    }
  }

}
