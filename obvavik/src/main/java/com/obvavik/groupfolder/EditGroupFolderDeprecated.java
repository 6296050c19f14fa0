/*
 * Sets or clears the edit flag on the link between a group folder and the requesting group, then
 * writes the folder. The folder is looked up by id and must already be linked to the request's
 * group. An editable value of exactly "true" enables editing, any other value disables it, and an
 * absent value leaves the flag as it is.
 */
package com.obvavik.groupfolder;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;

import java.io.IOException;

@Requires(database = true, group = true, parameters = { "id" })
@Output(types = { OutputType.JSON, OutputType.XML})
@Deprecated
public final class EditGroupFolderDeprecated implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    Long id = req.getParameter("id", -1L);
    String editableString = req.getParameter(StandardParameters.editable);
    // Check parameters
    GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
    if (guri == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.INVALID_ID);
      return;
    }
    // The link is looked up for the request's group only, so a folder shared with other groups
    // alone is reported as ID_NOT_IN_GROUP.
    GroupURIForGroup gurifg = DatabaseQuery.getGroupURIForGroupByGroupURI(db, guri, req.getGroup());
    if (gurifg == null) {
      res.setError(GeneratorStatus.NOT_FOUND, GroupFolderErrorID.ID_NOT_IN_GROUP);
      return;
    }
    if (editableString != null) {
      gurifg.setEditURIs("true".equals(editableString));
    }
    // The folder is written from the link inside a groupfolder-modification object, and the output
    // is flushed once the object is closed.
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("groupfolder-modification");
    out.writeGroupFolder(gurifg.getGroupURI(), true, req.getDatabase());
    out.endObject();
    out.flush();
  }

}
