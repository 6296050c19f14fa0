package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Outputs the organization UI configuration.
 */
public class GetUIConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(NoCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Reload if requested
    OrganizationManager org_manager = OrganizationManager.instance();
    if (req.getParameter(StandardParameters.reload, false)) {
      org_manager = org_manager.load();
    }
    UIConfig config = org_manager.getUIConfig();

    XMLWriter xml = new XMLWriterImpl(res.getPrinter(), true);
    xml.openElement("ui", true);
    xml.openElement("style", true);
    xml.attribute("theme", config.getTheme().toString());
    xml.closeElement();
    xml.writeXML(config.getHeaderXML());
    xml.closeElement();
  }

}
