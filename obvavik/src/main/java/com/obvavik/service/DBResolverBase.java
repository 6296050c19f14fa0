package com.obvavik.service;

import com.obvavik.db.Database;

import org.obvavik.furi.VariableResolver;

/**
 * A resolver that needs access to the database to resolve a value.
 *
 * @param <T> The type of value to retrieve, e.g. User, Group, URI...
 */
public abstract class DBResolverBase<T> implements VariableResolver {

  private final Database _db;
  private T cached = null;

  public DBResolverBase(Database db) {
    this._db = db;
  }

  /**
   * Caches the lookup so that a later resolve() returns it without querying again. A null value
   * never hits the database and counts as absent.
   */
  public final boolean exists(String value) {
    if (value == null) return false;
    this.cached = get(this._db, value);
    return this.cached != null;
  }

  @Override
  public final T resolve(String value) {
    // Once something is cached, it is returned whatever value is passed. Each resolver instance
    // therefore serves a single variable lookup.
    if (this.cached == null) {
      this.cached = get(this._db, value);
    }
    return this.cached;
  }

  protected abstract T get(Database db, String value);

}
