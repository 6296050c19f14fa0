/*
 * Holds four values of any types, possibly null, as an immutable composite key for hash-based
 * lookups. The hash is computed once in the constructor and cached. Equality compares the four
 * components pairwise, after a quick hash check, and the accessors return the components as given.
 */
package com.obvavik.common.util;

import org.eclipse.jdt.annotation.Nullable;

public class KeyQuad<T, U, V, W> implements FastKey {

  private static final int PRIME1 = 17;
  private static final int PRIME2 = 31;

  private final T _a;
  private final U _b;
  private final V _c;
  private final W _d;
  private final int hash;

  public KeyQuad(T a, U b, V c, W d) {
    this._a = a;
    this._b = b;
    this._c = c;
    this._d = d;
    // Each non-null component adds 31 times its hash to 17, so swapping components keeps the same
    // hash, and four nulls give 17.
    this.hash = PRIME1
            + (a == null ? 0 : PRIME2 * a.hashCode())
            + (b == null ? 0 : PRIME2 * b.hashCode())
            + (c == null ? 0 : PRIME2 * c.hashCode())
            + (d == null ? 0 : PRIME2 * d.hashCode());
  }

  @Override
  public final boolean equals(@Nullable Object o) {
    if (o == this) return true;
    if (!(o instanceof KeyQuad)) return false;
    // Differing cached hashes rule out equality before any component is compared.
    if (o.hashCode() != this.hashCode()) return false;
    KeyQuad<?,?,?,?> k = (KeyQuad<?,?,?,?>)o;
    return KeyQuad.equals(this._a, k._a)
        && KeyQuad.equals(this._b, k._b)
        && KeyQuad.equals(this._c, k._c)
        && KeyQuad.equals(this._d, k._d);
  }

  @Override
  public final int hashCode() {
    return hash;
  }

  public final T first() {
    return this._a;
  }

  public final U second() {
    return this._b;
  }

  public final V third() {
    return this._c;
  }

  public final W fourth() {
    return this._d;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("[").append(_a).append(",").append(_b).append(",").append(_c).append(",").append(_d).append("]");
    return b.toString();
  }

  private static boolean equals(@Nullable Object o1, @Nullable Object o2) {
    // Null matches only null.
    return o1 == o2 || o1 != null && o2 != null && o1.equals(o2);
  }
}
