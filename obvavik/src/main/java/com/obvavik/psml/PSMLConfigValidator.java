package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.URIException;
import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.validation.Validators;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.obvavik.psml.template.DocumentTemplate;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.ValidatorFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Utility methods used by servlets or other classes to validate config files.
 */
public final class PSMLConfigValidator {

  private static final String DOCUMENT_CONFIG_SCHEMA = "ps://com/obvavik/developer/document-config.xsd";
  private static final String PUBLICATION_CONFIG_SCHEMA = "ps://com/obvavik/developer/publication-config.xsd";
  private static final String XREF_CONFIG_SCHEMA = "ps://com/obvavik/developer/xref-config.xsd";
  private static final String EDITOR_CONFIG_SCHEMA = "ps://com/obvavik/developer/editor-config.xsd";
  private static final String PUBLISH_CONFIG_SCHEMA = "ps://com/obvavik/developer/publish-config.xsd";
  private static final String SCHEDULE_CONFIG_SCHEMA = "ps://com/obvavik/developer/schedule-config.xsd";
  private static final String SCHEMATRON_SCHEMA = "ps://com/obvavik/developer/iso-schematron.xsd";
  private static final String MEMBER_DETAILS_SCHEMA = "ps://com/obvavik/developer/member-details.xsd";
  private static final String DOCUMENT_TEMPLATE_SCHEMATRON = "/com/obvavik/developer/document-template.sch";
  private static final String MEDIA_TEMPLATE_SCHEMATRON = "/com/obvavik/developer/media-template.sch";
  private static final String PSML_SCHEMA = "ps://com/obvavik/load/psml-portable.xsd";
  private static final String PSML_SCHEMATRON = "/com/obvavik/load/psml-portable.sch";

  private static final Pattern ENTITIES_MATCHER = Pattern.compile("(<!ENTITY)|(<!DOCTYPE)");
  private static final Pattern ENTITIES_AND_UNPARSED_TEXT_MATCHER = Pattern.compile("(<!ENTITY)|(<!DOCTYPE)|(unparsed-text)");

  /**
   * The list of errors that have occurred during validation
   */
  private final List<String> _errors = new ArrayList<>();

  /**
   * true if the last validation succeeded
   */
  private boolean valid = false;

  // Schematrons are heavy to instantiate, we'll instantiate them once the first time they are required
  private Validator schematronPSML = null;
  private Validator schematronDocumentTemplate = null;
  private Validator schematronMediaTemplate = null;

  /**
   * Validates the given content of a config file.
   *
   * @param location The file name/path of the config file.
   * @param content  The content to to validate.
   * @throws URIException An error happened validating the content.
   */
  public void validateConfigFile(String location, String content) throws URIException {
    // Locations with no '/' are skipped silently, so a bare file name is never validated and no
    // error is recorded.
    int slash = location.lastIndexOf('/');
    if (slash == -1) return;
    // Both name and folder are lower-cased, so matching ignores case: "Document-Config.XML"
    // selects the document config schema.
    String filename = location.substring(slash + 1).toLowerCase();
    String folder = location.substring(0, slash).toLowerCase();
    // Templates go through schematron and PSML checks instead of a single schema, and that path
    // clears earlier errors through reset().
    if ("document-template.psml".equals(filename) || "media-template.psml".equals(filename)) {
      validateDocumentTemplate(content.getBytes(UTF_8), filename);
    } else {
      String schema;
      if ("document-config.xml".equals(filename)) {
        schema = DOCUMENT_CONFIG_SCHEMA;
      } else if ("xref-config.xml".equals(filename)) {
        schema = XREF_CONFIG_SCHEMA;
      } else if ("publication-config.xml".equals(filename)) {
        schema = PUBLICATION_CONFIG_SCHEMA;
      } else if ("editor-config.xml".equals(filename)) {
        schema = EDITOR_CONFIG_SCHEMA;
      } else if ("publish-config.xml".equals(filename)) {
        schema = PUBLISH_CONFIG_SCHEMA;
      } else if ("schedule-config.xml".equals(filename)) {
        schema = SCHEDULE_CONFIG_SCHEMA;
      } else if ("organization-config.xml".equals(filename)) {
        schema = "ps://com/obvavik/base/organization/organization-config.xsd";
      } else if (filename.endsWith(".sch")) {
        schema = SCHEMATRON_SCHEMA;
      } else if (folder.endsWith("/member") && filename.endsWith(".xml")) {
        schema = MEMBER_DETAILS_SCHEMA;
      } else {
        // Unrecognised files are accepted without any check or error.
        return;
      }
      // Unlike the File-based methods, this path neither resets nor updates the valid flag, so
      // errors add to those already held and wasValid() reports an earlier result.
      List<String> errors = validateContent(content, schema);
      if (errors != null) _errors.addAll(errors);
    }
  }

  /**
   * Validates the given Schematron file against the Schematron schema
   *
   * @param config File containing the Schematron schema.
   * @throws URIException An error happened validating the file.
   */
  public void validateSchematron(File config) throws URIException {
    validateConfig(config, SCHEMATRON_SCHEMA);
  }

  /**
   * Validates the given member details file against the member details schema
   *
   * @param config File containing the member details.
   * @throws URIException An error happened validating the file.
   */
  public void validateMemberDetails(File config) throws URIException {
    validateConfig(config, MEMBER_DETAILS_SCHEMA);
  }

  /**
   * Validates the given publish schedule file against the schedule schema
   *
   * @param config File containing the publish schedule.
   * @throws URIException An error happened validating the file.
   */
  public void validatePublishSchedule(File config) throws URIException {
    validateConfig(config, SCHEDULE_CONFIG_SCHEMA);
  }

  /**
   * Validates the given document config file.
   *
   * @param config File containing the document config.
   * @throws URIException An error happened validating the config.
   */
  public void validateDocumentConfig(File config) throws URIException {
    validateConfig(config, DOCUMENT_CONFIG_SCHEMA);
  }

  /**
   * Validates the given publication config file.
   *
   * @param config File containing the publication config.
   * @throws URIException An error happened validating the config.
   */
  public void validatePublicationConfig(File config) throws URIException {
    validateConfig(config, PUBLICATION_CONFIG_SCHEMA);
  }

  /**
   * Validates the given XRef config file.
   *
   * @param config File containing the XRef config.
   * @throws URIException An error happened validating the config.
   */
  public void validateXRefConfig(File config) throws URIException {
    validateConfig(config, XREF_CONFIG_SCHEMA);
  }

  /**
   * Validates the given Editor config file.
   *
   * @param config File containing the Editor config.
   * @throws URIException An error happened validating the config.
   */
  public void validateEditorConfig(File config) throws URIException {
    validateConfig(config, EDITOR_CONFIG_SCHEMA);
  }

  /**
   * Validates the given Publish config file.
   *
   * @param config File containing the Publish config.
   * @throws URIException An error happened validating the config.
   */
  public void validatePublishConfig(File config) throws URIException {
    validateConfig(config, PUBLISH_CONFIG_SCHEMA);
  }

  /**
   * Validates the given document template file.
   *
   * @param config File containing the document template.
   * @throws URIException An error happened validating the template.
   */
  public void validateDocumentTemplate(File config) throws URIException {
    if (!config.exists() || !config.isFile())
      throw new URIException("Config file was not found");
    // The whole file is read into memory so the bytes can be parsed more than once: schematron,
    // entity scan and template parsing each need a fresh stream.
    try (InputStream in = new FileInputStream(config)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      IOUtils.copy(in, baos);
      validateDocumentTemplate(baos.toByteArray(), config.getName());
    } catch (FileNotFoundException ex) {
      throw new URIException("Config file was not found");
    } catch (IOException ex) {
      throw new URIException("Invalid config file was found: " + ex.getMessage(), ex);
    }
  }

  /**
   * @return The list of errors that might have occurred during the last operation.
   */
  public List<String> getErrors() {
    return this._errors;
  }

  /**
   * @return <code>true</code> if and only if the last operation succeeded; <code>false</code> otherwise.
   */
  public boolean wasValid() {
    return this.valid;
  }

  /**
   * Validate the config file against a schema.
   *
   * @param config The file to validate
   * @param schema The schema
   * @throws URIException Any fatal exception
   */
  private void validateConfig(File config, String schema) throws URIException {
    // Errors and the valid flag describe only the most recent File-based validation; earlier
    // results are discarded here.
    reset();

    // make sure file exists
    if (!config.exists() || !config.isFile())
      throw new URIException("Config file was not found");

    // read config file
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (InputStream in = new FileInputStream(config)) {
      IOUtils.copy(in, baos);
    } catch (FileNotFoundException ex) {
      throw new URIException("Config file was not found");
    } catch (IOException ex) {
      throw new URIException("Failed to read config file " + config.getName(), ex);
    }

    // Content is always decoded as UTF-8, whatever encoding the XML declaration names.
    String content = new String(baos.toByteArray(), UTF_8);

    // Check for entities or unparsed text
    List<String> errors = validateContent(content, schema);
    if (errors != null && !errors.isEmpty())
      _errors.addAll(errors);

    // Valid only when no errors were collected; if an exception is thrown before this line, the
    // flag stays false from reset().
    this.valid = this._errors.isEmpty();
  }

  /**
   * Validate the XML content against the schema.
   *
   * @param content The content to validate
   * @param schema  The schema to use
   * @throws URIException Any fatal exception
   */
  public List<String> validateContent(String content, String schema) throws URIException {

    // make sure we don't have references to entities
    boolean isSchematron = SCHEMATRON_SCHEMA.equals(schema);
    // This is a plain text scan, not a parse, so these markers are rejected even when they appear
    // inside comments or CDATA.
    if (isSchematron) {
      if (ENTITIES_AND_UNPARSED_TEXT_MATCHER.matcher(content).find()) {
        // The scan returns one message and skips schema validation, so the caller never sees
        // schema errors for such content.
        return Collections.singletonList("Doctype declaration, entity declarations and unparsed-text references are not allowed in this content.");
      }
    } else {
      if (ENTITIES_MATCHER.matcher(content).find()) {
        return Collections.singletonList("Doctype declaration and entity declarations are not allowed in this content.");
      }
    }

    try {
      // Only schematron validation passes the ISO schematron namespace; other schemas are given a
      // null namespace.
      String namespace = isSchematron ? "http://purl.oclc.org/dsdl/schematron" : null;
      // validate against schema
      return XMLHelpers.validateXmlFileWithSchemaReturnErrors(content, schema, namespace);
    } catch (SAXException ex) {
      throw new URIException("Invalid config file: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new URIException("Failed to valid config file: " + ex.getMessage(), ex);
    }
  }

  /**
   * Validate the document template - not only against the schematron schema, but also with the psml schematron schema
   *
   * @param content  The content to validate
   * @param contName The name of the file
   * @throws URIException Any fatal exception
   */
  private void validateDocumentTemplate(byte[] content, String contName) throws URIException {
    // Clearing here means errors from an earlier call are discarded before this template is
    // checked.
    reset();

    // make sure we don't have references to entities
    if (ENTITIES_MATCHER.matcher(new String(content, UTF_8)).find()) {
      _errors.add("Doctype declaration and entity declarations are not allowed in this content.");
      // Rejected content stops before any parsing, so no template processing sees a doctype or
      // entity declaration.
      return;
    }

    // first check if the content complies with the document-template schematron
    if ("media-template.psml".equals(contName)) {
      // Only the exact lower-cased name "media-template.psml" picks the media schematron; any
      // other name, including files passed in directly, uses the document template schematron.
      validateWithSchematron(new ByteArrayInputStream(content), getMediaTemplateSchematron());
    } else {
      validateWithSchematron(new ByteArrayInputStream(content), getDocumentTemplateSchematron());
    }

    // The fragment id parameter gets a fixed placeholder value so templates that refer to it can
    // be resolved for checking.
    Map<String, String> params = Collections.singletonMap("psparam.fragmentid", "fragment.id");
    TemplateFactory factory = new TemplateFactory(UTF_8);
    try {
      // try to parse it
      DocumentTemplate documentTemplate = (DocumentTemplate) factory.parse(new InputSource(new ByteArrayInputStream(content)));

      // do some kind of processing with the document-template
      StringWriter document = new StringWriter();
      // The template is resolved to concrete PSML first, because the PSML schema and schematron
      // apply to the output rather than to template syntax.
      documentTemplate.process(new PrintWriter(document), params);

      // check if the resolved content is valid PSML
      validatePSML(document.toString(), "document template");

      // do the same against all fragment types
      for (String fragType : documentTemplate.getFragments()) {
        StringWriter fragContent = new StringWriter();
        documentTemplate.getFragmentTemplate(fragType).process(new PrintWriter(fragContent), params);

        // add fragment-id
        StringWriter newFragContent = new StringWriter();
        // Each resolved fragment gets a "fragment-id" attribute added before it is checked as
        // PSML.
        IncomingContentHandler handler = new IncomingContentHandler(newFragContent, "fragment-id", fragType);
        try {
          XMLHelpers.parse(new ByteArrayInputStream(fragContent.toString().getBytes(UTF_8)), handler);
        } catch (FoundationException ex) {
          throw new URIException("Failed to parse resolved content: " + ex.getMessage(), ex);
        }
        // Trimmed so leading whitespace in the resolved fragment does not come before the XML
        // declaration or root.
        validatePSML(newFragContent.toString().trim(), "fragment with type " + fragType);

      }
    } catch (IOException | TemplateException ex) {
      throw new URIException("Failed to resolve document template: " + ex.getMessage(), ex);
    }
    // Schematron failures and PSML errors are both counted; either one makes this false.
    this.valid = this._errors.isEmpty();
  }

  /**
   * Reset any error code
   */
  private void reset() {
    this._errors.clear();
    this.valid = false;
  }

  /**
   * Validate the PSML content against psml-portable.xsd and psml-portable.sch
   *
   * @param content The content to validate
   * @param contName The content name
   * @throws URIException Any fatal exception
   */
  private void validatePSML(String content, String contName) throws URIException {
    List<String> xsdErrors = validateContent(content, PSML_SCHEMA);
    if (xsdErrors != null && !xsdErrors.isEmpty()) {
      // A heading line is added before the schema errors so they can be told apart for the
      // template and for each fragment; schematron failures that follow get no heading.
      _errors.add("Invalid " + contName + ":");
      _errors.addAll(xsdErrors);
    }

    // The schematron runs even when the schema check failed, so one bad fragment can report errors
    // from both.
    validateWithSchematron(new ByteArrayInputStream(content.getBytes(UTF_8)), getPSMLSchematron());
  }

  /**
   * @return The PSML schematron
   *
   * @throws URIException Any exception
   *
   * @see #getDocumentTemplateSchematron()
   * @see #getMediaTemplateSchematron()
   */
  private Validator getPSMLSchematron() throws URIException {
    // The validator is created lazily and cached per instance. There is no locking, so an instance
    // should not be shared between threads.
    if (this.schematronPSML == null) {
      try {
        try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(PSML_SCHEMATRON)) {
          Reader orig = new InputStreamReader(schStream, UTF_8);
          // The PSML schematron source is passed through a WrappingReader with generated variables
          // before it is compiled.
          Reader dynamic = new WrappingReader(orig, Validators.generatePSMLSchematronVariables(), null);
          this.schematronPSML = new ValidatorFactory().newValidator(new StreamSource(dynamic));
        }
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid PSML schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronPSML;
  }

  /**
   * @return The document template schematron
   *
   * @throws URIException Any exception
   *
   * @see #getPSMLSchematron()
   * @see #getMediaTemplateSchematron()
   */
  private Validator getDocumentTemplateSchematron() throws URIException {
    if (this.schematronDocumentTemplate == null) {
      try {
        try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(DOCUMENT_TEMPLATE_SCHEMATRON)) {
          this.schematronDocumentTemplate = new ValidatorFactory().newValidator(new StreamSource(schStream));
        }
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid document template schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronDocumentTemplate;
  }

  /**
   * @return The media template schematron
   *
   * @throws URIException Any exception
   *
   * @see #getPSMLSchematron()
   * @see #getDocumentTemplateSchematron()
   */
  private Validator getMediaTemplateSchematron() throws URIException {
    if (this.schematronMediaTemplate == null) {
      try {
        try (InputStream schStream = PSMLConfigValidator.class.getResourceAsStream(MEDIA_TEMPLATE_SCHEMATRON)) {
          this.schematronMediaTemplate = new ValidatorFactory().newValidator(new StreamSource(schStream));
        }
      } catch (SchematronException | IOException ex) {
        throw new URIException("Invalid media template schematron schema: " + ex.getMessage(), ex);
      }
    }
    return this.schematronMediaTemplate;
  }

  /**
   * Validate content against the schematron schema
   *
   * @param content   The content stream to validate
   * @param validator The schematron validator
   * @throws URIException The content is not valid or any other fatal exception occurred
   */
  private void validateWithSchematron(InputStream content, Validator validator) throws URIException {
    try {
      SchematronResult result = validator.validate(new StreamSource(content));
      // Failed assertions are added to the error list rather than thrown; only processing failures
      // raise an exception.
      _errors.addAll(result.getFailedAssertions());
    } catch (SchematronException ex) {
      // The cause message is included because the wrapper's own message may not say why processing
      // failed; without a cause, "null" is appended.
      String cause = ex.getCause() != null ? ex.getCause().getMessage() : null;
      throw new URIException("Failed to validate PSML with schematron: " + ex.getMessage() + ": " + cause, ex);
    }
  }
}
