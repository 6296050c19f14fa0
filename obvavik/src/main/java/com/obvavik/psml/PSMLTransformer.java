package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publishapi.ObvavikException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;

/**
 * Transforms the PSML content of a fragment with an XSLT script of the group's kit
 * ("psml/transform/{name}.xsl").
 *
 * <p>The script receives the request parameters plus "ps-uriId", "ps-groupName" and "ps-username".
 */
public final class PSMLTransformer {

  /**
   * Compiled scripts by path, until {@link #clearCache()}.
   */
  private static final Map<String, Templates> CACHE = new ConcurrentHashMap<>();

  /** The content of a fragment as the resolver gives it */
  private static final Pattern DOCUMENT_FRAGMENT = Pattern.compile("(?s)^\\s*(?:<\\?xml[^>]*\\?>)?\\s*<document-fragment\\b[^>]*>(.*)</document-fragment>\\s*$");

  private final URI uri;

  private final Group group;

  private final Member author;

  private final Database db;

  public PSMLTransformer(URI uri, Group group, Member author, Database db) {
    this.uri = uri;
    this.group = group;
    this.author = author;
    this.db = db;
  }

  /**
   * Makes the scripts be read again at their next use.
   */
  public static void clearCache() {
    CACHE.clear();
  }

  /**
   * @param group The group whose kit holds the script
   * @param name The name of the transformation (letters, digits, '-', '_' and '.')
   *
   * @return the script file or <code>null</code> when the name is invalid or the group has no kit.
   */
  public static File getTransformationScript(Group group, String name) {
    if (name == null || !name.matches("[\\w.-]+") || name.contains("..")) return null;
    Kit kit = KitFactory.getKit(group.getOwnerDirectory(), "standard");
    if (kit == null) return null;
    return KitResources.findFile(kit, new File(Settings.getContextPath()), "psml/transform/" + name + ".xsl");
  }

  /**
   * Transforms the current content of the fragment of the URI.
   *
   * @return the transformed content.
   */
  public String transformFragment(String fragment, File script, Map<String, String> parameters) throws ObvavikException {
    DocumentContentResolver resolver = new DocumentContentResolver(this.uri.getId(), this.group.getName());
    resolver.setFragment(fragment);
    resolver.setPSMLFormat(true);
    String content;
    try (InputStream in = resolver.getContent(this.db)) {
      content = IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (URIException | IOException ex) {
      throw new ObvavikException("Failed to load content of fragment " + fragment + ": " + ex.getMessage(), ex);
    }
    // The script transforms the fragment itself, not the element the resolver wraps it in
    return transformFragmentContent(DOCUMENT_FRAGMENT.matcher(content).replaceFirst("$1"), script, parameters);
  }

  /**
   * Transforms the given fragment content.
   *
   * @return the transformed content, without XML declaration.
   */
  public String transformFragmentContent(String content, File script, Map<String, String> parameters) throws ObvavikException {
    try {
      Transformer transformer = getTemplates(script).newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      for (Map.Entry<String, String> p : parameters.entrySet()) {
        transformer.setParameter(p.getKey(), p.getValue());
      }
      transformer.setParameter("ps-uriId", this.uri.getId().toString());
      transformer.setParameter("ps-groupName", this.group.getName());
      if (this.author != null) transformer.setParameter("ps-username", this.author.getUsername());
      StringWriter out = new StringWriter();
      transformer.transform(new StreamSource(new StringReader(content)), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      throw new ObvavikException("Failed to transform content with " + script.getName() + ": " + ex.getMessageAndLocation(), ex);
    }
  }

  private static Templates getTemplates(File script) throws TransformerException {
    String key = script.getAbsolutePath();
    Templates templates = CACHE.get(key);
    if (templates == null) {
      templates = TransformerFactory.newInstance().newTemplates(new StreamSource(script));
      CACHE.put(key, templates);
    }
    return templates;
  }

}
