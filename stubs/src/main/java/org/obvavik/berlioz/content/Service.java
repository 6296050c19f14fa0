/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.obvavik.furi.URIPattern;

/**
 * A page of the services configuration: its path pattern, the HTTP methods it answers, the generators
 * it runs in order and the XSLT, if any, that renders their XML.
 */
public final class Service {

  /** A <code>{name}</code> in the value of a generator parameter. */
  private static final Pattern VARIABLE = Pattern.compile("\\{([^{}]+)\\}");

  private final String id;

  private final URIPattern pattern;

  private final Set<String> methods;

  private final List<Call> calls;

  private final @Nullable File xslt;

  private @Nullable Templates templates;

  Service(String id, URIPattern pattern, Set<String> methods, List<Call> calls, @Nullable File xslt) {
    this.id = id;
    this.pattern = pattern;
    this.methods = methods;
    this.calls = calls;
    this.xslt = xslt;
  }

  /**
   * @return the ID of the service.
   */
  public String id() {
    return this.id;
  }

  URIPattern pattern() {
    return this.pattern;
  }

  /**
   * HEAD is answered by the services that answer GET.
   */
  boolean accepts(String method) {
    return this.methods.contains("HEAD".equals(method) ? "GET" : method);
  }

  Set<String> methods() {
    return this.methods;
  }

  /**
   * @return the generators to run, in order.
   */
  public List<Call> calls() {
    return this.calls;
  }

  /**
   * @return the compiled XSLT of the page or <code>null</code> when its XML is sent as is.
   *
   * @throws BerliozException If the XSLT cannot be compiled.
   */
  public synchronized @Nullable Templates templates() throws BerliozException {
    if (this.xslt != null && this.templates == null) {
      try {
        this.templates = new net.sf.saxon.TransformerFactoryImpl().newTemplates(new StreamSource(this.xslt));
      } catch (TransformerConfigurationException ex) {
        throw new BerliozException("Unable to compile " + this.xslt + ": " + ex.getMessageAndLocation(), ex);
      }
    }
    return this.templates;
  }

  /**
   * A generator of the service with the parameters the configuration gives it.
   *
   * @param name       The name of the generator in the page
   * @param generator  The generator
   * @param parameters The parameters; <code>{name}</code> in a value stands for a path variable
   */
  public record Call(String name, ContentGenerator generator, Map<String, String> parameters) {

    /**
     * @param variables The variables of the matched path
     * @return the parameters with the path variables put in their values.
     */
    public Map<String, String> parameters(URIResolveResult variables) {
      Map<String, String> expanded = new LinkedHashMap<>();
      for (Map.Entry<String, String> p : this.parameters.entrySet()) {
        Matcher m = VARIABLE.matcher(p.getValue());
        StringBuilder value = new StringBuilder();
        while (m.find()) {
          Object v = variables.get(m.group(1));
          m.appendReplacement(value, Matcher.quoteReplacement(v != null ? v.toString() : ""));
        }
        m.appendTail(value);
        expanded.put(p.getKey(), value.toString());
      }
      return expanded;
    }
  }

}
