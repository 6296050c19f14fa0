// Stand-in for the outside library org.obvavik.flint (class DeleteRule), written from its callers.
package org.obvavik.flint.content;

/**
 * Says which indexed documents a content item replaces or removes.
 */
public abstract class DeleteRule {
}
