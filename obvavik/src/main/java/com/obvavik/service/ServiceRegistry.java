package com.obvavik.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.obvavik.furi.URIResolveResult;
import org.obvavik.furi.URIResolver;
import org.obvavik.furi.VariableBinder;

/**
 * The services registered for each HTTP method, in the order they were registered.
 */
final class ServiceRegistry {

  private final Map<Service.HttpMethod, List<Service>> services = new EnumMap<>(Service.HttpMethod.class);

  /**
   * Removes all the services.
   */
  public synchronized void clear() {
    this.services.clear();
  }

  /**
   * @param service The service to register
   */
  public synchronized void register(Service service) {
    this.services.computeIfAbsent(service.method(), m -> new ArrayList<>()).add(service);
  }

  /**
   * @return <code>true</code> if no service is registered
   */
  public synchronized boolean isEmpty() {
    return this.services.isEmpty();
  }

  /**
   * Finds the service whose pattern matches the path for the method.
   *
   * <p>When several patterns match, the one with the most literal characters (outside its
   * variables) wins, then the one registered first: <code>/groups/{group}/uris/list</code> wins
   * over <code>/groups/{group}/uris/{uri}</code>.
   *
   * @param path   The encoded path
   * @param method The HTTP method
   *
   * @return the matching service or <code>null</code>
   */
  public synchronized Service get(String path, Service.HttpMethod method) {
    List<Service> candidates = this.services.getOrDefault(method, Collections.emptyList());
    Service best = null;
    int bestLength = -1;
    for (Service service : candidates) {
      URIResolveResult result = new URIResolver(path).resolve(service.pattern(), new VariableBinder());
      if (result.getStatus() == URIResolveResult.Status.ERROR) continue;
      int length = literalLength(service.pattern().toString());
      if (length > bestLength) {
        best = service;
        bestLength = length;
      }
    }
    return best;
  }

  /**
   * @return the number of characters of the pattern outside its variables
   */
  private static int literalLength(String pattern) {
    int length = 0;
    boolean inVariable = false;
    for (char c : pattern.toCharArray()) {
      if (c == '{') inVariable = true;
      else if (c == '}') inVariable = false;
      else if (!inVariable) length++;
    }
    return length;
  }

}
