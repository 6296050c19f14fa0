/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import org.obvavik.berlioz.furi.URIResolveResult;
import org.obvavik.furi.URIPattern;

/**
 * A service whose pattern matched a path, with the variables resolved from it.
 */
public final class MatchingService {

  private final Service service;

  private final URIResolveResult result;

  MatchingService(Service service, URIResolveResult result) {
    this.service = service;
    this.result = result;
  }

  /**
   * @return the matched service.
   */
  public Service service() {
    return this.service;
  }

  /**
   * @return the variables of the path.
   */
  public URIResolveResult result() {
    return this.result;
  }

  /**
   * @return the pattern of the service.
   */
  public URIPattern pattern() {
    return this.service.pattern();
  }

}
