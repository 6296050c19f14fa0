package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Outputs the organization security configuration.
 */
public class GetSecurityConfig implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    // Reload if requested
    OrganizationManager org_manager = OrganizationManager.instance();
    if (req.getParameter(StandardParameters.reload, false)) {
      org_manager = org_manager.load();
    }
    SecurityConfig config = org_manager.getSecurityConfig();

    XMLWriter xml = new XMLWriterImpl(res.getPrinter(), true);
    xml.openElement("security", true);

    // Login
    xml.openElement("login", true);
    if (!config.getLoginGroups().isEmpty())
      xml.attribute("groups", String.join(",", config.getLoginGroups()));
    if (!config.getLoginProjects().isEmpty())
      xml.attribute("projects", String.join(",", config.getLoginProjects()));
    xml.closeElement();

    // Tokens
    Map<SecurityConfig.TokenType, Duration> tokens = config.getTokenExpirations();
    for (Map.Entry<SecurityConfig.TokenType, Duration> entry : tokens.entrySet()) {
      xml.openElement("token", true);
      xml.attribute("type", entry.getKey().toString());
      xml.attribute("expiration", entry.getValue().toString());
      xml.closeElement();
    }

    // Members
    xml.openElement("members", true);
    List<String> domains = config.getEmailDomains();
    for (String domain : domains) {
      xml.openElement("email", true);
      xml.attribute("domain", domain);
      xml.closeElement();
    }
    xml.closeElement();

    xml.closeElement();
  }

}
