package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The clause, parameters, variables and subqueries of a JDOQL query, as handed to
 * {@link PSQuery#PSQuery(Class, String, Object)}.
 *
 * <p>Clauses added with {@link #addPredicate(Predicate)} are ANDed.
 */
public class Predicate {

  private final Database db;

  /**
   * A name for the predicate, used when logging it.
   */
  private final @Nullable String name;

  private @Nullable String clause = null;

  private @Nullable String result = null;

  private @Nullable String ordering = null;

  private final Map<String, Object> parameters = new HashMap<>();

  private final List<String> variables = new ArrayList<>();

  private final Map<String, PSQuery<? extends DBObject>> subqueries = new HashMap<>();

  public Predicate(Database db) {
    this(db, null);
  }

  public Predicate(Database db, @Nullable String name) {
    this.db = db;
    this.name = name;
  }

  public Database getDatabase() {
    return this.db;
  }

  public @Nullable String getClause() {
    return this.clause;
  }

  public void setClause(String s) {
    this.clause = s;
  }

  public @Nullable String getResult() {
    return this.result;
  }

  public void setResult(String s) {
    this.result = s;
  }

  public @Nullable String getOrdering() {
    return this.ordering;
  }

  public void setOrdering(String s) {
    this.ordering = s;
  }

  /**
   * @return always the first page: a predicate does not page
   */
  public int getPage() {
    return 1;
  }

  /**
   * @return -1: a predicate does not limit the number of results
   */
  public int getPageSize() {
    return -1;
  }

  /**
   * @return the parameter values keyed by their declaration, e.g. "java.lang.Long theid"
   */
  public Map<String, Object> getParameters() {
    return this.parameters;
  }

  /**
   * @param declaration the parameter declaration "type name"
   * @param value       the value
   */
  public void addParam(String declaration, Object value) {
    this.parameters.put(declaration, value);
  }

  public List<String> getVariables() {
    return this.variables;
  }

  public void addVariable(String declaration) {
    if (!this.variables.contains(declaration)) this.variables.add(declaration);
  }

  public Map<String, PSQuery<? extends DBObject>> getSubQueries() {
    return this.subqueries;
  }

  /**
   * @param query    the subquery
   * @param variable the declaration of the variable the subquery's result is bound to
   */
  public void addSubQuery(PSQuery<? extends DBObject> query, String variable) {
    this.subqueries.put(variable, query);
  }

  /**
   * @return null: the subqueries of a predicate run over the extent of their class
   */
  public @Nullable String getCandidate(PSQuery<? extends DBObject> query) {
    return null;
  }

  /**
   * ANDs the clause of the given predicate with this one and takes its parameters, variables and
   * subqueries; this predicate's result and ordering stay.
   */
  public void addPredicate(Predicate other) {
    if (other.clause != null && !other.clause.isEmpty())
      this.clause = this.clause == null || this.clause.isEmpty() ? other.clause : "(" + this.clause + ") && (" + other.clause + ")";
    this.parameters.putAll(other.parameters);
    for (String v : other.variables) addVariable(v);
    this.subqueries.putAll(other.subqueries);
  }

  @Override
  public String toString() {
    return (this.name != null ? this.name + ": " : "") + this.clause;
  }
}
