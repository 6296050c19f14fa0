/*
 * Writes the layout's shared context as XML for each content request, all into one XMLWriter in a
 * fixed order. Organization UI settings, global constants and any server message come first. When
 * a SharedRequestContext is stored on the request, the resolved host, the member/group/URI context
 * and analytics follow, and the session block is always written last. An exception escaping any
 * writer stops everything after it and is turned into an XML comment. Inside writeContext, each
 * part is guarded on its own and becomes a comment when it fails.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.io.IOException;
import java.time.ZoneId;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutContextInfo implements ContentGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutContextInfo.class);

  /**
   * The context is read from a request attribute. When it is absent, the request-specific parts
   * are replaced by a comment, but writeSession still runs with a null context.
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) {
    // Get context information
    SharedRequestContext context = (SharedRequestContext)req.getAttribute("com.obvavik.layout.ui.SharedRequestContext");
    // A single try covers every writer, so the first exception skips all later output, including
    // the session block.
    try {
      // Output common information about locations
      writeOrganization(xml);
      writeConstants(xml);
      writeServerMessage(xml);

      // Output information specific to the current request and location
      if (context != null) {
        writeResolvedHost(xml, context);
        writeContext(xml, context);
        writeAnalytics(xml, req, context);
      } else {
        xml.writeComment("Context information is unavailable");
      }
      writeSession(xml, req, context);

    } catch (Exception ex) {
      try {
        // XML comments may not contain two consecutive hyphens, so each run of two or more becomes
        // one em dash: "a---b" turns into "a—b". Without a message, the exception's simple class
        // name is used, such as "NullPointerException".
        String message = ex.getMessage() != null ? ex.getMessage().replaceAll("--+", "—") : ex.getClass().getSimpleName();
        xml.writeComment(message);
      } catch (Exception ex2) {
        // Shouldn't happen
        LOGGER.error("Unable to generate Layout context info", ex2);
      }
    }
  }

  /**
   * Opens <ui> with the disabled and error attributes only when those organization flags are set.
   * Then come the theme style, the optional portal and the configured header XML, which is copied
   * in as markup before the element closes.
   */
  private void writeOrganization(XMLWriter xml) throws IOException {
    OrganizationManager organizationManager = OrganizationManager.instance();
    UIConfig config = organizationManager.getUIConfig();

    xml.openElement("ui", true);
    if (organizationManager.isDisabled()) {
      xml.attribute("disabled", "true");
    }
    if (organizationManager.hasError()) {
      xml.attribute("error", "true");
    }

    xml.openElement("style", true);
    xml.attribute("theme", config.getTheme().toString());
    xml.closeElement();

    // The portal element is written only when the identity config defines one. Its display
    // attribute is the enum constant's name in lower case.
    IdentityConfig.Portal portal = SecurityUtils.getIdentityConfig().getPortal();
    if (portal != null) {
      xml.openElement("portal", true);
      xml.attribute("href", portal.getHref());
      xml.attribute("title", portal.getTitle());
      xml.attribute("display", portal.getDisplay().name().toLowerCase());
      xml.closeElement();
    }

    xml.writeXML(config.getHeaderXML());

    xml.closeElement(); // </ui>
  }

  /**
   * The apiPort and publishEngineUrl attributes are written only when set. All others are always
   * written, using the defaults given where the getter takes one: 10000000 for the attachment size
   * and 20 for each notification limit.
   */
  private void writeConstants(XMLWriter xml) throws IOException {
    xml.openElement("constants");

    if (GlobalSettings.get("apiPort") != null) {
      xml.attribute("api-port", GlobalSettings.get("apiPort"));
    }
    xml.attribute("build-number", Settings.getObvaVikVersion());
    xml.attribute("document-port", Settings.getDocumentPort());
    xml.attribute("document-scheme", Settings.getDocumentScheme());
    xml.attribute("email-domain",GlobalSettings.get("emailDomain"));
    xml.attribute("email-sender-domain",GlobalSettings.get("emailSenderDomain"));
    xml.attribute("global-template", GlobalSettings.getGlobalTemplate(""));
    xml.attribute("index-version", String.valueOf(Settings.CURRENT_INDEX_VERSION));
    xml.attribute("license-expires", GlobalSettings.getString("licenseExpires", ""));
    xml.attribute("manager-disable", GlobalSettings.getString("managerDisable", ""));
    xml.attribute("max-attachment-size",GlobalSettings.getInt("maxAttachmentSize", 10000000));
    xml.attribute("max-version-notifications",GlobalSettings.getInt("maxVersionNotifications", 20));
    xml.attribute("max-workflow-notifications",GlobalSettings.getInt("maxWorkflowNotifications", 20));
    if (GlobalSettings.get("publishEngineUrl") != null) {
      xml.attribute("publish-engine-url",GlobalSettings.get("publishEngineUrl"));
    }

    xml.attribute("site-prefix", GlobalSettings.getSitePrefix());

    xml.attribute("website-address",GlobalSettings.get("webSiteAddress"));
    xml.attribute("website-port",GlobalSettings.get("webSitePort"));
    xml.attribute("website-scheme",GlobalSettings.get("webSiteScheme"));
    // The text is "true" or "false", and false when defaultMinimalUI is unset.
    xml.attribute("default-minimal",String.valueOf(GlobalSettings.getBoolean("defaultMinimalUI",false)));

    xml.closeElement(); // </constants>
  }

  /**
   * Nothing is written when ServerMessage reports no message.
   */
  private void writeServerMessage(XMLWriter xml) throws IOException {
    ServerMessage serverMessage = ServerMessage.get();
    if (serverMessage.hasMessage()) {
      serverMessage.toXML(xml);
    }
  }

  private void writeResolvedHost(XMLWriter xml, SharedRequestContext context) throws IOException {
    xml.element("resolved-host", context.getResolvedHost());
  }

  /**
   * Writes <context> with three boolean attributes as "true"/"false" text, plus server-timezone
   * (the JVM default zone id) only when there is a self member. Member, group, labels, group
   * properties and URI follow through one shared UniversalPrinter.
   */
  private void writeContext(XMLWriter xml, SharedRequestContext context) throws IOException {
    xml.openElement("context");
    xml.attribute("error-reporting", Boolean.toString(isErrorReportingEnabled(context)));
    xml.attribute("administration-enabled", Boolean.toString(context.isAdministrationEnabled()));
    xml.attribute("ai-enabled", Boolean.toString(context.isAIEnabled()));

    if (context.getSelfMember() != null)
      xml.attribute("server-timezone", ZoneId.systemDefault().getId());

    UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));

    Member member = context.getMember();
    if (member != null) printer.writeMember(member);

    // Write group
    Group group = context.getGroup();
    if (group != null) {
      try {
        // Group output and the default host share one try. A failure in either leaves a comment,
        // and the label config is still attempted afterwards.
        printer.writeGroup(group, true, true, false, context.getDatabase());
        // Default host is only written when the email domain is "pshosts"
        if ("pshosts".equals(GlobalSettings.get("emailDomain"))) {
          // getDefaultHost yields null when there is no default group URI, the URI has no host, or
          // loading fails. In those cases no defaulthost element appears.
          String defaultHostName = getDefaultHost(group);
          if (defaultHostName != null)
            xml.element("defaulthost", defaultHostName);
        }

      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "group");
      }

      try {
        LabelConfig config = LabelConfigManager.getLabelConfig(group);
        config.toXML(xml);
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "labels");
      }
    }

    // Group properties
    try {
      // This runs outside the group null check, so it is attempted even when the context has no
      // group. Its failures become a comment like the others.
      GroupProperties.print(group, context.getDatabase(), printer);
    } catch (Exception ex) {
      writeErrorAsComment(printer, xml, ex, "group properties");
    }

    // Write URI
    URI uri = context.getURI();
    if (uri != null) {
      try {
        printer.writeURI(uri, true, context.getDatabase());
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "uri");
      }
    }

    // Flushing before closeElement writes whatever the printer still holds before </context> is
    // closed.
    printer.flush();
    xml.closeElement(); // </context>
  }

  /**
   * The context may be null. The session id, any challenge and the CSRF token are still written;
   * only the member and the permissions need the context.
   */
  private void writeSession(XMLWriter xml, ContentRequest req, @Nullable SharedRequestContext context) throws IOException {
    HttpSession session = req.getSession();
    // The token is fetched before the session null check, so csrf-token is written even when the
    // request has no session.
    String token = CSRF.getAntiCSRFToken(session);

    xml.openElement("session");
    if (session != null) {
      xml.attribute("id", session.getId());

      // Add challenge if there is one
      if (session.getAttribute("ps-challenge") != null) {
        // The authenticator attribute is only read and written alongside a challenge, because both
        // sit under the ps-challenge check.
        xml.attribute("authenticator", session.getAttribute("ps-authenticator").toString());
        xml.attribute("challenge", session.getAttribute("ps-challenge").toString());
      }
    }

    xml.attribute("csrf-token", token);

    if (context != null) {
      Member self = context.getSelfMember();
      if (self != null) {
        IdentityConfig config = SecurityUtils.getIdentityConfig();
        // The two flags are independent. An email allowed both ID tokens and passwords gets
        // external only; one allowed ID tokens but no password gets both attributes.
        boolean isExternal = config.allowsIDTokenForEmail(self.getEmail());
        boolean isExternalOnly = !config.allowsPasswordForEmail(self.getEmail());

        if (isExternalOnly) {
          xml.attribute("external-only", "true");
        }

        if (isExternal) {
          xml.attribute("external", "true");
        }

        // A separate printer is flushed right after the member is written, so its output lands
        // inside <session> before the permissions.
        UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
        boolean isAdmin = context.isSelfAdmin();
        printer.writeMember(self, true, true, "member", null, isAdmin);
        printer.flush();
      }

      // Context permissions and group permissions are written as sibling elements, each only when
      // non-null.
      Permissions permissions = context.getPermissions();
      if (permissions != null)
        writePermissions(xml, permissions, "permissions");

      Permissions groupPermissions = context.getGroupPermissions();
      if (groupPermissions != null)
        writePermissions(xml, groupPermissions, "group-permissions");

    } else {
      xml.writeComment("Member/permissions unavailable");
    }

    xml.closeElement(); // </session>
  }

  /**
   * Each attribute appears only when its getter returns Boolean.TRUE; null and FALSE both omit it.
   * A Permissions object with no flag set yields an empty element, such as <permissions/>.
   */
  private static void writePermissions(XMLWriter xml, Permissions permissions, String tagName) throws IOException {
    xml.openElement(tagName);
    if (permissions.getAddEditXLinks() == Boolean.TRUE)           xml.attribute("add-edit-xlinks", "true");
    if (permissions.getAddWorkflowXLinks() == Boolean.TRUE)       xml.attribute("add-workflow-xlinks", "true");
    if (permissions.getAddURLs() == Boolean.TRUE)                 xml.attribute("add-urls", "true");
    if (permissions.getAddXLinks() == Boolean.TRUE)               xml.attribute("add-xlinks", "true");
    if (permissions.getAdminDatabase() == Boolean.TRUE)           xml.attribute("admin-database", "true");
    if (permissions.getAdminSystem() == Boolean.TRUE)             xml.attribute("admin-system", "true");
    if (permissions.getApproveAllXLinks() == Boolean.TRUE)        xml.attribute("approve-all-xlinks", "true");
    if (permissions.getArchiveAllXLinks() == Boolean.TRUE)        xml.attribute("archive-all-xlinks", "true");
    if (permissions.getArchiveGroup() == Boolean.TRUE)            xml.attribute("archive-group", "true");
    if (permissions.getArchiveURI() == Boolean.TRUE)              xml.attribute("archive-uri", "true");
    if (permissions.getArchiveXLinks() == Boolean.TRUE)           xml.attribute("archive-xlinks", "true");
    if (permissions.getAssignAllXLinks() == Boolean.TRUE)         xml.attribute("assign-all-xlinks", "true");
    if (permissions.getConfigProject() == Boolean.TRUE)           xml.attribute("config-project", "true");
    if (permissions.getDeleteAllXLinks() == Boolean.TRUE)         xml.attribute("delete-all-xlinks", "true");
    if (permissions.getDeleteGroup() == Boolean.TRUE)             xml.attribute("delete-group", "true");
    if (permissions.getDeleteURI() == Boolean.TRUE)               xml.attribute("delete-uri", "true");
    if (permissions.getDeleteXLinks() == Boolean.TRUE)            xml.attribute("delete-xlinks", "true");
    if (permissions.getEditAllXLinks() == Boolean.TRUE)           xml.attribute("edit-all-xlinks", "true");
    if (permissions.getEditAllURLs() == Boolean.TRUE)             xml.attribute("edit-all-urls", "true");
    if (permissions.getEditGroup() == Boolean.TRUE)               xml.attribute("edit-group", "true");
    if (permissions.getEditURI() == Boolean.TRUE)                 xml.attribute("edit-uri", "true");
    if (permissions.getEditXLinks() == Boolean.TRUE)              xml.attribute("edit-xlinks", "true");
    if (permissions.getSetGroups() == Boolean.TRUE)               xml.attribute("set-groups", "true");
    if (permissions.getViewGroup() == Boolean.TRUE)               xml.attribute("view-group", "true");
    if (permissions.getViewMembers() == Boolean.TRUE)             xml.attribute("view-members", "true");
    if (permissions.getViewURI() == Boolean.TRUE)                 xml.attribute("view-uri", "true");
    xml.closeElement();
  }

  private void writeAnalytics(XMLWriter xml, ContentRequest req, SharedRequestContext context) throws IOException {
    // The analytics are reloaded only when the ps-reload parameter is exactly "true". They are
    // written only when they have content.
    boolean reload = "true".equals(req.getParameter("ps-reload"));
    LayoutAnalytics analytics = LayoutAnalytics.get(context.getServletContext(), reload);
    if (analytics.hasContent())
      analytics.toXML(xml);
  }

  /**
   * Logs the failure with its stack trace at warn level, then writes a comment such as "Unable to
   * load labels: message", cleaning the message the same way process does. The printer is flushed
   * first, so its earlier output comes before the comment.
   */
  public void writeErrorAsComment(UniversalPrinter printer, XMLWriter xml, Exception ex, String object) throws IOException {
    LOGGER.warn("Unable to load {}", object, ex);
    String message = ex.getMessage() != null ? ex.getMessage().replaceAll("--+", "—") : ex.getClass().getSimpleName();
    printer.flush();
    xml.writeComment("Unable to load " + object + ": " + message);
  }

  /**
   * Reporting counts as enabled only when emails are not disabled and the group's
   * errorReportAddress property is a valid address. A DatabaseException while reading the
   * properties yields false instead of failing the context element.
   */
  private static boolean isErrorReportingEnabled(SharedRequestContext context) throws IOException {
    if (Emails.areDisabled()) return false;
    try {
      String errorReportAddress = GroupProperties.get(context.getDatabase(), context.getGroup()).getProperty("errorReportAddress");
      return Emails.isAddress(errorReportAddress);
    } catch (DatabaseException ex) {
      return false;
    }
  }

  /**
   * Returns the host name of the group's default GroupURI, or null when there is none or it has no
   * host. A GetCollectionException is logged with the group name only and also gives null.
   */
  private static @Nullable String getDefaultHost(Group group) {
    try {
      GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
      if (gu == null || gu.getHost() == null) return null;
      return gu.getHost().getName();
    } catch (GetCollectionException ex) {
      LOGGER.warn("Failed to load defaulthost for group {}", group.getName());
    }
    return null;
  }

}
