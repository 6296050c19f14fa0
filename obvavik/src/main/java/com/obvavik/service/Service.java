package com.obvavik.service;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.util.GenericBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.obvavik.furi.URIPattern;
import org.slf4j.LoggerFactory;

/**
 * A service defined by a URI, a method and the generator that will produce results.
 */
public final class Service {

  // ObvaVik version
  private static final int CURRENT_VERSION;
  static {
    // Used when the package or its implementation version is unavailable. A missing package
    // surfaces as the NullPointerException below.
    int version = 59000;
    try {
      version = toVersion(Package.getPackage("com.obvavik").getImplementationVersion(), version);
    } catch (NullPointerException ex) { /* Ignore */
    } finally {
      // Assigned in finally so the final field is set on every path, including the ignored
      // exception.
      CURRENT_VERSION = version;
    }
  }

  private final URIPattern _pattern;

  /**
   * HTTP Method for a service.
   */
  public enum HttpMethod {
    GET, PATCH, POST, PUT, DELETE
  }

  private final HttpMethod _method;

  private final Generator _generator;

  private final Map<String, String> _parameters;

  private final List<String> _parametertunnels;

  private final String _cacheControl;

  private final String _resourceId;

  // In ObvaVik version format
  private final int _since;

  /**
   * Integer.MAX_VALUE means the service is never deprecated. The same applies to obsolete.
   */
  private final int _deprecated;

  private final int _obsolete;

  public Service(Builder builder) {
    _pattern = builder._pattern;
    _method = builder._method;
    _generator = builder._generator;
    _cacheControl = builder.cacheControl;
    _parameters = builder._parameters;
    _parametertunnels = builder._parametertunnels;
    _resourceId = builder.resourceId;
    _since = builder.since;
    _deprecated = builder.deprecated;
    _obsolete = builder.obsolete;
  }

  /**
   * @return the pattern for this service.
   */
  public URIPattern pattern() {
    return this._pattern;
  }

  /**
   * @return the HTTP method of this service.
   *
   * @see HttpMethod
   */
  public HttpMethod method() {
    return this._method;
  }

  /**
   * @return the generator that generates results for this service.
   *
   * @see Generator
   */
  public Generator generator() {
    return this._generator;
  }

  /**
   * @return the list of output types for this service.
   *
   * @see OutputType
   */
  public List<OutputType> outputTypes() {
    Output o = this._generator.getClass().getAnnotation(Output.class);
    if (o != null) {
      OutputType[] types = o.types();
      return Arrays.asList(types);
    }
    // Default to XML
    return Collections.singletonList(OutputType.XML);
  }

  /**
   * @return the parameters for this service.
   */
  public Map<String, String> parameters() {
    return this._parameters;
  }

  /**
   * @return the tunnel parameters for this service.
   */
  public List<String> parameterTunnels() {
    return this._parametertunnels;
  }

  /**
   * @return the cache-control for this service.
   */
  public String getCacheControl() {
    return this._cacheControl;
  }

  /**
   * @return the resource ID for this service.
   */
  public String getResourceID() {
    return this._resourceId;
  }

  /** @return the service since version */
  public String getSince() {
    return format(this._since);
  }

  /** @return the service deprecated version (max if not deprecated) */
  public String getDeprecated() {
    return format(this._deprecated);
  }

  /** @return the service obsolete version (max if not obsolete) */
  public String getObsolete() {
    return format(this._obsolete);
  }

  /**
   * @param version the version number to check.
   *
   * @return <code>true</code> if the service is available in the specified version, that is
   *         since that version and not yet obsolete; <code>false</code> otherwise.
   */
  public boolean isVersion(String version) {
    int v = toVersion(version, CURRENT_VERSION);
    // The since version is inclusive and the obsolete version is exclusive. A null or invalid
    // version is checked as the current version.
    return v >= this._since && v < this._obsolete;
  }

  /**
   * @param version the version number to check.
   *
   * @return <code>true</code> if the service is obsolete in the specified version;
   *         <code>false</code> otherwise.
   */
  public boolean isObsolete(String version) {
    int v = toVersion(version, CURRENT_VERSION);
    return v >= this._obsolete;
  }

  /**
   * @return <code>true</code> if the service is deprecated in the current version;
   *         <code>false</code> otherwise.
   */
  public boolean isDeprecated() {
    return CURRENT_VERSION >= this._deprecated;
  }

  /**
   * @return <code>true</code> if the service is obsolete in the current version;
   *         <code>false</code> otherwise.
   */
  public boolean isObsolete() {
    return CURRENT_VERSION >= this._obsolete;
  }

  /**
   * @param version the version number to check.
   *
   * @return <code>true</code> if the service is deprecated in the specified version;
   *         <code>false</code> otherwise.
   */
  public boolean isDeprecated(String version) {
    int v = toVersion(version, CURRENT_VERSION);
    return v >= this._deprecated;
  }

  /**
   * @param version the version number to check.
   *
   * @return <code>true</code> if the service exists since the specified version or earlier;
   *         <code>false</code> otherwise.
   */
  public boolean isSince(String version) {
    int v = toVersion(version, CURRENT_VERSION);
    return v >= this._since;
  }

  @Override
  public String toString() {
    return this._pattern + " " + this._method + " - " + this._generator.getClass();
  }

  /**
   * Converts a version string to an integer: all characters other than digits and dots are
   * removed, the string is cut to 6 characters if longer, parsed as a number and multiplied
   * by 10000. For example, "5.9" gives 59000.
   *
   * @return the version as an integer, or the fallback if the version is null or invalid.
   */
  public static int toVersion(String version, int fallback) {
    if (version == null)
      return fallback;
    try {
      String v = version.replaceAll("[^\\d\\.]", "");
      // Longer strings are cut to 6 characters before parsing. For example, "5.91234" becomes
      // "5.9123", which gives 59123.
      boolean integration = v.length() > 6;
      if (integration) {
        return Math.round(Float.parseFloat(v.substring(0, 6)) * 10000);
      } else {
        // A string with two dots, such as "5.9.1", fails to parse and returns the fallback.
        return Math.round(Float.parseFloat(v) * 10000);
      }
    } catch (NumberFormatException ex) {
      LoggerFactory.getLogger(Service.class).warn("Invalid version number {}", version);
      return fallback;
    }
  }

  /**
   * @param version the version to format
   *
   * @return the integer part and the remainder of the version divided by 10000, separated by a dot.
   */
  private static String format(int version) {
    // The remainder is zero-padded to four digits, so 59000 formats as "5.9000", 50500 as "5.0500",
    // and Integer.MAX_VALUE as "214748.3647".
    return (version / 10000) + "." + String.format(Locale.ROOT, "%04d", version % 10000);
  }

  /**
   * Builder for {@link Service}.
   */
  static final class Builder implements GenericBuilder<Service> {

    private final URIPattern _pattern;

    private final HttpMethod _method;

    private final Generator _generator;

    /**
     * Defaults used when the builder receives no value or a null value.
     */
    private Map<String, String> _parameters = Collections.emptyMap();

    private List<String> _parametertunnels = Collections.emptyList();

    private String cacheControl = "no-cache";

    private String resourceId;

    /**
     * The default of 0 means the service is available in every version. Integer.MAX_VALUE means
     * never deprecated or obsolete.
     */
    private int since = 0;

    private int deprecated = Integer.MAX_VALUE;

    private int obsolete = Integer.MAX_VALUE;

    public Builder(URIPattern pattern, HttpMethod method, Generator generator) {
      this._pattern = pattern;
      this._method = method;
      this._generator = generator;
    }

    public Builder parameters(Map<String, String> parameters) {
      if (parameters != null) {
        // The map is wrapped, not copied, so later changes to the caller's map remain visible in
        // the service. The tunnel list is handled the same way.
        this._parameters = Collections.unmodifiableMap(parameters);
      }
      return this;
    }

    public Builder parameterTunnels(List<String> tunnels) {
      if (tunnels != null) {
        this._parametertunnels = Collections.unmodifiableList(tunnels);
      }
      return this;
    }

    public Builder cacheControl(String cacheControl) {
      this.cacheControl = Objects.toString(cacheControl, "no-cache");
      return this;
    }

    public Builder resource(String id) {
      this.resourceId = id;
      return this;
    }

    public Builder since(String version) {
      this.since = toVersion(version, 0);
      return this;
    }

    public Builder deprecated(String version) {
      // A null or unparsable version keeps the service from ever being deprecated.
      this.deprecated = toVersion(version, Integer.MAX_VALUE);
      return this;
    }

    public Builder obsolete(String version) {
      this.obsolete = toVersion(version, Integer.MAX_VALUE);
      return this;
    }

    @Override
    public Service build() {
      // The resource ID is checked first because the other error messages include it.
      if (this.resourceId == null)
        throw new IllegalStateException("No resource ID specified for service");
      if (this._pattern == null)
        throw new IllegalStateException("No pattern specified for service " + this.resourceId);
      if (this._method == null)
        throw new IllegalStateException("No method specified for service " + this.resourceId);
      if (this._generator == null)
        throw new IllegalStateException("No generator specified for service " + this.resourceId);
      return new Service(this);
    }
  }
}
