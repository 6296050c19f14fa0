/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.util;

/**
 * Two values kept together.
 *
 * @param <T> The type of the first value
 * @param <U> The type of the second value
 *
 * @param first  The first value
 * @param second The second value
 */
public record Pair<T, U>(T first, U second) {
}
