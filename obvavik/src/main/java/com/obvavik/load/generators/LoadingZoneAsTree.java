package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generates the content of a specific loading zone as PS tree.
 */
@Requires(group=true, member=true)
public final class LoadingZoneAsTree implements Generator, SingleCheck {

  /**
   * Default constructor.
   */
  public LoadingZoneAsTree() {
  }

  /**
   * Returns the permission check.
   *
   * <p>Restricted to the member if there is no upload ID but an xlink ID,
   * otherwise the member must be able to edit URIs in the group.
   *
   * @param req The request.
   *
   * @return the permission check.
   *
   * @throws DatabaseException if thrown by the permission check
   *
   * @see Generator#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Long uploadid = req.getParameter(StandardParameters.uploadid, -1L);
    Long xlinkid  = req.getParameter(StandardParameters.xlinkid,  -1L);
    // there is no uploadid, but an xlink to load from
    if (uploadid.longValue() == -1L && xlinkid > 0) {
      return new ViewMemberCheck(req.getMember());
    }
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  /**
   * Generates the content of the loading zone as a tree.
   *
   * @param req     The generator request.
   * @param res     The generator response.
   *
   * @throws IOException If thrown by writing to the response.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {

    // Get the loading zone directory (need member and upload id)
    String uploadid;
    try {
      uploadid = com.obvavik.load.LoadingZone.getUploadID(req);
    } catch (DatabaseException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
      return;
    }
    // Unlike the flat listing, existing files are not loaded first; toXMLTree is called on a
    // freshly constructed zone.
    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(), req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    zone.toXMLTree(xml);
    xml.flush();
  }

}
