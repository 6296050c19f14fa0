/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.obvavik.furi.URIResolver;
import org.obvavik.furi.VariableBinder;

/**
 * The services of a configuration, in the order of the file.
 */
public final class ServiceRegistry {

  private final List<Service> services;

  ServiceRegistry(List<Service> services) {
    this.services = services;
  }

  /**
   * @param path   The path of the request, without context path and extension, e.g. "/ui/g/team/home"
   * @param method The HTTP method
   * @return the first service answering the method whose pattern matches the path, or <code>null</code>.
   */
  public @Nullable MatchingService get(String path, String method) {
    for (Service service : this.services) {
      if (service.accepts(method)) {
        org.obvavik.furi.URIResolveResult result = resolve(service, path);
        if (result != null) return new MatchingService(service, new URIResolveResult(result));
      }
    }
    return null;
  }

  /**
   * @param path The path of the request, without context path and extension
   * @return the HTTP methods answered for the path (empty if no service matches it).
   */
  public Set<String> methods(String path) {
    Set<String> methods = new LinkedHashSet<>();
    for (Service service : this.services) {
      if (resolve(service, path) != null) methods.addAll(service.methods());
    }
    return methods;
  }

  private static org.obvavik.furi.@Nullable URIResolveResult resolve(Service service, String path) {
    org.obvavik.furi.URIResolveResult result = new URIResolver(path).resolve(service.pattern(), new VariableBinder());
    return result.getStatus() == org.obvavik.furi.URIResolveResult.Status.RESOLVED ? result : null;
  }

}
