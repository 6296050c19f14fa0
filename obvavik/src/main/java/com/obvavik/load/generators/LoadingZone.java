package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Generates the content of a specific loading zone.
 */
@Requires(database=true, group=true)
public final class LoadingZone implements Generator, SingleCheck {

  /**
   * Default constructor.
   */
  public LoadingZone() {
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
    // Without a member no check is applied, and process() then returns an empty loading zone.
    if (req.getMember() == null) return new NoCheck();
    Long uploadid = req.getParameter(StandardParameters.uploadid, -1L);
    Long xlinkid  = req.getParameter(StandardParameters.xlinkid,  -1L);
    // there is no uploadid, but an xlink to load from
    if (uploadid.longValue() == -1L && xlinkid > 0) {
      return new ViewMemberCheck(req.getMember());
    }
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup()));
  }

  /**
   * Generates the XML content of the loading zone.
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
    if (req.getMember() == null) {
      res.getPrinter().write("<loadingzone/>");
      return;
    } else
      try {
        uploadid = com.obvavik.load.LoadingZone.getUploadID(req);
        // An xlink parameter with no upload ID resolved for it yields an empty zone instead of the
        // member's default zone.
        if (uploadid == null && req.getParameter(StandardParameters.xlinkid) != null) {
          // no upload ID for this xlink: return an empty <loadingzone/>
          res.getPrinter().write("<loadingzone/>");
          return;
        }
      } catch (DatabaseException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to load upload ID: "+ex.getMessage());
        return;
      }
    // The zone is identified by group, owner directory, member and upload ID; a null upload ID is
    // passed through as is.
    com.obvavik.load.LoadingZone zone = new com.obvavik.load.LoadingZone(req.getGroup().getName(), req.getGroup().getOwnerDirectory(), req.getMember().getId(), uploadid);
    zone.loadExistingFiles();
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // The media flag defaults to false when the parameter is absent.
    zone.toXML(xml, true, req.getParameter(StandardParameters.media, false));
    xml.flush();
  }

}
