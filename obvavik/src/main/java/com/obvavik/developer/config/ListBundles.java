/*
 * Lists every bundle of one or more requested types as XML under a single bundles element. For
 * each comma-separated type, Bundles.list supplies the names found in the kit. Each name is then
 * turned back into a bundle, loaded and serialised in turn, so the output follows the order in
 * which the types were given.
 */
package com.obvavik.developer.config;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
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
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * List the bundles of the requested types for the appropriate config module.
 */
@Requires(group=true, database=true, parameters={"type"})
public final class ListBundles implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Unlike GetBundle, access depends only on the group, with no check on a location or kit
    // owner.
    return new ConfigureProjectCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    boolean def = "true".equals(req.getParameter(StandardParameters.default_));
    // With default=true the default kit is read, and a null owner directory skips all output.
    String owner = def? "default" : group.getOwnerDirectory();
    String perspective = req.getParameter(StandardParameters.perspective, "standard");
    if (owner != null) {
      Kit kit = KitFactory.getKit(owner, perspective);

      // get type
      File webapp = new File(Settings.getContextPath());
      String types = req.getParameter(StandardParameters.type, "");

      xml.openElement("bundles");

      // For example "page,document" lists page bundles and then document bundles. An empty
      // parameter splits into one empty string, which Bundles.list maps to no names, leaving an
      // empty bundles element.
      for (String type : types.split(",")) {
        List<String> names = Bundles.list(kit, webapp, type);
        for (String name : names) {

          Bundle bundle = Bundles.getInstance(type, name);
          bundle.load(kit, webapp);
          bundle.toXML(xml);

        }
      }
      xml.closeElement();

      xml.flush();
      PrintWriter out = res.getPrinter();
      out.print(xml.toString());
    }
  }
}
