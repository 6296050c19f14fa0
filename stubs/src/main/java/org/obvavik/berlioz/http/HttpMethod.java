/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.http;

/**
 * The HTTP methods the UI framework serves; <code>valueOf</code> rejects any other method name.
 */
public enum HttpMethod {

  GET, HEAD, POST, PUT, DELETE, OPTIONS

}
