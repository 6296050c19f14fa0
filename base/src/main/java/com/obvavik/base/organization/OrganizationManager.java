/*
 * Reads the organization XML into snapshots of security, identity, email and UI settings, which
 * the getters return and canLogin reads. Each load resets every snapshot to its default, finds the
 * file through ConfigSupplier, checks the product key, then parses the file. parse assigns each
 * snapshot as it reaches it, so a failure partway keeps the snapshots already set and raises the
 * error flag. The helpers read only direct child elements and comma-separated attributes, and
 * toXML turns the notification and header elements back into strings.
 */
package com.obvavik.base.organization;

import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The organization config, from <code>WEB-INF/config/organization-config.xml</code> when present:
 *
 * <pre>{@code
 * <organization-config>
 *   <security>
 *     <login groups="acme-staff" projects="acme"/>
 *     <members><email domain="acme.org"/></members>
 *     <token type="reset_password" expiration="PT2H"/>
 *     <identity domains="acme.org" password="false">
 *       <portal href="https://sso.acme.org" title="Acme" display="button"/>
 *     </identity>
 *   </security>
 *   <email project="acme" domain="acme.org">
 *     <dkim domain="acme.org" selector="ps" disabled="false"/>
 *     <notification>...</notification>
 *   </email>
 *   <ui theme="dark"><header>...</header></ui>
 * </organization-config>
 * }</pre>
 *
 * <p>Without the file, or when the product key does not allow organizations, the defaults apply:
 * any member may sign in, with any email, passwords only.
 */
public final class OrganizationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationManager.class);

  private static final OrganizationManager INSTANCE = new OrganizationManager();

  /**
   * Each setting is replaced whole rather than changed in place, so readers outside the lock see
   * either the old object or the new one.
   */
  private volatile SecurityConfig security = SecurityConfig.DEFAULT;
  private volatile UIConfig ui = UIConfig.DEFAULT;
  private volatile IdentityConfig identity = IdentityConfig.NONE;
  private volatile Map<String, EmailConfig> emails = Collections.emptyMap();
  private volatile boolean disabled = false;
  private volatile boolean error = false;

  private OrganizationManager() {
  }

  public static OrganizationManager instance() {
    return INSTANCE;
  }

  /**
   * Loads the organization config again.
   *
   * @return this manager
   *
   * @throws IOException If the file cannot be read
   */
  public synchronized OrganizationManager load() throws IOException {
    // Resetting first means a removed file, a disabled key or a failed parse never leaves settings
    // from the previous load.
    this.security = SecurityConfig.DEFAULT;
    this.ui = UIConfig.DEFAULT;
    this.identity = IdentityConfig.NONE;
    this.emails = Collections.emptyMap();
    this.error = false;
    List<String> files = new ConfigSupplier().get();
    String key = GlobalSettings.getString("productKey", "");
    // Disabled only when a file exists and the key is neither "dev" nor 28 characters starting
    // with "s". For example, a file with an empty key gives true; no file gives false whatever the
    // key.
    this.disabled = !files.isEmpty() && !"dev".equals(key) && !(key.startsWith("s") && key.length() == 28);
    if (files.isEmpty() || this.disabled) return this;
    try {
      // ConfigSupplier returns at most one path. An IOException while reading it leaves load,
      // unlike the parse errors caught below.
      parse(newBuilder().parse(new File(files.get(0))).getDocumentElement());
      LOGGER.info("Loaded organization config {}", files.get(0));
    } catch (SAXException | RuntimeException ex) {
      LOGGER.error("Invalid organization config {}: {}", files.get(0), ex.getMessage());
      this.error = true;
    }
    return this;
  }

  public SecurityConfig getSecurityConfig() {
    return this.security;
  }

  public UIConfig getUIConfig() {
    return this.ui;
  }

  public IdentityConfig getIdentityConfig() {
    return this.identity;
  }

  /**
   * @return the projects with an email config.
   */
  public Set<String> getEmailConfigTemplates() {
    // The sorted copy gives project names in order and keeps callers from changing the map.
    return new TreeSet<>(this.emails.keySet());
  }

  /**
   * @return the email config of the project, <code>null</code> if it has none.
   */
  public @Nullable EmailConfig getEmailConfig(@Nullable String project) {
    return project != null ? this.emails.get(project) : null;
  }

  /**
   * @return <code>true</code> if there is an organization config but the product key does not allow it.
   */
  public boolean isDisabled() {
    return this.disabled;
  }

  /**
   * @return <code>true</code> if the organization config could not be read.
   */
  public boolean hasError() {
    return this.error;
  }

  /**
   * @return <code>true</code> if the member may sign in: when the config restricts sign-in to
   *         groups or projects, the member must belong to one of them, or be an administrator.
   */
  public synchronized boolean canLogin(@Nullable UserDetails details) {
    List<String> groups = this.security.getLoginGroups();
    List<String> projects = this.security.getLoginProjects();
    // With no restriction configured, anyone may sign in, even with null details.
    if (groups.isEmpty() && projects.isEmpty()) return true;
    if (details == null) return false;
    // The flag keys are matched as group names. For project "acme", the groups "acme" and
    // "acme-staff" pass, but "acmeco" does not.
    for (String group : details.flags().keySet()) {
      if ("admin".equals(group) || groups.contains(group)) return true;
      for (String project : projects) {
        if (group.equals(project) || group.startsWith(project + "-")) return true;
      }
    }
    return false;
  }

  // private helpers
  // ----------------------------------------------------------------------------------------------

  private void parse(Element root) throws SAXException {
    Element security = child(root, "security");
    if (security != null) {
      // login may be null; list then gives empty lists, which means no restriction.
      Element login = child(security, "login");
      List<String> domains = new ArrayList<>();
      Element members = child(security, "members");
      if (members != null) {
        // An email element without a domain adds an empty string, because getAttribute returns ""
        // for a missing attribute.
        for (Element email : children(members, "email")) domains.add(email.getAttribute("domain"));
      }
      Map<SecurityConfig.TokenType, Duration> tokens = new EnumMap<>(SecurityConfig.TokenType.class);
      for (Element token : children(security, "token")) {
        // The type must spell an enum constant exactly, such as reset_password, and the expiration
        // is an ISO-8601 duration such as PT2H. SecurityConfig fills in defaults for the types not
        // listed.
        tokens.put(SecurityConfig.TokenType.valueOf(token.getAttribute("type")), Duration.parse(token.getAttribute("expiration")));
      }
      this.security = new SecurityConfig(list(login, "groups"), list(login, "projects"), domains, tokens);
      Element identity = child(security, "identity");
      if (identity != null) {
        Element portal = child(identity, "portal");
        // The display defaults to "button" and is upper-cased to match the enum constants.
        IdentityConfig.Portal p = portal == null ? null : new IdentityConfig.Portal(portal.getAttribute("href"),
            portal.getAttribute("title"), IdentityConfig.Portal.Display.valueOf(attribute(portal, "display", "button").toUpperCase(Locale.ROOT)));
        // Domains are lower-cased. Passwords stay allowed unless the attribute is exactly "false".
        this.identity = new IdentityConfig(list(identity, "domains").stream().map(d -> d.toLowerCase(Locale.ROOT)).collect(Collectors.toList()), !"false".equals(identity.getAttribute("password")), p);
      }
    }
    Map<String, EmailConfig> configs = new HashMap<>();
    for (Element email : children(root, "email")) {
      Element dkim = child(email, "dkim");
      Element notification = child(email, "notification");
      // Configs are keyed by the project attribute, so a missing attribute gives the key "" and a
      // repeated project replaces the earlier one. disabled stays null when absent, so callers can
      // tell it from false.
      configs.put(email.getAttribute("project"), new EmailConfig(attribute(email, "domain", null),
          attribute(dkim, "domain", null), attribute(dkim, "selector", null),
          dkim != null && dkim.hasAttribute("disabled") ? Boolean.valueOf(dkim.getAttribute("disabled")) : null,
          notification != null ? toXML(notification) : ""));
    }
    // Assigned only after the loop, so readers never see a half-filled map.
    this.emails = configs;
    Element ui = child(root, "ui");
    if (ui != null) {
      Element header = child(ui, "header");
      this.ui = new UIConfig(UIConfig.Theme.valueOf(attribute(ui, "theme", "default").toUpperCase(Locale.ROOT)),
          header != null ? toXML(header) : "");
    }
  }

  private static DocumentBuilder newBuilder() throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Secure processing and rejecting any DOCTYPE make a document with a DTD fail as a
      // SAXException, so no entities are expanded.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      throw new IOException(ex);
    }
  }

  private static @Nullable Element child(Element parent, String name) {
    List<Element> children = children(parent, name);
    return children.isEmpty() ? null : children.get(0);
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    // Only direct children are scanned, unlike getElementsByTagName, which would also match nested
    // elements with the same name.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getNodeName())) children.add((Element) n);
    }
    return children;
  }

  private static @Nullable String attribute(@Nullable Element element, String name, @Nullable String def) {
    return element != null && element.hasAttribute(name) ? element.getAttribute(name) : def;
  }

  private static List<String> list(@Nullable Element element, String name) {
    // For example, " a , b,c " gives [a, b, c] and a blank or missing attribute gives an empty
    // list. The result of Arrays.asList is fixed-size.
    String value = attribute(element, name, "");
    if (value.trim().isEmpty()) return Collections.emptyList();
    return Arrays.asList(value.trim().split("\\s*,\\s*"));
  }

  private static String toXML(Element element) throws SAXException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Without the declaration, the fragment can be placed inside other markup.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(element), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      // Wrapping it in SAXException makes load report a bad fragment as an invalid config.
      throw new SAXException(ex);
    }
  }

}
