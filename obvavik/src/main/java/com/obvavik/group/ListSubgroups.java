package com.obvavik.group;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.GroupForGroup;

import java.io.IOException;

/**
 * Returns a list of all the subgroups of the current group.
 *
 * <p>Output looks like this:
 *
 * <pre>
 * {
 *    "subgroups": [{
 *      "name": "Reviewers",
 *      "groupid": 123
 *      "subgrouptype": "sgmember"
 *    },
 *    {
 *      "name": "Editors",
 *      "groupid": 124
 *      "subgrouptype": "sgdefaulteditor"
 *    }
 *    ...
 *    ]
 * }
 * </pre>
 */
@Requires(group=true)
@Output(types={OutputType.JSON, OutputType.XML})
public final class ListSubgroups implements Generator, SingleCheck {

  /**
   * Requires permission to view the members of the group.
   *
   * @see com.obvavik.base.generator.Generator#getPermissionCheck(GeneratorRequest)
   */
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Seeing subgroups needs the same permission as seeing the group's members.
    return new ViewMembersCheck(req.getGroup());
  }

  // Lists every subgroup link of the current group in stored order; an empty group gives an empty
  // collection.
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("subgroups");
    out.startCollection("subgroups", OutputPrinter.CollectionOption.JSON_ONLY);
    // Each entry is a group-to-group link, printed with its subgroup type.
    for (GroupForGroup subgroup : req.getGroup().getMemberGroups()) {
      out.writeSubgroup(subgroup);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
