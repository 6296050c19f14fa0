package com.obvavik.action;

/**
 * The action to produce a usage report of the documents through the publish engine.
 */
public final class URIUsageReport extends URIUsageAction {

  public URIUsageReport() {
    super("usage-report");
  }

}
