/*
 * Builds, once at construction, a map from media type to a shared translator, then serves every
 * lookup from it. Each entry of the index settings file names a media type and a translator class.
 * The class is instantiated by reflection and wrapped in a PSTranslatorWrapper, and entries whose
 * class cannot be loaded or created are logged and left out. Three further media types get
 * wrappers with no inner translator, which only wrap the raw content.
 */
package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.obvavik.flint.content.ContentTranslator;
import org.obvavik.flint.content.ContentTranslatorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A translator factory for Obvavik content where
 * all translators are reused.
 *
 */
public final class PSTranslatorFactory implements ContentTranslatorFactory {

  public static final int MAX_INDEXING_SIZE = 30000000;

  private static final Logger LOGGER = LoggerFactory.getLogger(PSTranslatorFactory.class);

  /**
   * Map of all the translators.
   */
  private final Map<String, ContentTranslator> translators = new ConcurrentHashMap<>();

  /**
   * Cache the translators once and for all.
   */
  public PSTranslatorFactory() {
    // Keys are media types and values are fully qualified translator class names.
    Properties mapping = Settings.getProperties(SettingsFile.INDEX);
    for (Map.Entry<?, ?> property : mapping.entrySet()) {
      String mediaType = property.getKey().toString();
      String className = property.getValue().toString();
      ContentTranslator translator = toTranslator(mediaType, className);
      if (translator != null) {
        this.translators.put(mediaType, translator);
      }
    }
    // Put after the loop, so these three wrappers replace any settings entry with the same media
    // type.
    this.translators.put("application/vnd.obvavik.comment+xml",
            new PSTranslatorWrapper("application/vnd.obvavik.comment+xml"));
    this.translators.put("application/vnd.obvavik.task+xml",
            new PSTranslatorWrapper("application/vnd.obvavik.task+xml"));
    this.translators.put("application/vnd.obvavik.url+xml",
            new PSTranslatorWrapper("application/vnd.obvavik.url+xml"));
  }


  public ContentTranslator createTranslator(String mediaType) {
    // ConcurrentHashMap rejects null keys, so a null media type is answered with null before the
    // lookup; unknown types also give null.
    return mediaType == null ? null : this.translators.get(mediaType);
  }

  public Collection<String> getMimeTypesSupported() {
    // A read-only view of the live key set, not a copy.
    return Collections.unmodifiableCollection(this.translators.keySet());
  }

  /**
   * Creates the translator using its class name.
   *
   * @param mediatype The mediatype of the translator.
   * @param className The name of the translator class.
   *
   * @return A new translator wrapper, <code>null</code> if something went wrong.
   */
  private static ContentTranslator toTranslator(String mediatype, String className) {
    try {
      Class<?> translatorClass =  Class.forName(className);
      // Needs an accessible no-argument constructor; a class that is not a ContentTranslator fails
      // at this cast.
      ContentTranslator translator = (ContentTranslator)translatorClass.newInstance();
      return new PSTranslatorWrapper(mediatype, translator);
    } catch (ClassCastException ex) {
      LOGGER.error("Failed to cast {} to ContentTranslator", className, ex);
    } catch (InstantiationException | LinkageError ex) {
      LOGGER.error("Failed to instantiate ContentTranslator {}" ,className, ex);
    } catch (IllegalAccessException ex) {
      LOGGER.error("Failed to access ContentTranslator class {}", className, ex);
    } catch (ClassNotFoundException ex) {
      LOGGER.error("ContentTranslator class {} not found", className, ex);
    }
    // Reached only after a logged failure; the constructor skips null results.
    return null;
  }
}
