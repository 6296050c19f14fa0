/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.furi.URIPattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the services configuration into the registry used to match requests.
 *
 * <p>The configuration (<code>WEB-INF/config/services.xml</code>) lists the pages:
 * <pre>{@code
 * <services>
 *   <service id="home" path="/ui/g/{group}/home" method="GET POST" xslt="xslt/home.xsl">
 *     <generator name="context" class="com.example.MyGenerator">
 *       <parameter name="my-param" value="{group}"/>
 *     </generator>
 *   </service>
 * </services>
 * }</pre>
 * The path is a URI pattern matched without the context path and extension; methods default to GET;
 * the XSLT, optional, is relative to the configuration file; a parameter value may use path variables.
 */
public final class ServiceLoader {

  private static final ServiceLoader INSTANCE = new ServiceLoader();

  private static final ServiceRegistry EMPTY = new ServiceRegistry(List.of());

  private @Nullable File config;

  private volatile @Nullable ServiceRegistry registry;

  private ServiceLoader() {
  }

  /**
   * @return the single loader.
   */
  public static ServiceLoader getInstance() {
    return INSTANCE;
  }

  /**
   * @param file The services configuration to load from now on.
   */
  public synchronized void setConfig(File file) {
    this.config = file;
    this.registry = null;
  }

  /**
   * Forgets the loaded services.
   */
  public synchronized void clear() {
    this.registry = null;
  }

  /**
   * Loads the services unless they are loaded.
   *
   * @throws BerliozException If the configuration cannot be loaded.
   */
  public synchronized void loadIfRequired() throws BerliozException {
    if (this.registry == null) load();
  }

  /**
   * @return the loaded services (none before they are loaded).
   */
  public ServiceRegistry getDefaultRegistry() {
    ServiceRegistry r = this.registry;
    return r != null ? r : EMPTY;
  }

  /**
   * (Re)loads the services from the configuration.
   *
   * @throws BerliozException If the configuration is missing, malformed or names an unusable generator.
   */
  public synchronized void load() throws BerliozException {
    File file = this.config;
    if (file == null || !file.isFile())
      throw new BerliozException("Services configuration not found: " + file);
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new BerliozException("Unable to read services configuration " + file, ex);
    }
    Map<String, ContentGenerator> instances = new HashMap<>();
    List<Service> services = new ArrayList<>();
    NodeList nodes = root.getElementsByTagName("service");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element s = (Element) nodes.item(i);
      List<Service.Call> calls = new ArrayList<>();
      NodeList generators = s.getElementsByTagName("generator");
      for (int j = 0; j < generators.getLength(); j++) {
        Element g = (Element) generators.item(j);
        Map<String, String> parameters = new LinkedHashMap<>();
        NodeList params = g.getElementsByTagName("parameter");
        for (int k = 0; k < params.getLength(); k++) {
          Element p = (Element) params.item(k);
          parameters.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        String className = g.getAttribute("class");
        ContentGenerator generator = instances.get(className);
        if (generator == null) {
          generator = newGenerator(className);
          instances.put(className, generator);
        }
        calls.add(new Service.Call(g.getAttribute("name"), generator, parameters));
      }
      Set<String> methods = new LinkedHashSet<>();
      for (String m : s.getAttribute("method").toUpperCase(Locale.ROOT).split("[\\s,]+")) {
        if (!m.isEmpty()) methods.add(m);
      }
      if (methods.isEmpty()) methods.add("GET");
      String xslt = s.getAttribute("xslt");
      services.add(new Service(s.getAttribute("id"), new URIPattern(s.getAttribute("path")), methods, calls,
          xslt.isEmpty() ? null : new File(file.getParentFile(), xslt)));
    }
    this.registry = new ServiceRegistry(services);
  }

  private static ContentGenerator newGenerator(String className) throws BerliozException {
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<?> c = Class.forName(className, true, loader != null ? loader : ServiceLoader.class.getClassLoader());
      return (ContentGenerator) c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException ex) {
      throw new BerliozException("Unable to create content generator " + className, ex);
    }
  }

}
