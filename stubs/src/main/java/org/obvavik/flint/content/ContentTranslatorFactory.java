// Stand-in for the outside library org.obvavik.flint (interface ContentTranslatorFactory), written from its callers.
package org.obvavik.flint.content;

import java.util.Collection;

/**
 * Provides the translator for a media type.
 */
public interface ContentTranslatorFactory {

  /**
   * @return the translator for the media type, or null if not supported
   */
  ContentTranslator createTranslator(String mediaType);

  Collection<String> getMimeTypesSupported();

}
