/*
 * Reads services.xml through SAX callbacks and registers one Service in the ServiceRegistry for
 * each method element. startElement copies attributes from generator, parameter, parameter-tunnel,
 * method and resource elements into fields of this handler. endElement of a method combines
 * whatever those fields hold at that moment into a Service.Builder, then builds and registers the
 * service. A services element clears the registry first. Parameters, cache control and the version
 * attributes are reset after each method, while the pattern, generator, resource id and tunnel
 * list stay set for the methods that follow.
 */
package com.obvavik.service;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorFactory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.obvavik.furi.URIPattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX Handler for this configuration file (services.xml).
 *
 */
final class ServicesHandler10 extends DefaultHandler {

  /**
   * Used by this class only for debugging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ServicesHandler10.class);

  /**
   * List of elements in the services.xml file.
   */
  private enum Element {
    /**
     * Each constant matches an element named by lowercasing it and turning underscores into
     * hyphens, so PARAMETER_TUNNEL matches parameter-tunnel.
     */
    GENERATOR, PARAMETER, PARAMETER_TUNNEL, METHOD, RESOURCE, SERVICES;

    /** The name of the element */
    private final String _name;

    private Element() {
      // Worked out once per constant when the enum is initialised.
      this._name = this.name().toLowerCase().replace('_', '-');
    }

    /**
     * @return the element with the specified name.
     */
    public static Element get(String name) {
      // Linear scan over the six constants; a name that matches none yields null.
      for (Element element : values()) {
        if (element._name.equals(name)) return element;
      }
      return null;
    }

    /**
     * Returns the XML element name instead of the constant name.
     */
    @Override
    public String toString() {
      return this._name;
    }
  }

  /**
   * The factory to create generators.
   */
  private final GeneratorFactory _factory;

  /**
   * The list of services that will be registered.
   */
  private final ServiceRegistry _registry;

  /**
   * Character data used for all methods.
   */
  private final StringBuilder ch = new StringBuilder();

  /** Information of the current attributes */
  private transient URIPattern _pattern;
  /**
   * Set by the latest method element; not cleared after the service is registered.
   */
  private transient Service.HttpMethod _method;
  private transient String _cachecontrol;
  private transient String _resourceId;
  private transient Generator _generator;
  private transient Map<String, String> _parameters;
  private transient List<String> _parametertunnels;

  /** Version information of the current method */
  private String since = null;
  private String deprecated = null;
  private String obsolete = null;

  /**
   * Creates a new handler registering services in the specified registry.
   */
  public ServicesHandler10(ServiceRegistry registry, GeneratorFactory factory) {
    this._registry = registry;
    this._factory = factory;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    // Empties the text buffer so that text from an earlier element is not mixed into this one.
    this.ch.setLength(0);
    final Element element = Element.get(localName);
    switch(element) {
      case GENERATOR: {
        // The class attribute goes to the factory, and the instance is used for every later method
        // until another generator element replaces it.
        this._generator = this._factory.getInstance(atts.getValue("class"));
        break;
      }
      case PARAMETER: {
        // Created on first use; insertion order follows the document, and a repeated name
        // overwrites its value.
        if (_parameters == null) this._parameters = new LinkedHashMap<>();
        this._parameters.put(atts.getValue("name"), atts.getValue("value"));
        break;
      }
      case PARAMETER_TUNNEL: {
        // Prefixes are appended in document order; duplicates are kept.
        if (_parametertunnels == null) this._parametertunnels = new LinkedList<>();
        this._parametertunnels.add(atts.getValue("prefix"));
        break;
      }
      case METHOD: {
        // Locale.ROOT makes "get" become GET on any server locale; an unrecognised type makes
        // valueOf throw, which stops the parse.
        this._method = Service.HttpMethod.valueOf(atts.getValue("type").toUpperCase(Locale.ROOT));
        this.since = atts.getValue("since");
        this.deprecated = atts.getValue("deprecated");
        this.obsolete = atts.getValue("obsolete");
        break;
      }
      case RESOURCE: {
        this._pattern = new URIPattern(atts.getValue("path"));
        this._cachecontrol = atts.getValue("cache-control");
        this._resourceId = atts.getValue("id");
        break;
      }
      case SERVICES: {
        // Clearing here means the services in this document replace any registered earlier.
        this._registry.clear();
        break;
      }
      default:
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    final Element element = Element.get(localName);
    switch(element) {
      case METHOD: {
        final Service.Builder builder = new Service.Builder(this._pattern, this._method, this._generator);
        builder.resource(this._resourceId);
        // Optional settings are passed to the builder only when they were seen.
        if (this._parameters != null) builder.parameters(this._parameters);
        if (this._parametertunnels != null) builder.parameterTunnels(this._parametertunnels);
        if (this._cachecontrol != null) builder.cacheControl(this._cachecontrol);
        builder.since(since);
        builder.deprecated(deprecated);
        builder.obsolete(obsolete);

        final Service service = builder.build();
        LOGGER.debug("Registering {}", service);
        this._registry.register(service);

        // Reset so the next method does not inherit these values.
        this._parameters = null;
        this._cachecontrol = null;
        this.since = null;
        this.deprecated = null;
        this.obsolete = null;
        break;
      }
      default:
    }
    this.ch.setLength(0);
  }

  @Override
  public void characters(char[] buf, int pos, int len) {
    // SAX may deliver one text node in several chunks, so each chunk is appended.
    this.ch.append(buf, pos, len);
  }
}
