package com.obvavik.load;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.ValidatorFactory;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * A loading action to validate a file before loading it.
 *
 */
public final class ValidatePSML implements LoadingThreadAction {

  /**
   * Flag for XML validation failure.
   */
  public static final String VALIDATION_FAILED = "com.obvavik.load.validation_failed";

  /**
   * The thread for the upload this action works on.
   */
  private final LoadingThread parent;

  /**
   * The kit resources used to find schemas.
   */
  private KitResources resources = null;

  /**
   * The total files.
   */
  private int total = 0;

  /**
   * The number of files dealt with.
   */
  private int alreadyDone = 0;

  /**
   * Cancel processing.
   */
  private volatile boolean cancelled = false;

  /**
   * Consider any error as a warning? Default is no.
   */
  private boolean errorsAreWarnings = false;

  /**
   * Factory for schematron validators.
   */
  private static final ValidatorFactory SCHEMATRON_FACTORY = new ValidatorFactory();

  /**
   * Cached schematron validators.
   */
  private final Map<String,Validator> validators = new HashMap<>();

  /**
   * Creates a new validation action.
   *
   * @param dad The thread performing PSML validation.
   */
  ValidatePSML(LoadingThread dad) {
    this.parent = dad;
  }

  @Override
  public String name() {
    return "Validate";
  }

  @Override
  public void toXML(XMLWriter xml) {
    print(new XMLOutputPrinter(xml));
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("action");
    out.field("current", this.alreadyDone);
    out.field("total", this.total);
    out.field("name", name(), OutputPrinter.FieldOption.XML_TEXT);
    out.endObject();
  }

  /**
   * Cancel processing.
   */
  @Override
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Set whether errors are treated as warnings.
   *
   * @param warnings Whether errors should be treated as warnings.
   */
  public void setErrorsAsWarnings(boolean warnings) {
    this.errorsAreWarnings = warnings;
  }

  /**
   * Validate files in the list of incoming files.
   */
  public void run(Collection<IncomingFile> files) {

    // Null or empty input leaves total and progress untouched.
    if (files == null || files.isEmpty()) return;

    this.total = files.size();

    // Get resources
    if (this.resources == null) {
      // Get default Kit
      Kit kit = KitFactory.getKit(this.parent.getGroupOwner() == null ? "default" : this.parent.getGroupOwner());
      this.resources = new KitResources(kit, new File(Settings.getContextPath()));
    }

    // Remember if error
    boolean error = false;

    // One single file?
    boolean onlyOne = files.size() == 1;

    for (IncomingFile file : files) {
      this.alreadyDone++;
      // Only files with an "xml" or "psml" extension, in any case, are checked; others still count
      // towards progress.
      if ("xml".equalsIgnoreCase(file.getExtension()) || "psml".equalsIgnoreCase(file.getExtension())) {
        // With a single file the first error fails the parent thread at once; with several files
        // each error is only reported and the failure is raised after the loop.
        boolean success = validate(file, onlyOne);
        // Once any file has failed, the flag stays set even if later files pass.
        if (!error) {
          error = !success;
        }
        if (this.cancelled) return;
      }
    }

    // With more than one file, fail at the end if any file had errors
    if (!onlyOne && error && !this.errorsAreWarnings) {
      this.parent.fail("Validation failed, see logs for more details");
    }
  }

  /**
   * Validates a single file.
   *
   * <p>If the file is invalid and <code>failIfError</code> is set (and errors are not treated as warnings),
   * the parent thread's {@link LoadingThread#fail(String)} method is called.
   *
   * @param i The IncomingFile to validate.
   * @param failIfError Whether to fail on the first error.
   *
   * @return Whether the file has passed the validation phase.
   */
  protected boolean validate(IncomingFile i, boolean failIfError) {
    // A cancelled run reports success so the caller's loop stops on its own cancel check without
    // counting this file as an error.
    if (this.cancelled) return true;

    boolean validated = false;
    String level;
    if (i.getPath().toLowerCase().endsWith(".psml")) {
      level = i.getAttribute("level");
      // Files in the META-INF folder must have level "metadata" and every other PSML file must
      // have level "portable"; a null level fails either check.
      if (i.isMetadataPSML() && !"metadata".equals(level)) {
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("Only PSML files with level \"metadata\" are allowed in the META-INF folder, "+i.getPath()+" has level \""+level+"\"");
        } else {
          this.parent.updateStatus(this.errorsAreWarnings? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Only PSML files with level \"metadata\" are allowed in the META-INF folder, "+i.getPath()+" has level \""+level+"\"");
        }
        return false;
      } else if (!i.isMetadataPSML() && !"portable".equals(level)) {
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("Only PSML files with level \"portable\" are allowed, "+i.getPath()+" has level \""+level+"\"");
        } else {
          this.parent.updateStatus(this.errorsAreWarnings? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Only PSML files with level \"portable\" are allowed, "+i.getPath()+" has level \""+level+"\"");
        }
        return false;
      }
      // Validate with schema
      ValidationResult result = validateWithSchema("psml-portable", false, i);
      // Schema errors stop the checks before Schematron runs, so a file reports errors from one
      // stage at most.
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Schema error found for " + i.getPath()+": " + e);
        }
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+ i.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " schema error" : " schema errors") + " found)");
        }
        // Only metadata PSML files are flagged, so later steps can tell a failed metadata file
        // apart.
        if (i.isMetadataPSML()) {
          i.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      } else {
        validated = result.isValidated();
      }

      if (this.cancelled) return true;

      // Validate with Schematron
      result = validateWithSchematron("psml-portable", false, i);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Schematron error found for " + i.getPath()+": " + e);
        }
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+ i.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " schematron error" : " schematron errors") + " found)");
        }
        if (i.isMetadataPSML()) {
          i.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      } else {
        // The file counts as validated if either the schema or the Schematron step ran.
        validated = validated || result.isValidated();
      }

      if (this.cancelled) return true;
    }

    // Reached for non-PSML files and for PSML files that neither the schema nor the Schematron
    // step actually validated; well-formedness is then the only check made.
    if (!validated) {
      // Only check it is well-formed
      ValidationResult result = validateWellFormed(i);
      if (result.hasErrors()) {
        Collection<String> errors = result.errors();
        for (String e : errors) {
          this.parent.updateStatus(this.errorsAreWarnings? ProcessStage.Status.WARNING : ProcessStage.Status.ERROR,
              "Error found for " + i.getPath()+": " + e);
        }
        if (failIfError && !this.errorsAreWarnings) {
          this.parent.fail("File "+ i.getPath() + " is invalid (" + errors.size() + (errors.size() == 1 ? " error" : " errors") + " found)");
        }
        if (i.isMetadataPSML()) {
          i.setAttribute(VALIDATION_FAILED, "true");
        }
        return false;
      }else
      {
      validated = result.isValidated();
      }
    }

    if (validated) {
      this.parent.updateStatus(ProcessStage.Status.INPROGRESS,"File "+i.getFile().getName()+" is valid.");
    } else {
      this.parent.updateStatus(ProcessStage.Status.WARNING,"File "+i.getFile().getName()+" was not validated because no schema could be found.");
    }

    return true;
  }

  /**
   * Attempts to validate the content of the specified file with
   * the XML schema provided.
   *
   * <p>If a schema cannot be retrieved, the file will not be validated and may contain invalid node contents.
   *
   * @param schemaName The name of the schema to use for validation.
   * @param schemaAsFile Whether the schema is part of this module or loaded dynamically as a file
   * @param original The file to validate.
   *
   * @return a validation result
   */
  private ValidationResult validateWithSchema(String schemaName, boolean schemaAsFile, IncomingFile original) {

    String schemaPath = null;
    if (schemaAsFile) {
      File schemaFile = schemaName == null ? null : this.resources.findFile("/Common/"+schemaName+".xsd");
      if (schemaFile != null) {
        schemaPath = schemaFile.getAbsolutePath();
      }
    } else {
      schemaPath = "ps://com/obvavik/load/"+schemaName+".xsd";
    }

    // A missing schema is returned as an error, not as "not validated", so the caller fails the
    // file.
    if (schemaPath == null) return new ValidationResult(false, "Could not find schema file "+schemaName);

    InputStream reader = null;
    String error = null;
    try {
      reader = new FileInputStream(original.getFile());
      return new ValidationResult(true, XMLHelpers.validateXmlFileWithSchemaReturnErrors(reader, schemaPath, null));
    } catch (SAXException ex) {
      error = "Error when validating file: "+ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: "+ex.getMessage();
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        // A close failure is reported only if no earlier error message was set, so the first cause
        // is kept.
        if (error == null) {
          error = "Error when closing stream of file: "+ex.getMessage();
        }
      }
    }
    // Reached only after a read, validation or close error; error is set by the catch block, or by
    // the close failure when none came before.
    return new ValidationResult(false, error);
  }

  /**
   * Attempts to validate the content of the specified file with
   * the Schematron schema provided.
   *
   * <p>If a schema cannot be retrieved, the file will not be validated and may contain invalid node contents.
   *
   * @param schematronName The name of the Schematron schema to use for validation.
   * @param schematronAsFile Whether the Schematron is part of this module or loaded dynamically as a file
   * @param original The file to validate.
   *
   * @return a validation result
   */
  private ValidationResult validateWithSchematron(String schematronName, boolean schematronAsFile, IncomingFile original) {

    String error = null;
    InputStream reader = null;
    InputStream schematronStream = null;

    try {
      String key;
      if (schematronAsFile) {
        File schematronFile = schematronName == null ? null : this.resources.findFile("/Common/"+schematronName+".sch");
        if (schematronFile == null) return new ValidationResult(false, "Could not find schematron "+schematronName);
        key = schematronFile.getAbsolutePath();
        schematronStream = new FileInputStream(schematronFile);
      } else {
        // The key is both the classpath resource path and the cache key, and it must match the
        // literal in loadSchematronValidator for variables to be substituted.
        key = "/com/obvavik/load/"+schematronName+".sch";
        schematronStream = ValidatePSML.class.getResourceAsStream(key);
      }

      // The stream is handed over even when a cached validator exists and it is not read; it is
      // still closed in the finally block.
      Validator validator = loadSchematronValidator(key, schematronStream);
      if (validator == null) return new ValidationResult(false, "Schematron validator cannot be created");

      reader = new FileInputStream(original.getFile());
      SchematronResult outcome = validator.validate(new StreamSource(reader));
      // The failed assertions become the error list; an empty collection means the file passed.
      return new ValidationResult(true, outcome.getFailedAssertions());

    } catch (SchematronException ex) {
      error = "Error when validating file:, " + ex.getMessage();
    } catch (IOException ex) {
      error = "Error when reading file: "+ex.getMessage();
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        if (error == null) {
          error = "Error when closing stream of file: "+ex.getMessage();
        }
      }
      try {
        if (schematronStream != null) schematronStream.close();
      } catch (IOException ex) {
        if (error == null) {
          error = "Error when closing stream of schematron: "+ex.getMessage();
        }
      }
    }
    return new ValidationResult(false, error);
  }

  /**
   * Create or load a cached schematron validator
   *
   * @param key The name of resource
   * @param sch The Schematron schema
   *
   * @return A Validator linked to the specified schema or null if validators cannot be created
   */
  private Validator loadSchematronValidator(String key, InputStream sch) {
    // Validators are cached per key for the lifetime of this action; a failed load is not cached,
    // so it is retried on the next file.
    Validator validator = this.validators.get(key);

    // Not loaded or failed to load before
    if (validator == null) {

      try {
        // Needs to replace variables?
        if ("/com/obvavik/load/psml-portable.sch".equals(key)) {
          Reader orig = new InputStreamReader(sch, StandardCharsets.UTF_8);
          Reader dynamic = new WrappingReader(orig, Validators.generatePSMLSchematronVariables(), null);
          validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(dynamic));
        } else {
          validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(sch));
        }
      } catch (IOException | SchematronException ex) {
        this.parent.updateStatus(ProcessStage.Status.ERROR, "Failed to load schematron schema "+key+": "+ex.getMessage());
        return null;
      }

      this.validators.put(key, validator);
    }

    return validator;
  }

  /**
   * Attempts to validate that the content of the specified file does not contain any XML errors.
   *
   * <p>If the file contains XML errors, it will not be possible to read it.
   * No exception will be raised, you must check the value of the return parameter.
   *
   * @param original The file to validate.
   *
   * @return a validation result
   */
  private ValidationResult validateWellFormed(IncomingFile original) {
    InputStream reader = null;
    try {
      reader = new FileInputStream(original.getFile());
      return new ValidationResult(true, XMLHelpers.validateWellFormednessReturnErrors(reader));
    } catch (IOException|SAXException ex) {
      return new ValidationResult(false, "Error when validating file: "+ex.getMessage());
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        // A return in finally replaces any result from the try block, so a close failure turns
        // even a successful check into an error.
        return new ValidationResult(false, "Error when closing stream of file: "+ex.getMessage());
      }
    }
  }

  /**
   * Contains the result of a validation operation.
   *
   * <p>It indicates whether the file was validated and a collection of errors if any is found.
   */
  private static final class ValidationResult {

    private final boolean _validated;
    private final Collection<String> _errors;

    ValidationResult(boolean validated, Collection<String> errors) {
      this._validated = validated;
      this._errors = errors;
    }

    ValidationResult(boolean validated, String errors) {
      this._validated = validated;
      // Null or empty text gives no errors, so hasErrors is false for a message-less failure.
      this._errors = errors == null || errors.isEmpty() ? null : Collections.singleton(errors);
    }

    boolean isValidated() {
      return this._validated;
    }

    Collection<String> errors() {
      return this._errors;
    }

    boolean hasErrors() {
      // A null collection counts as no errors.
      return this._errors != null && this._errors.size() > 0;
    }
  }

}
