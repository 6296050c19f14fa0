package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static JDO queries for OAuth clients and persistent tokens; each failure is logged and rethrown
 * as QueryFailedException carrying only the message.
 */
public final class OAuthQuery {

  private OAuthQuery() {
  }

  /**
   * Get client by name.
   *
   * @param db   database
   * @param name client name
   *
   * @return matching client
   *
   * @throws QueryFailedException
   */
  public static @Nullable Client getClientByName(Database db, String name)
      throws QueryFailedException {
    try (Query<Client> q = db.getPersistenceManager()
        .newQuery(Client.class, "this.name == aname")) {
      q.declareParameters("String aname");
      q.setUnique(true);
      // With setUnique the query returns one Client or null; more than one match ends up as a
      // QueryFailedException.
      return (Client) q.execute(name);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get number of clients registered.
   *
   * @param db database
   *
   * @return number of clients
   */
  public static int getClientCount(Database db) throws QueryFailedException {
    String sql = "SELECT count(*) FROM CLIENT";
    try (Query<?> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql)) {
      List<Object> results = (List<Object>) q.execute();
      // Native SQL count returns a single row; depending on the driver the count is an Integer or
      // a Long, so both are narrowed to int.
      Object result = results.iterator().next();
      return result instanceof Integer ? ((Integer) result).intValue() : ((Long) result).intValue();
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get client from its client id or its client identifier prefixed with '~'.
   *
   * @param db     database
   * @param client client id or '~' followed by the client identifier
   *
   * @return client object
   *
   * @throws QueryFailedException
   */
  public static @Nullable Client getClient(Database db, String client) throws QueryFailedException {
    // A leading '~' selects lookup by identifier, so "~abc" searches for identifier "abc";
    // anything else must parse as a numeric id.
    if (client.startsWith("~")) {
      return getClientByIdentifier(db, client.substring(1));
    } else {
      try {
        Long id = Long.parseLong(client);
        return getClientById(db, id);
      } catch (NumberFormatException ex) {
        // A value that is not a number means no client, not an error; for example "12x" returns
        // null.
        return null;
      }
    }
  }

  /**
   * Get client by client identifier.
   *
   * <p>The identifier is a unique string identifying the client.
   *
   * <p>The identifier is converted to lower case before querying.
   *
   * @param db         database
   * @param identifier client identifier
   *
   * @return matching client
   *
   * @throws QueryFailedException
   */
  public static @Nullable Client getClientByIdentifier(Database db, @Nullable String identifier)
      throws QueryFailedException {
    if (identifier != null) {
      // Identifiers are compared in lower case, so lookups ignore the caller's case; a null
      // identifier is passed to the query unchanged.
      identifier = identifier.toLowerCase();
    }
    try (Query<Client> q = db.getPersistenceManager()
        .newQuery(Client.class, "this.identifier == identifier")) {
      q.declareParameters("String identifier");
      q.setUnique(true);
      return (Client) q.execute(identifier);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get client by id.
   *
   * @param db database
   * @param id client id
   *
   * @return matching client object
   *
   * @throws QueryFailedException
   */
  public static @Nullable Client getClientById(Database db, Long id) throws QueryFailedException {
    try (Query<Client> q = db.getPersistenceManager().newQuery(Client.class, "id == theid")) {
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (Client) q.execute(id);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   *
   * List all clients
   *
   * @param db database
   *
   * @return list of clients
   *
   * @throws QueryFailedException
   */
  public static List<Client> listAllClients(Database db) throws QueryFailedException {
    try (Query<Client> q = db.getPersistenceManager().newQuery(Client.class)) {
      q.setOrdering("this.id ascending");
      // Results are copied into an ArrayList so the list can still be used after the query is
      // closed by try-with-resources.
      return new ArrayList<>((Collection<Client>) q.execute());
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List clients registered by a given member.
   *
   * @param db       database
   * @param memberId member id
   *
   * @return list of clients registered by member
   *
   * @throws QueryFailedException
   */
  public static List<Client> listClientsByMemberID(Database db, Long memberId)
      throws QueryFailedException {

    try (Query<Client> q = db.getPersistenceManager().newQuery(Client.class, "this.member.id == memid")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<Client>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List all clients whose client URI starts with a given prefix.
   *
   * @param db        database
   * @param uriprefix uri prefix
   *
   * @return list of clients registered for uri prefix
   *
   * @throws QueryFailedException
   */
  public static List<Client> listClientsByClientURIStartsWith(Database db, String uriprefix)
      throws QueryFailedException {

    try (Query<Client> q = db.getPersistenceManager()
        .newQuery(Client.class, "this.clientURI.startsWith(uriprefix)")) {
      q.declareParameters("String uriprefix");
      return new ArrayList<>((Collection<Client>) q.execute(uriprefix));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get persistent token from a given token ID.
   *
   * @param db      database
   * @param tokenId token id
   *
   * @return persistent token that matches id
   *
   * @throws QueryFailedException
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, Long tokenId)
      throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager()
        .newQuery(PersistentToken.class, "id == theid")) {
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (PersistentToken) q.execute(tokenId);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get persistent token from a given token.
   *
   * @param db    database
   * @param token token
   *
   * @return persistent token that matches token
   *
   * @throws QueryFailedException
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, String token)
      throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager()
        .newQuery(PersistentToken.class, "this.tokenHash == hash")) {
      q.declareParameters("String hash");
      q.setUnique(true);
      // Tokens are looked up by their hash, never by the raw value, so the same hash function must
      // be used when the token is stored.
      return (PersistentToken) q.execute(PersistentToken.hash(token));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get persistent token registered for a member having a given token
   *
   * @param db     database
   * @param token  token
   * @param member member object
   *
   * @return persistent token that matches token and member object
   *
   * @throws QueryFailedException
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, String token,
      Member member)
      throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class,
        "this.tokenHash == hash && this.member.id == memid")) {
      q.declareParameters("String hash, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("hash", PersistentToken.hash(token));
      parameters.put("memid", member.getId());
      q.setUnique(true);
      return (PersistentToken) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Get persistent token registered for a client having a given token.
   *
   * @param db         database
   * @param token      token
   * @param identifier client identifier
   *
   * @return persistent token that matches token and client identifier
   *
   * @throws QueryFailedException
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, String token, String identifier)
      throws QueryFailedException {
    if (identifier != null) {
      // Lower-cased to match how client identifiers are looked up elsewhere in this class.
      identifier = identifier.toLowerCase();
    }
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class,
        "this.tokenHash == hash && this.client.identifier == identifier && "
            + "(this.expires == null || this.expires > now)" // token must not be expired
    )) {
      q.declareParameters("String hash, String identifier, java.util.Date now");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("hash", PersistentToken.hash(token));
      parameters.put("identifier", identifier);
      // Expiry is checked against the current time of this server; a token with no expiry date
      // never expires.
      parameters.put("now", new Date())    ;
      q.setUnique(true);
      return (PersistentToken) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Purges all expired refresh tokens
   *
   * @return the number of tokens deleted.
   */
  public static int purgeRefreshTokens(Database db) throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class,
        "this.client != null && this.expires != null && this.expires < now")) {
      q.declareParameters("java.util.Date now");
      long count = q.deletePersistentAll(new Date());
      // The delete count is a long and is clamped so it cannot overflow when narrowed to int.
      return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Purges all persistent tokens without a client that expired before the cutoff period
   *
   * @param days the cutoff period in days
   *
   * @return the number of tokens deleted.
   */
  public static int purgePersistentTokens(Database db, int days) throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class,
        "this.client == null && this.expires != null && this.expires < limit")) {
      q.declareParameters("java.util.Date limit");
      long now = System.currentTimeMillis();
      // The 1000L factor makes the arithmetic use long; for example days = 30 gives a cutoff
      // 2,592,000,000 ms before now, which would overflow as int. A days value of 0 purges
      // anything already expired.
      Date date = new Date(now - days * 24 * 60 * 60 * 1000L);
      long count = q.deletePersistentAll(date);
      return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List refresh tokens
   *
   * @param db       database
   * @param page     page to list
   * @param pagesize page size
   *
   * @return list of refresh tokens
   *
   * @throws QueryFailedException
   */
  public static List<PersistentToken> listRefreshTokens(Database db, int page, int pagesize)
      throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager()
        .newQuery(PersistentToken.class, "this.client != null")) {
      // Paging is set before execution because it limits the query itself; no ordering is set, so
      // page contents depend on the datastore's order.
      DatabaseQuery.setPaging(q, page, pagesize);
      return new ArrayList<>((Collection<PersistentToken>) q.execute());
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List persistent tokens registered for a given member.
   *
   * @param db       database
   * @param memberId member id
   *
   * @return list of persistent tokens registered for member of id
   *
   * @throws QueryFailedException
   */
  public static List<PersistentToken> listPersistentTokensByMemberID(Database db, Long memberId)
      throws QueryFailedException {

    try (Query<PersistentToken> q = db.getPersistenceManager()
        .newQuery(PersistentToken.class, "this.member.id == memid")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<PersistentToken>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   *
   * List persistent tokens registered for a given client by id.
   *
   * @param db       database
   * @param clientId client id
   *
   * @return list of tokens registered for a client of id
   *
   * @throws QueryFailedException: if the query fails
   *
   */
  public static List<PersistentToken> listPersistentTokensByClientID(Database db, Long clientId)
      throws QueryFailedException {
    try (Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class,
        "this.client.id == clientid")) {
      q.declareParameters("Long clientid");
      return new ArrayList<>((Collection<PersistentToken>) q.execute(clientId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

}
