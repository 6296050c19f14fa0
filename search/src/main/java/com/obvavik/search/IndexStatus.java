/*
 * Writes the indexing status inside an "indexing" object. With ignore_group=true it requires
 * system admin rights and passes a null group to IndexMaster. Otherwise it uses an EditURICheck on
 * the request's group and reports that group only.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

@Requires(database=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class IndexStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (req.getParameter(StandardParameters.ignore_group, false))
      return new AdminSystemCheck(req.getHttpServletRequest());
    else
      return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Reads the same parameter as the permission check, so the scope reported always matches the
    // check that was applied.
    Group gp = req.getParameter(StandardParameters.ignore_group, false) ? null : req.getGroup();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("indexing");
    IndexMaster.getInstance().writeIndexStatus(req.getDatabase(), gp, out);
    out.endObject();

    out.flush();
  }

}
