// Stand-in for the outside library org.obvavik.flint (interface ContentType), written from its callers.
package org.obvavik.flint.content;

/**
 * The type of a content item; indexing jobs carry it and the index picks templates with it.
 */
public interface ContentType {
}
