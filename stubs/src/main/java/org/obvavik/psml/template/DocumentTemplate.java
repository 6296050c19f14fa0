// Stand-in for the outside library org.obvavik.psml (class DocumentTemplate), written from its callers.
package org.obvavik.psml.template;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The template of a whole document, with the fragment templates it holds.
 */
public class DocumentTemplate extends Template {

  private final Document document;

  DocumentTemplate(Document document, Charset charset, Map<String, String> defaults) {
    super(document, charset, defaults);
    this.document = document;
  }

  /**
   * @return the types of the fragment templates in document order.
   */
  public Collection<String> getFragments() throws TemplateException {
    Collection<String> types = new ArrayList<>();
    NodeList fragments = this.document.getElementsByTagNameNS(TemplateFactory.NAMESPACE, "fragment");
    for (int i = 0; i < fragments.getLength(); i++) {
      types.add(((Element) fragments.item(i)).getAttribute("type"));
    }
    return types;
  }

  /**
   * @throws TemplateException if there is no fragment template of that type
   */
  public Template getFragmentTemplate(String type) throws TemplateException {
    Template template = findFragmentTemplate(type);
    if (template == null) throw new TemplateException("No fragment template of type '" + type + "'");
    return template;
  }

  @Nullable Template findFragmentTemplate(String type) {
    NodeList fragments = this.document.getElementsByTagNameNS(TemplateFactory.NAMESPACE, "fragment");
    for (int i = 0; i < fragments.getLength(); i++) {
      Element fragment = (Element) fragments.item(i);
      if (type.equals(fragment.getAttribute("type"))) return new Template(fragment, this.charset, this.defaults);
    }
    return null;
  }

}
