package com.obvavik.validation;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.obvavik.schematron.SchematronException;
import org.obvavik.schematron.SchematronResult;
import org.obvavik.schematron.Validator;
import org.obvavik.schematron.ValidatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utility method to manage and validate Schematron documents
 * for a PSML uri
 */
public class SchematronValidationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(SchematronValidationManager.class);

  private static SchematronValidationManager INSTANCE;

  /**
   * Created on the first call and reused afterwards.
   */
  public static SchematronValidationManager getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new SchematronValidationManager();
    }
    return INSTANCE;
  }

  private final static ValidatorFactory SCHEMATRON_FACTORY = new ValidatorFactory();

  /**
   * Cache of validators reused based on the path of the schematron and its last modified date
   */
  private final Map<String, Validator> validators = new HashMap<String, Validator>();


  /**
   * Cache of validation results for documents.
   */
  private final Cache validationCache = CacheManager.getInstance().getCache("validation-results");

  private SchematronValidationManager(){}


  /**
   * Returns the validation results for the specified document in the specified group,
   * from the cache if it holds an entry whose version matches the last modified dates
   * of the document and schematron, otherwise by validating the document.
   *
   * @param group The group the document is stored in
   * @param uri The document to find a cached entry for
   * @param member The user performing the validation
   * @param db The database connection
   *
   * @return The validation results
   */
  public ValidationResults getValidationResults(Group group, URI uri, Member member, Database db) {
    // A missing default schematron gives a schema-not-found result, which is never cached.
    File schematron = Validators.findDefaultSchema(group, uri);
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }
    // One cache entry exists per group and document. For example, group "docs" with URI ID 42
    // gives "docs-42".
    String key = buildCacheKey(group, uri);
    long version = buildCacheVersion(uri, schematron);
    Element cached = this.validationCache.get(key);
    if (cached != null) {
      // A version mismatch means the document or the schematron changed. The stale entry is
      // removed before revalidating, so it cannot survive if the new result turns out not to be
      // cacheable.
      if (cached.getVersion() == version) {
        return new ValidationResults((CachedResults) cached.getObjectValue(), true);
      } else {
        this.validationCache.remove(key);
      }
    }
    ValidationResults results = validate(group, uri, schematron, member, db);
    // Results are not stored when the validation resolved other documents, since their changes are
    // not reflected in the version.
    if (results != null && results.areCacheable()) {
      this.validationCache.put(new Element(key, results.getCachedResults(), version));
    }
    return results;
  }

  /**
   * Validates the Schematron for the specified URI in the specified group
   *
   * @param group The group the URI is stored in
   * @param uri The URI to validate
   * @param schematron The schematron file to apply validation
   * @param member The user performing the validation
   * @param db The database connection
   *
   * @return The results of the validation
   */
  public ValidationResults validate(Group group, URI uri, File schematron, Member member, Database db) {
    if (schematron == null) {
      LOGGER.debug("Default schematron not found for URI {} in group {}", uri.getPath(), group.getName());
      return new ValidationResults("Default schematron not found", true);
    }
    LOGGER.debug("Validating {} with schema {} in {}", uri.getUserTitle(), schematron, group.getName());
    // Fetch validator for specified schematron
    Validator validator;
    InputStream content = null;
    try {
      // The validator may be a shared instance from the validators map, reused across documents
      // and members.
      validator = getValidator(schematron);
    } catch (SchematronException ex) {
      LOGGER.error("Failed to validate URI {} in {}", uri.getId(), group.getName(), ex);
      return new ValidationResults("Failed to validate: " + ex.getMessage(), false);
    }
    synchronized (validator) {
    try {
      SchematronURIResolver uriresolver = null;
      if (member != null) {
        uriresolver = new SchematronURIResolver(member.getId(), db);
        // The base server comes from the validated document, so root-relative hrefs in the
        // schematron resolve on the same server.
        uriresolver.setServerFromURI(uri);
        validator.setResolver(uriresolver);
      }
      DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
      // Content is requested in PSML format for the Schematron rules.
      resolver.setPSMLFormat(true);
      content = resolver.getContent(db);
      Source source = new StreamSource(content);
      // The system ID lets relative references resolve against the document's URI.
      source.setSystemId(URIRule.getURIString(uri));
      SchematronResult result = validator.validate(source);
      // A result is cacheable when no member was given or when the resolver was never called.
      boolean cacheable = uriresolver == null || !uriresolver.wasUsed();
      return new ValidationResults(new CachedResults(result), cacheable);
    } catch (SchematronException ex) {
      LOGGER.error("Failed to validate URI {} in {}", uri.getId(), group.getName(), ex);
      return new ValidationResults("Failed to validate: " + ex.getMessage(), false);
    } catch (URIException ex) {
      LOGGER.error("Failed to load content for validation of URI {} in {}", uri.getId(), group.getName(), ex);
      return new ValidationResults("Failed to load content: " + ex.getMessage(), false);
    } finally {
      // Runs on every path. closeQuietly accepts null when the content was never obtained.
      IOUtils.closeQuietly(content);
      // Removed so the next use of this shared validator does not resolve with this member's
      // access.
      try {
        validator.setResolver(null);
      } catch (SchematronException ex) {
        LOGGER.error("Failed to remove the resolver of {}", schematron, ex);
      }
    }
    }

  }

  /**
   * Generates a key using the Group name and URI id,
   * like so {@code <group>-<uri id>}.
   *
   * @param group The Group to compute the key for
   * @param uri The URI to compute the key for
   * @return The cache key
   */
  private String buildCacheKey(Group group, URI uri) {
    return group.getName()+"-"+uri.getId();
  }

  /**
   * Returns a number used as a cache version, based on the last modified time
   * of both the URI and the Schematron file.
   *
   * @param uri The URI to compute the key for
   * @param schematron The schematron the URI was validated against
   * @return The cache version
   */
  private long buildCacheVersion(URI uri, File schematron) {
    // Version = 3 × document time + 5 × schematron time. For example, times 1000 and 2000 give
    // 3000 + 10000 = 13000. A change to either time usually changes the version.
    return uri.getLastModified().getTime() * 3 + schematron.lastModified() * 5;
  }

  /**
   * Create/get a validator
   *
   * @param schematron The schematron file
   *
   * @return A validator
   *
   * @throws SchematronException If <code>schematron</code> is not a valid Schematron file
   */
  private synchronized Validator getValidator(File schematron) throws SchematronException {
    // The modification time is part of the key, so an edited schematron gets a newly compiled
    // validator instead of the old one.
    String key = schematron.getAbsolutePath()+"-"+schematron.lastModified();
    Validator validator = this.validators.get(key);
    if (validator == null) {
      validator = SCHEMATRON_FACTORY.newValidator(new StreamSource(schematron));
      this.validators.put(key, validator);
    }
    return validator;
  }

}
