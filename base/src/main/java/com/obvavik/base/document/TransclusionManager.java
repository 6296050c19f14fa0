package com.obvavik.base.document;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The transclusion resolvers by media type (registered at start up).
 */
public final class TransclusionManager {

  private static final TransclusionManager INSTANCE = new TransclusionManager();

  private final Map<String, TransclusionResolver> resolvers = new ConcurrentHashMap<>();

  private TransclusionManager() {
  }

  public static TransclusionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Registers the resolver for each media type it supports.
   */
  public void registerHandler(TransclusionResolver resolver) {
    for (String type : resolver.getSupportedMediaTypes()) {
      this.resolvers.put(type, resolver);
    }
  }

  /**
   * @param mediatype a media type
   * @return the resolver for it, or <code>null</code>
   */
  @Nullable TransclusionResolver getResolver(String mediatype) {
    return this.resolvers.get(mediatype);
  }

}
