package com.obvavik.organization;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.SecurityConfig;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Outputs the organization email configuration.
 */
@Requires(database=true, group=true)
public class GetEmailConfig implements Generator, SingleCheck {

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
    Group group = req.getGroup();
    String custom_folder = TemplateConstants.get("customFolder");
    String project = group.getOwnerDirectory();

    // Try project specific first
    EmailConfig config = org_manager.getEmailConfig(project);

    // Check if organization specific
    if (config == null && custom_folder != null) {
      project = custom_folder;
      config = org_manager.getEmailConfig(project);
    }

    XMLWriter xml = new XMLWriterImpl(res.getPrinter(), true);
    xml.openElement("email", true);
    xml.attribute("project", project);

    if (config != null) {
      // DKIM
      String dkim_domain = config.getDKIMDomain();
      String dkim_selector = config.getDKIMSelector();
      Boolean dkim_disabled = config.getDKIMDisabled();
      if (dkim_domain != null || dkim_selector != null || dkim_disabled != null) {
        xml.openElement("dkim", true);
        if (dkim_domain != null) xml.attribute("domain", dkim_domain);
        if (dkim_selector != null) xml.attribute("selector", dkim_selector);
        if (dkim_disabled != null) xml.attribute("disabled", dkim_disabled.toString());
        xml.closeElement();
      }

      // Email domain for members
      String email_domain = config.getEmailDomain();
      if (email_domain != null) {
        xml.openElement("emails", true);
        xml.attribute("domain", email_domain);
        xml.closeElement();
      }

      // Notification
      xml.writeXML(config.getNotificationXML());

    }

    // Security configuration
    SecurityConfig sec_config = org_manager.getSecurityConfig();

    // Token expirations
    Map<SecurityConfig.TokenType, Duration> tokens = sec_config.getTokenExpirations();

    for (Map.Entry<SecurityConfig.TokenType, Duration> entry : tokens.entrySet()) {
      xml.openElement("token", false);
      xml.attribute("type", entry.getKey().toString());
      xml.attribute("expiration", entry.getValue().toString());
      xml.closeElement();
    }

    xml.closeElement();
  }
}
