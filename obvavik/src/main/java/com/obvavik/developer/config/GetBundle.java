/*
 * Serves one config bundle as XML, chosen either by type and name parameters or by a resource
 * location, with its files loaded from the group's kit or the default kit. getPermissionCheck
 * refuses when there is no group, or when a given location belongs to a kit that is neither the
 * default kit nor owned by the group. process builds the whole output in a string buffer and
 * prints it to the response only after flushing.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Return a bundle by name for the appropriate config module.
 */
@Requires(group=true, database=true, parameters={})
public final class GetBundle implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String location = req.getParameter(StandardParameters.location);
    if (location != null) {
      Kit kit = KitFactory.forLocation(req.getParameter(StandardParameters.location));
      if (kit == null) return new ForbiddenCheck();

      String owner = group.getOwnerDirectory();
      // A location in a non-default kit passes only when that kit's owner equals the group's owner
      // directory.
      if (!kit.isDefault() && !kit.owner().equals(owner)) return new ForbiddenCheck();
    }
    return new ConfigureProjectCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    // With default=true the default kit is read instead of the group's own, and the perspective
    // falls back to "standard".
    String owner = def? "default" : group.getOwnerDirectory();
    String perspective = req.getParameter(StandardParameters.perspective, "standard");
    if (owner != null) {
      Kit kit = KitFactory.getKit(owner, perspective);
      Bundle bundle = null;

      // type & name
      String type = req.getParameter(StandardParameters.type);
      String name = req.getParameter(StandardParameters.name);
      // Type and name take precedence, and the location parameter is read only when either of them
      // is missing.
      if (type != null && name != null) {
        bundle = Bundles.getInstance(type, name);
      // location
      } else {
        String location = req.getParameter(StandardParameters.location);
        bundle = Bundles.forLocation(location);
      }
      if (bundle != null) {

        File webapp = new File(Settings.getContextPath());
        bundle.load(kit, webapp);
        bundle.toXML(xml);

      } else {
        // An unknown type, a refused name or an unmatched location yields an empty no-bundle
        // element rather than an error.
        xml.emptyElement("no-bundle");
      }

      // The buffered XML is copied to the response only after the flush, and when the owner is
      // null nothing is written at all.
      xml.flush();
      PrintWriter out = res.getPrinter();
      out.print(sw.toString());
    }
  }
}
