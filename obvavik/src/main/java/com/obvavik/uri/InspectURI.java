/*
 * Reports inspection attributes for a file: either the stored file behind the request's URI, or a
 * file in the member's upload area named by the path parameter. The permission check, the ETag and
 * process all branch on that same path parameter. No path means the URI's file and view rights; a
 * path means the loading zone and edit rights on the group. findFile resolves the file for both
 * getETag, which passes no response and just gets null on failure, and process, which reports
 * errors through the response.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.load.LoadingZone;
import com.obvavik.member.MemberErrorID;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A service to expose inspection data on a file or an existing URI.
 *
 */
@Requires(group=true, database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class InspectURI implements Generator, SingleCheck, Cacheable {

  // With neither path nor URI no check is needed, because findFile then rejects the request with
  // BAD_REQUEST.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    String path = req.getParameter(StandardParameters.path);
    if (path == null) {
      // URI
      if (req.getURI() == null) return new NoCheck();
      return new ViewURICheck(req.getGroup(), req.getURI());
    } else {
      // file path
      return new EditURICheck(req.getGroup());
    }

  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    // A null response means findFile sets no error; an unresolvable file gives a null ETag.
    File f = findFile(req, null);
    if (f == null) return null;
    // The file's last-modified time is the ETag, so a cached result holds until the file changes.
    return String.valueOf(f.lastModified());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    File f = findFile(req, res);
    // findFile has already set the error on the response.
    if (f == null) return;

    // Each attribute becomes its own field object with name and value, in the map's iteration
    // order.
    Map<String,String> attributes = FileInspection.inspect(f);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("file");
    out.field("name", f.getName());
    for (String att : attributes.keySet()) {
      out.startObject("field");
      out.field("name", att);
      out.field("value", attributes.get(att));
      out.endObject();
    }
    out.endObject();
  }

  /**
   * @param req
   *          the generator request
   * @param res
   *          used only to send the error back.
   *
   * @return the file if everything is ok, null otherwise
   */
  private File findFile(GeneratorRequest req, GeneratorResponse res) {
    String path = req.getParameter(StandardParameters.path);
    File f;
    if (path == null) {
      URI uri = req.getURI();
      if (uri == null) {
        if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "No file to inspect!");
        return null;
      }
      // The URI's path is mapped to a real path on disk through URIRule.
      f = new File(URIRule.getRealPath(uri.getPath()));
    } else {
      Member member = req.getMember();
      if (member == null) {
        if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_REQUIRED);
        return null;
      }
      Group group = req.getGroup();
      String uploadid = req.getParameter(StandardParameters.uploadid);
      // The upload area is fixed by group name, group owner directory, member id and upload id.
      LoadingZone zone = new LoadingZone(group.getName(), req.getGroup().getOwnerDirectory(), member.getId(), uploadid);
      f = new File(zone.baseDirectory(), path);
      File base = new File(zone.baseDirectory(), ".");
      // Both sides are made absolute and normalised before the prefix test, so a path such as
      // "../other/x.pdf" that climbs out of the zone is rejected. Path.startsWith compares whole
      // name elements, not characters.
      if (!f.toPath().toAbsolutePath().normalize().startsWith(base.toPath().toAbsolutePath().normalize())) {
        if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "Invalid file path.");
        return null;
      }
    }
    // Applies to both branches and ignores case, so "doc.PSML" is refused as well.
    if (f.getName().toLowerCase().endsWith("psml")) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "PSML files cannot be inspected.");
      return null;
    }
    return f;
  }
}
