package com.obvavik.db.util;

import com.obvavik.common.util.Hex;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class Authenticators {

  private Authenticators() {}

  /**
   * @param db The database
   * @param memberId The member's ID
   * @return the authenticators associated with this member
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMember(Database db, long memberId)
      throws QueryFailedException {
    // JDOQL query with a declared parameter; the result is copied into an ArrayList so it can
    // still be used after the query is closed by try-with-resources.
    try (Query<Authenticator> q =
        db.getPersistenceManager().newQuery(Authenticator.class, "this.member.id == memid")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<Authenticator>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * @param db The database
   * @param memberId The member's ID
   * @param type The authenticator type
   * @return the authenticators associated with this member with this specific type
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listAuthenticatorsForMemberType(
      Database db, long memberId, String type) throws QueryFailedException {

    try (Query<Authenticator> q =
        db.getPersistenceManager()
            .newQuery(Authenticator.class, "this.type == type && this.member.id == memid")) {

      q.declareParameters("String type, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("type", type);
      parameters.put("memid", memberId);
      return new ArrayList<>((Collection<Authenticator>) q.executeWithMap(parameters));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * @param db The database
   * @param credentialId The credential ID
   * @return the list of verified WebAuthn authenticators associated with the credentialId
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listVerifiedWebauthnAuthenticatorsByCredentialId(
      Database db, byte[] credentialId) throws QueryFailedException {
    // Native SQL is used because the binary credential column is compared against a hex literal.
    // The hex comes from byte data, so only hexadecimal digits enter the string.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT AuthenticatorID FROM AUTHENTICATOR WHERE Verified = '1' AND CredentialId =");
    // Produces a literal such as X'0a1b' or, on PostgreSQL, E'\\x0a1b'; the closing quote is
    // appended here.
    sql.append(" ").append(binaryPrefix()).append(Hex.encode(credentialId)).append("'");
    try (Query q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString())) {
      // Only AuthenticatorID is selected, and setClass maps the resulting rows to Authenticator
      // objects.
      q.setClass(Authenticator.class);
      return new ArrayList<>((List) q.execute());
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * @param db The database
   * @param memberId The member's ID
   * @return the verified authenticators associated with this member
   * @throws QueryFailedException if the query fails
   */
  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, long memberId)
      throws QueryFailedException {
    try (Query<Authenticator> q =
        db.getPersistenceManager()
            .newQuery(Authenticator.class, "this.member.id == memid && this.verified")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<Authenticator>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Returns null when nothing matches; setUnique means more than one match raises an error, which
   * surfaces as QueryFailedException.
   */
  public static @Nullable Authenticator getVerifiedAuthenticatorForMemberCredentialId(
      Database db, long memberId, byte[] credentialId) throws QueryFailedException {

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT AuthenticatorID FROM AUTHENTICATOR WHERE Verified = '1' AND CredentialId =");
    sql.append(" ").append(binaryPrefix()).append(Hex.encode(credentialId)).append("'");
    // memberId is a long, so appending it directly yields only digits.
    sql.append(" AND MemberId = ").append(memberId);
    try (Query q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString())) {
      q.setClass(Authenticator.class);
      q.setUnique(true);
      return (Authenticator) q.execute();
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Returns the specified authenticator for the member or <code>null</code> if not found.
   *
   * @param db The database
   * @param memberId The member's ID
   * @param publicId The authenticator's public ID
   * @return the specified authenticator for the member or <code>null</code> if not found.
   * @throws QueryFailedException if the query fails or multiple authenticators match the parameters
   */
  public static @Nullable Authenticator getAuthenticator(
      Database db, long memberId, String publicId) throws QueryFailedException {
    try (Query<Authenticator> q =
        db.getPersistenceManager()
            .newQuery(Authenticator.class, "this.publicId == pubid && this.member.id == memid")) {
      q.declareParameters("String pubid, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("pubid", publicId);
      parameters.put("memid", memberId);
      // With setUnique, execution returns a single object or null instead of a collection.
      q.setUnique(true);
      return (Authenticator) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Returns the unverified authenticator.
   *
   * @param db The database
   * @param memberId The member's ID
   * @param publicId The authenticator's public ID
   * @return the unverified authenticator.
   * @throws QueryFailedException if the query fails or multiple authenticators match the parameters
   */
  public static @Nullable Authenticator getUnverifiedAuthenticator(
      Database db, long memberId, String publicId) throws QueryFailedException {
    try (Query<Authenticator> q =
        db.getPersistenceManager()
            .newQuery(
                Authenticator.class,
                "this.publicId == pubid && this.member.id == memid && !this.verified")) {
      q.declareParameters("String pubid, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("pubid", publicId);
      parameters.put("memid", memberId);
      q.setUnique(true);
      return (Authenticator) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * PostgreSQL writes bytea hex as E'\\x...', while other databases use the X'...' literal form.
   */
  private static String binaryPrefix() {
    String type = DatabaseQuery.getDatabaseType();
    return "postgresql".equalsIgnoreCase(type) ? "E'\\\\x" : "X'";
  }
}
