package com.obvavik.base.rule;

import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules for hosts and host aliases.
 */
public final class HostRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(HostRule.class);

  private HostRule() {
  }

  /**
   * @param db   the database
   * @param name a host name which may be an alias
   * @return the name of the host the alias points to, or the name itself
   */
  public static String resolveAlias(Database db, String name) {
    try {
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, name);
      if (alias != null && alias.getHost() != null) return alias.getHost().getName();
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to resolve host alias {}", name, ex);
    }
    return name;
  }

  /**
   * @param db   the database
   * @param name a host name or alias
   * @return the host or null if unknown
   */
  public static @Nullable Host resolveHost(Database db, String name) {
    try {
      Host host = DatabaseQuery.getHostByName(db, name);
      if (host != null) return host;
      HostAlias alias = DatabaseQuery.getHostAliasByName(db, name);
      if (alias != null) return alias.getHost();
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to resolve host {}", name, ex);
    }
    return null;
  }

  /**
   * Returns the host with this name (after aliases), creating it if needed.
   *
   * @param db       the database
   * @param name     the host name
   * @param external whether a new host is external
   * @return the host, null if it could not be created
   */
  public static @Nullable Host createHost(Database db, String name, boolean external) {
    Host host = resolveHost(db, name);
    if (host != null) return host;
    try {
      host = Host.create(db);
      host.setName(name);
      host.setExternal(external);
      host.setVirtual(false);
      return host.insert(db);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to create host {}", name, ex);
      return null;
    }
  }

}
