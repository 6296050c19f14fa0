/*
 * Writes the Flint catalog of the request's group as XML, guarded by a check that the caller may
 * configure that group's project.
 */
package com.obvavik.search.flint;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.model.Group;

import java.io.IOException;

import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;

/**
 * Returns a catalog for a given group.
 */
@Requires(database=true, group=true)
public final class GetCatalog implements Generator, SingleCheck {

  @Override
  @ContentPermission(value=AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group context = req.getGroup();
    String catalogName;
    // A project uses its own name as the catalog name; any other group uses
    // GroupIndex.getCatalogName, which gives its owner directory, or its name when that is null.
    if (GroupRule.isProject(context)) {
  		catalogName = context.getName();
  	} else {
  		catalogName = GroupIndex.getCatalogName(context);
  	}
    Catalog catalog = Catalogs.getCatalog(catalogName);
    // When no catalog is registered under that name, an empty catalog element is written instead.
    if (catalog == null) {
      res.getXMLWriter().emptyElement("catalog");
    } else {
      catalog.toXML(res.getXMLWriter());
    }
  }

}
