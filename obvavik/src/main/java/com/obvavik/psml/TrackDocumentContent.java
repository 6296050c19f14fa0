package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.DocumentTracker;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator to return the tracked content for solo PSML document.
 *
 * <b>URI Parameters:</b><br/>
 * <ul>
 * <li><code><var>uriid</var></code> the ID of the URI</li>
 * </ul>
 *
 * <b>Query Parameters:</b><br/>
 * <ul>
 * <li><code>compareid</code> The version of the document to track from, if missing this is the source version for the document.</li>
 * <li><code>versionid</code> The version of the document to track up to, if missing this is the most recent version with content.</li>
 * <li><code>original</code> Whether to return output with the original nested markup included (<code>true</code>) or just the edited output (<code>false</code>, default)</li>
 * <li><code>publication</code> Whether to resolve links and crossrefs to produce an accurate result which could be published. This is a bit expensive and defaults to <code>false</code>, so be careful if using this.</li>
 * <li><code>publicationid</code> The ID of a publication to use if <code>publication</code> is set to <code>true</code>. If missing, will use the default for the group the document is in.</li>
 * <li><code>position</code> The position of the document in the publication, which is used if <code>publicationid</code> is specified. See {@link com.obvavik.base.publication.Publications#getDefaultPosition(Database, URI, Publication, String, int, String)} .</li>
 * </ul>
 *
 * @see com.obvavik.base.document.DocumentTracker
 */
@Requires(group = true, uri = true)
@Output(types = OutputType.XML)
public class TrackDocumentContent implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(TrackDocumentContent.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URLs need permission to edit all URLs; any other URI only needs view access within
    // the request group.
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck(): new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    // Both IDs default to -2 when absent, so any negative value means no bound was given on that
    // side.
    long compareid = req.getParameter(StandardParameters.compareid, -2L);
    long versionid = req.getParameter(StandardParameters.versionid, -2L);
    boolean usePublication;
    String publicationid;
    String positionStr;
    String version;
    Publication publication = null;
    int position = 1;
    // External URLs and non-PSML types are rejected before any version or publication lookup is
    // done.
    if (uri.isExternal() || !"application/vnd.obvavik.psml+xml".equals(uri.getType())) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.UNSUPPORTED_MEDIA_TYPE,"URLs and non-PSML documents can not be tracked");
      return;
    }
    // The range is only checked when versionid is given, so a compareid with no versionid always
    // passes. Equal IDs are accepted, while compareid 5 with versionid 3 is rejected.
    if (versionid >= 0 && compareid > versionid) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_RANGE,"The parameter versionid cannot be less than compareid");
      return;
    }
    // Only the exact string "true" turns this on; "TRUE" or "1" leave it off.
    usePublication = "true".equals(req.getParameter(StandardParameters.publication));
    publicationid = req.getParameter(StandardParameters.publicationid);
    // Falls back to the raw servlet parameter when the standard parameter lookup returns null.
    if (publicationid == null) {
      publicationid = req.getHttpServletRequest().getParameter("publicationid");
    }
    positionStr = req.getParameter(StandardParameters.position);
    // The publication is still null here, so the version name is resolved without one. The same
    // name is later used to pick the publication.
    version = XLinkRule.getVersionName(db, uri, versionid,  publication);
    if (usePublication) {
      // A null publicationid also takes this branch and gets the default publication. Only an
      // explicitly empty value gives a blank publication.
      if (!"".equals(publicationid)) {
        // Anonymous requests use the default user details rather than a member's.
        UserDetails userdetails = req.getMember() == null? SecurityUtils.getDefaultUserDetails() : new UserDetailsManager().get(req.getDatabase(), req.getMember().getId());
        publication = Publications.getDefaultPublication(db, uri, userdetails, group, version, publicationid);
        // Position 1 is passed in as the default; positionStr may override it.
        position = Publications.getDefaultPosition(db, uri, publication, version, position, positionStr);
      } else {
        publication = Publications.blank(uri, group);
      }
    }
    try {
      // Recompute content
      DocumentTracker tracker = new DocumentTracker(uri, group, db, req.getTransaction(), "true".equals(req.getParameter(StandardParameters.original)));
      tracker.setLimitIds(compareid, versionid);
      XMLStringWriter psmlwriter = new XMLStringWriter(XML.NamespaceAware.Yes);
      tracker.track(psmlwriter);
      String psml = psmlwriter.toString();
      // Adjust links and xrefs relative to publication
      if (publication != null) {
        try  {
          // Two passes: first against the compare version, then against the target version, each
          // with a different flag. If a pass fails it is only logged and the previous PSML is
          // kept, so the request still succeeds with partly adjusted content.
          String cversion = XLinkRule.getVersionName(db, uri, compareid,  publication);
          InputStream ins = DocumentContentResolver.adjustContent(db, publication, position, uri, group, psml, false, cversion, false, null, true, null, null);
          psml = IOUtils.toString(ins, StandardCharsets.UTF_8);
        } catch (Exception ex) {
          LOGGER.error("Failed to adjust content for URIID {} compareID {}", uri.getId(), compareid, ex);
        }
        try {
          InputStream ins = DocumentContentResolver.adjustContent(db, publication, position, uri, group, psml, false, version, false, null, false, null, null);
          psml = IOUtils.toString(ins, StandardCharsets.UTF_8);
        } catch (Exception ex) {
          LOGGER.error("Failed to adjust content for URIID {} versionID {}", uri.getId(), versionid, ex);
        }
      }
      // The PSML string is written into the response as raw XML.
      XMLWriter xml = res.getXMLWriter();
      xml.writeXML(psml);
    } catch (DatabaseException ex) {
      // Each failure type maps to its own error ID, but the client gets the same message for all
      // of them.
      LOGGER.error("Failed to track content changes for document {}", uri.getId(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR, "Failed to track content changes");
    } catch (IOException ex) {
      LOGGER.error("Failed to track content changes for document {}", uri.getId(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.IO_ERROR, "Failed to track content changes");
    } catch (URIException ex) {
      LOGGER.error("Failed to track content changes for document {}", uri.getId(), ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, "Failed to track content changes");
    }
  }

}
