/*
 * Lists every member of the group named "admin" as an "administrators" collection, and only system
 * administrators may call it. process looks the group up by name, loads that group's memberships,
 * and writes each member in turn.
 */
package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.List;

/**
 * Lists all administrators.
 */
@Requires(database=true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ListAdministrators implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = DatabaseQuery.getGroupByName(db, "admin");

    // The memberships are loaded by the admin group's ID, passing 1 and -1 as fixed arguments.
    List<MemberForGroup> mfgs = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, -1, group.getId());

    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("administrators");
    // If the group has no memberships, the output is an empty administrators collection.
    for (MemberForGroup mfg : mfgs) {
      out.writeMember(mfg.getMember(), true);
    }
    out.endCollection();
    out.flush();
  }
}
