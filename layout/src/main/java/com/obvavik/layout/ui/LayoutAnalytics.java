package com.obvavik.layout.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Holds any specific configuration required for the analysers through reading of
 * the appropriate content generator for instance to generate specific
 * analytics or provides links to external tools.
 *
 */
public final class LayoutAnalytics implements XMLWritable {

  /**
   * Does not contain anything
   */
  private static final LayoutAnalytics NONE = new LayoutAnalytics("");

  /**
   * The content read from disk.
   */
  private final String source;

  /**
   * The cached configuration.
   */
  private static @Nullable LayoutAnalytics cache = null;

  /**
   * Creates new configuration object based on the specific configuration file.
   *
   * @param source The content of the configuration file.
   */
  private LayoutAnalytics(@Nullable String source) {
    // A null source is stored as empty, which hasContent reports as no content.
    this.source = source != null ? source : "";
  }

  /**
   * Creates a configuration object reporting the error as an XML comment.
   *
   * @param ex The error raised.
   */
  private LayoutAnalytics(Exception ex) {
    // Runs of dashes are collapsed because "--" is not allowed inside an XML comment; e.g. "a---b"
    // becomes "a-b".
    String message = (ex.getMessage() != null ? ex.getMessage() : ex.toString()).replaceAll("--+", "-");
    this.source = "<analytics><!-- "+message+" --></analytics>";
  }

  public boolean hasContent() {
    return !this.source.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    // The content is emitted as raw XML, relying on the schema validation done when loading.
    xml.writeXML(this.source);
  }

  /**
   * Returns the cached config unless the parameter is true in which case it
   * reloads the file from disk.
   *
   * <p>This method is not thread safe.
   *
   * @param context The servlet context to retrieve the real file path
   * @param reload  If <code>true</code>, force reloading from disk otherwise reloads the config if there is no cached object.
   *
   * @return The cached configuration object.
   */
  public static LayoutAnalytics get(ServletContext context, boolean reload) {
    // The shared cache is read and written without locking, so concurrent callers may each load
    // the file.
    if (cache == null || reload) {
      cache = load(context);
    }
    return cache;
  }

  /**
   * Load the configuration from file as a string and validate it against the schema.
   *
   * @param context The servlet context to retrieve the real file path
   *
   * @return the configuration.
   */
  public static synchronized LayoutAnalytics load(ServletContext context) {

    // Retrieve default configuration
    LayoutAnalytics la = NONE;

    // Read the config file as a literal string.
    String contextPath = context.getRealPath("/");
    // Without this file the empty configuration is returned and hasContent is false.
    File f = new File(contextPath, "WEB-INF/config/analytics.xml");
    if (f.exists()) {
      try {
        // The file is read twice: once as text to keep and once as a stream to validate.
        String analytics = Files.readString(Paths.get(f.getPath()), StandardCharsets.UTF_8);
        Schema schema = getSchema();
        Validator validator = schema.newValidator();
        try (InputStream is = new FileInputStream(f)) {
          // Validate the corresponding file.
          validator.validate(new StreamSource(is));
        }
        // Create the configuration
        la = new LayoutAnalytics(analytics);
      } catch (Exception ex) {
        // Any read or validation failure is turned into an XML comment instead of being thrown.
        la = new LayoutAnalytics(ex);
      }
    }
    return la;
  }

  /**
   * Retrieve the analytics.xsd from the jar file.
   *
   * @return the file as a Schema object
   */
  private static Schema getSchema() throws IOException, SAXException {
    String path = "/com/obvavik/layout/library/analytics.xsd";
    try (InputStream in = LayoutAnalytics.class.getResourceAsStream(path)) {
      // Create an XML schema object for the config to validate.
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // Empty values block external DTD and schema access while the schema is parsed.
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      Source source = new StreamSource(in);
      return factory.newSchema(source);
    }
  }

}
