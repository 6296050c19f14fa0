// Stand-in for the outside library org.obvavik.flint (interface ContentFetcher), written from its callers.
package org.obvavik.flint.content;

import org.obvavik.flint.indexing.IndexJob;

/**
 * Builds the content item an indexing job is about.
 */
public interface ContentFetcher {

  Content getContent(IndexJob job);

}
