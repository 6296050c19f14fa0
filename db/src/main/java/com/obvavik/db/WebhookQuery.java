/*
 * Static lookups of Webhook records through the PersistenceManager of a given Database; each
 * builds one JDOQL query, executes it and closes the query's results in finally. Any JDOException
 * is logged through DatabaseQuery and rethrown as QueryFailedException carrying only its message,
 * not the cause. List results are copied into a new ArrayList before closeAll runs, so callers can
 * still use them afterwards.
 */
package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Provides set of queries for the {@link Webhook} class that are used in the code.
 */
public final class WebhookQuery {

  private WebhookQuery() {}

  public static @Nullable Webhook getWebhookByName(Database db, String name) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.name == thename");
      q.declareParameters("String thename");
      // setUnique makes execute return one Webhook, or null when nothing matches; more than one
      // match makes JDO throw, which surfaces here as QueryFailedException.
      q.setUnique(true);
      return (Webhook) q.execute(name);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }

  public static @Nullable Webhook getWebhook(Database db, Long id) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.id == theid");
      q.declareParameters("Long theid");
      q.setUnique(true);
      return (Webhook) q.execute(id);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }

  @SuppressWarnings("unchecked")
  public static List<Webhook> listWebhooksByClientID(Database db, Long clientid) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      // Matches on the related client's id rather than a field of the webhook itself; no ordering
      // is set, so the result order is not fixed.
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.client.id == clientid");
      q.declareParameters("Long clientid");
      return new ArrayList<>((Collection<Webhook>) q.execute(clientid));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }

  public static int countAllWebhooks(Database db) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class);
      q.setResult("count(this)");
      // count(this) with no filter yields one Long for the whole table, narrowed here to int.
      return ((Long) q.execute()).intValue();

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }

  public static List<Webhook> listAllWebhooks(Database db) throws QueryFailedException {
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class);
      // Ordering by id gives callers a stable, repeatable order across calls.
      q.setOrdering("this.id ascending");

      return new ArrayList<>((Collection<Webhook>) q.execute());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }

  public static List<Webhook> listWebhooksByStatus(Database db, Collection<String> statuses) throws QueryFailedException {
    // A null or empty collection means no filter, so every webhook is returned rather than an
    // empty list.
    if (statuses == null || statuses.isEmpty()) {
      // Return all webhooks.
      return listAllWebhooks(db);
    }

    Query q = null;
    try {
      // contains on the parameter collection matches any listed status, e.g. statuses {"a", "b"}
      // return webhooks whose status is either; the collection itself is the single argument
      // passed to execute.
      q = db.getPersistenceManager().newQuery(Webhook.class, "statuses.contains(this.status)");
      q.declareParameters("java.util.Collection statuses");
      q.setOrdering("this.id ascending");
      return new ArrayList<>((Collection<Webhook>) q.execute(statuses));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
    }
  }
}
