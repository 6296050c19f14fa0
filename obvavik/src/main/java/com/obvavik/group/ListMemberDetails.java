/*
 * Lists the names of the membership-details types available for the request's group. The output is
 * a "details-list" collection holding one "details" object with a name field for each type. The
 * group must come with the request, but no database is declared as required.
 */
package com.obvavik.group;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Set;

/**
 * Lists the membership details types available for a group.
 *
 */
@Requires(group=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListMemberDetails implements Generator, SingleCheck {

  /**
   * Needs view permission for this group.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewOrEditGroupCheck(req.getGroup());
  }

  /**
   * Lists the membership details types available for a group.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Output order follows the iteration order of the returned set, and an empty set gives an
    // empty collection.
    Set<String> types = MemberGroupDetailsRule.listDetailsTypes(req.getGroup());
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("details-list");
    out.startCollection("details-list", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String type : types) {
      // Each type becomes its own object so that the XML and JSON output share one structure.
      out.startObject("details");
      out.field("name", type);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
