/*
 * Handles one URI in one of two modes. With index=false it renders the URI's index form without
 * indexing it: process output, a "documents" list of FlintDocuments when translate=true and
 * output=documents, or translated output otherwise. The XML declaration and DOCTYPE are removed
 * before the markup is embedded in the response. With indexing on, external URIs are queued as
 * URLs and other URIs are queued urgently for the request's group, optionally at a given release.
 * Either way the response is an empty "indexed" element.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.indexing.FlintDocument;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;

@Requires(database=true, uri=true, group=true)
public final class IndexURI implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    final Database db = req.getDatabase();
    Group group = req.getGroup();
    URI uri = req.getURI();

    // External URIs use a null group in every later call and skip the release lookup.
    boolean external = URIs.isExternal(uri);
    if (external)
      group = null;

    IndexMaster master = IndexMaster.getInstance();

    // Indexing is on unless index is given with a value other than "true"; translate is off unless
    // it is exactly "true".
    boolean index = "true".equals(req.getParameter(StandardParameters.index, "true"));
    boolean translate = "true".equals(req.getParameter(StandardParameters.translate, "false"));

    Publication pub = null;
    final String publicationid = req.getParameter(StandardParameters.publicationid);
    // A publication is looked up by id and the URI's host only when publicationid is given;
    // otherwise null is passed on.
    if (!Strings.isEmpty(publicationid))
      pub = DatabaseQuery.getPublicationByPublicationIDHost(db, publicationid, uri.getHost());

    // versionid defaults to -1. A null result means no specific release, and the current URI is
    // indexed.
    final Long releaseID = external? null : XLinkRule.getValidRelease(db, uri, req.getParameter(StandardParameters.versionid, -1L),
        req.getParameter(StandardParameters.version), pub);

    // Administrators get output that includes group information.
    final boolean withGroups = MemberRule.isAdministrator(db, req.getAuthenticatedMember());

    if (!index) {
      // Don't index
      try {
        StringWriter sw = new StringWriter();
        if (!translate) {
          master.process(group, uri, releaseID, withGroups, sw);
        } else if ("documents".equals(req.getParameter(StandardParameters.output))) {
          List<FlintDocument> docs = master.buildDocuments(db, group, uri, releaseID, withGroups, req.getParameters());
          XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes);

          // write root element
          xml.openElement("documents", true);
          for (final FlintDocument doc : docs) {
            SearchResults.flintDocumentToXML(doc, 0, xml);
          }
          xml.closeElement();
          sw.append(xml.toString());
        } else {
          master.translate(db, group, uri, releaseID, withGroups, req.getParameters(), sw);
        }
        String xml = sw.toString();
        // Drops everything up to the first '>'. For example, "<?xml version='1.0'?><root/>"
        // becomes "<root/>".
        if(xml.startsWith("<?xml "))
          xml = xml.substring(xml.indexOf('>') + 1);
        // The test trims, but the cut is made on the untrimmed string, so leading whitespace goes
        // with the DOCTYPE.
        if(xml.trim().startsWith("<!DOCTYPE "))
          xml = xml.substring(xml.indexOf('>') + 1);
        res.getXMLWriter().writeXML(xml);
      } catch(IndexException ex) {
        Logger logger = req.getLogger(IndexURI.class);
        logger.error("Failed to translate uri {}", uri.getId());
        logger.error("Error is:", ex);
        // Logs the failing URI id, then rethrows the IndexException wrapped as an IOException.
        throw new IOException(ex);
      }
    } else { // Do the indexing
      // A URL that cannot be indexed is skipped silently, and "indexed" is still returned.
      if (external) {
        // index URL
        if (URIs.canBeIndexedAsURL(uri))
          master.indexURL(uri.getId(), uri.isArchived(), null,
              new PSRequester("Indexing single URL " + URIRule.getURIString(uri)));
      } else {

        // index document
        if (releaseID != null) {
          // index the requested version of the uri
          master.indexUrgent(db, uri, releaseID, Collections.singleton(group).iterator(),
              new PSRequester("Indexing version " + releaseID + " of single URI " + uri.getPath()));
        } else {
          // With no release, the URI is queued without a version for the single request group.
          master.indexUrgent(db, uri, Collections.singleton(group).iterator(), new PSRequester("Indexing single URI " + uri.getPath()));
        }
      }

      // return success
      res.getXMLWriter().emptyElement("indexed");
    }
  }

}
