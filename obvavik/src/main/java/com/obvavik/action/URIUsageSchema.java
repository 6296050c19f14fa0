package com.obvavik.action;

/**
 * The action to produce the usage schema of the documents through the publish engine.
 */
public final class URIUsageSchema extends URIUsageAction {

  public URIUsageSchema() {
    super("usage-schema");
  }

}
