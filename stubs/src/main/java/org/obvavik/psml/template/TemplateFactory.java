// Stand-in for the outside library org.obvavik.psml (class TemplateFactory), written from its callers.
package org.obvavik.psml.template;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses templates (see {@link Template}); the template elements are in the namespace {@value #NAMESPACE}.
 */
public class TemplateFactory {

  static final String NAMESPACE = "http://www.obvavik.org/psml/template";

  private final Charset charset;

  private @Nullable String fragment;

  /**
   * @param charset the encoding of templates without one of their own, and of the documents written
   */
  public TemplateFactory(Charset charset) {
    this.charset = charset;
  }

  /**
   * Makes {@link #parse} return the fragment template of that type rather than the document template.
   */
  public void setFragment(String type) {
    this.fragment = type;
  }

  public @Nullable Template parse(File file) throws TemplateException, IOException {
    return parse(new InputSource(file.toURI().toASCIIString()));
  }

  /**
   * @return the document template, or the fragment template set (<code>null</code> if the document has none)
   */
  public @Nullable Template parse(InputSource source) throws TemplateException, IOException {
    if (source.getEncoding() == null && source.getCharacterStream() == null) source.setEncoding(this.charset.name());
    Document document;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      document = factory.newDocumentBuilder().parse(source);
    } catch (SAXException | ParserConfigurationException ex) {
      throw new TemplateException("Unable to parse template: " + ex.getMessage(), ex);
    }
    Map<String, String> defaults = new HashMap<>();
    NodeList params = document.getElementsByTagNameNS(NAMESPACE, "param");
    for (int i = 0; i < params.getLength(); i++) {
      Element param = (Element) params.item(i);
      if (param.hasAttribute("default")) defaults.put(param.getAttribute("name"), param.getAttribute("default"));
    }
    DocumentTemplate template = new DocumentTemplate(document, this.charset, defaults);
    return this.fragment == null ? template : template.findFragmentTemplate(this.fragment);
  }

}
