/*
 * Describes one URI as seen from the request's group, in XML or JSON. For a logged-in member,
 * sharing details can be added on request. An ETag is derived from the URI's last-modified time so
 * unchanged responses can be cached. No ETag is produced when sharing is requested, because that
 * output also depends on the member.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Date;

/**
 * Returns information describing a URI for a specific group.
 */
@Requires(database = true, uri = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetURI implements Generator, SingleCheck, Cacheable {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Access requires view rights on this URI within the request's group.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    Date modified = req.getURI().getLastModified();
    boolean sharing = req.getParameter(StandardParameters.sharing, false);
    // The tag is the MD5 of the modification time in milliseconds as decimal text; for example,
    // getTime() 1000 hashes the string "1000". It is null when there is no date or when sharing is
    // on.
    return  modified != null && !sharing ? MD5.hash(Long.toString(modified.getTime())) : null;
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    boolean sharing = req.getParameter(StandardParameters.sharing, false);

    UniversalPrinter out = res.getUniversalWriter();
    URI uri = req.getURI();

    // Find details
    GroupForURI gfu = DatabaseQuery.getGroupForURI(req.getDatabase(), req.getGroup().getId(),
        uri.getId());
    // The URI object is left open so sharing details can be appended into it; the endObject at the
    // end of process closes it.
    out.writeExternalURI(uri, gfu, false);

    // Sharing details are only added for a logged-in member; anonymous requests with sharing=true
    // get the plain description.
    if (req.getMember() != null && sharing) {
      addSharing(req.getDatabase(), uri, req.getMember(), out);
    }

    out.endObject();
  }

  private void addSharing(Database db, URI uri, Member member, UniversalPrinter out) {
    // Loads the member's user details, then picks the external or internal sharing writer
    // according to the URI's external flag.
    UserDetailsManager manager = new UserDetailsManager();
    UserDetails userdetails = manager.get(db, member.getId());
    if (uri.getExternal()) {
      out.writeExternalURISharingDetails(uri.getId(), userdetails, db);
    } else {
      out.writeURISharingDetails(uri.getId(), userdetails, db);
    }
  }

}
