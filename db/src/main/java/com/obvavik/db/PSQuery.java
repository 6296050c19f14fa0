package com.obvavik.db;

import com.obvavik.db.model.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute and Count methods using ANDed predicates and multiple parameters.
 *
 * <p>Implement {@link Predicate} class to receive creation instructions of these predicates and parameters.
 *
 * @param <T> The type of the results attended to obtain.
 *
 */
public class PSQuery<T extends DBObject> {

  /**
   * Builds a JDOQL query from ANDed clauses, declared parameters, variables and subqueries, then
   * runs it with paging. Instances are mutable; executeCount changes the result, the ordering and
   * the paging only while it runs.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(PSQuery.class);

  // Variables
  private final Database db;

  // Class of object to be queried
  private final Class<? extends DBObject> queryClass;

  // Type of ordering for execute method
  private String ordering = null;
  // Type of result for the query
  private String result = null;

  private int pageSize = -1;
  private boolean pagePlusOne = false; // get an extra (pageSize+1) record to check if there is a next page
  private int page = 1;

  private List<String> queryClauses = null;

  // variables needed for subqueries
  private List<String> paramDeclarations = null;
  private List<String> variables = null;
  private Map<String, Object> params = null;
  private Map<String, PSQuery<? extends DBObject>> subqueries = null;
  private Map<PSQuery<? extends DBObject>, String> candidates = null;

  /**
   * Constructor making a copy of a predicate for parameterised queries.
   *
   * @param cl         The class of object to be queried
   * @param clause     Clause to modify first predicate with
   * @param pred       Object containing predicates to make query parameteres
   */
  public PSQuery(Class<? extends DBObject> cl, String clause, Object pred) {
    // The parameter is typed Object, so the type check happens here at run time.
    if (!(pred instanceof Predicate))
      throw new IllegalArgumentException("Predicate must be an instance of com.obvavik.db.Predicate class");

    this.queryClass = cl;

    this.params = new HashMap<>();
    Predicate predicate = (Predicate)pred;
    this.db = predicate.getDatabase();
    // The extra clause goes first, so it becomes the first ANDed term ahead of the predicate's own
    // clause.
    addClause(clause);
    addClause(predicate.getClause());
    setResult(predicate.getResult());
    setPaging(predicate.getPage(), predicate.getPageSize());
    setOrdering(predicate.getOrdering());
    addParameters(predicate.getParameters());
    addVariables(predicate.getVariables());
    // Subqueries are added last; each one also declares its variable through addVariable.
    addSubQueries(predicate);
  }

  /**
   * Constructor for an empty query without a predicate.
   *
   * <p>Useful to make subquery variable instead.
   *
   * @param cl         The class of object to be queried
   * @param db         Database connection to use
   */
  public PSQuery(Class<? extends DBObject> cl, Database db) {
    this.queryClass = cl;
    this.db = db;
    this.params = new HashMap<>();
  }

  /**
   * @return The query class
   */
  public Class<? extends DBObject> getQueryClass() {
    return this.queryClass;
  }

  /**
   * Set both the page and page size
   *
   * @param page     The page to be set as the starting point of the query
   * @param pagesize The size of the page (i.e. the maximum number of records retrieved)
   */
  public void setPaging(int page, int pagesize) {
    this.page = page;
    this.pageSize = pagesize;
  }

  /**
   * Set both the page and page size, and whether to return "+1" additional results
   *
   * <p>The "+1" records are the "n+1" records to find if there are more than n records
   *
   * @param page     Starting point of query
   * @param pagesize Maximum number of records to be retrieved
   * @param plusone  Whether or the "+1" records should be included
   */
  public void setPaging(int page, int pagesize, boolean plusone) {
    this.page = page;
    this.pageSize = pagesize;
    this.pagePlusOne = plusone;
  }

  /**
   * @return The set Paging record limit
   */
  public final int getPageSize() {
    return this.pageSize;
  }

  /**
   * @return The set Paging starting record number
   */
  public final int getPage() {
    return this.page;
  }

  /**
   * Sets a (modifiable) ordering rule on the query.
   *
   * @param order     SQL string giving ordering order (e.g. "this.id ascending" or "this.lastname ascending")
   */
  public void setOrdering(String order) {
    this.ordering = order;
  }

  /**
   * Sets the result.
   *
   * @param res   JDOQL String giving result (e.g. "count(this)" or "distinct this.id" etc)
   */
  public void setResult(String res) {
    this.result = res;
  }

  /**
   * Adds a JDO String clause to be evaluated (ANDed).
   *
   * <p>Just a static String, not parsed as a template, so please ensure the desired syntax is used by the query maker.
   *
   * <p>Note: Also used derivatively for building clauses into {@link Predicate} class.
   *
   * @param clause  The clause to be added to the predicate
   */
  public void addClause(String clause) {
    // Null or empty clauses are ignored, so no empty "()" term gets into the filter.
    if (clause == null || clause.length() == 0)
      return;
    if (queryClauses == null)
      queryClauses = new ArrayList<>();
    queryClauses.add(clause);
  }

  /**
   * Add multiple variable declarations at once (e.g. values used in subqueries).
   *
   * @param vars  The variables to be added to the predicate
   */
  public void addVariables(List<String> vars) {
    if (vars == null) return;
    for (String variable : vars)
      addVariable(variable);
  }
  /**
   * Add variable declarations (e.g. values used in subqueries).
   *
   * @param variable String value of the variable to be added
   */
  public void addVariable(String variable) {
    if (variables == null)
      variables = new ArrayList<>();
    // A declaration must have the form "Type name"; with no space it is rejected.
    if (variable.indexOf(" ") == -1)
      throw new IllegalArgumentException(variable+ " is not a valid variable.");
    variables.add(variable);
  }
  /**
   * Add multiple parameter declarations at once, and their values.
   *
   * @param parameters  The parameters (with values) to be added to the predicate
   */
  public void addParameters(Map<String, Object> parameters) {
    if (parameters == null) return;
    for (Map.Entry<String, Object> entry : parameters.entrySet())
      addParameter(entry.getKey(), entry.getValue());
  }
  /**
   * Add a parameter declaration (e.g. values used in subqueries).
   *
   * @param declaration  String declaration of the type to be added to the predicate
   * @param value        The value of the parameter
   */
  public void addParameter(String declaration, Object value) {
    if (declaration == null) return;
    if (this.paramDeclarations == null)
      paramDeclarations = new ArrayList<>();
    // Values are keyed by the second space-separated word, so "Long theid" maps to "theid". A
    // repeated name keeps only the last value.
    if (declaration.indexOf(" ") == -1)
      throw new IllegalArgumentException(declaration+" is not a valid parameter declaration.");
    this.paramDeclarations.add(declaration);
    String[] paramDetails = declaration.split(" ");
    params.put(paramDetails[1], value);
  }

  /**
   * Adds a subquery (note can also use addParameter() and addClause() instead).
   *
   * @param subquery   The query to be used in the Subquery.
   * @param variable   The name of the subquery nested within the query
   */
  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable) {
    addSubQuery(subquery, variable, null);
  }
  /**
   * Adds a subquery (note can also use addParameter() and addClause() instead).
   *
   * Supports addition of a candidate class (e.g. addSubQuery(subquery, "String buddy", "this.manager.buddies")).
   *
   * @param subquery   The query to be used in the Subquery.
   * @param variable   The name of the subquery nested within the query
   * @param candidate  The candidate class for the subquery predicate.
   */
  public void addSubQuery(PSQuery<? extends DBObject> subquery, String variable, String candidate) {
    if (subqueries == null)
      subqueries = new HashMap<>();
    // The variable string is used both as the subquery map key and as a declared variable, so it
    // must be a full "Type name" declaration.
    subqueries.put(variable, subquery);
    addVariable(variable);

    if (candidate != null) {
      if (candidates == null)
        candidates = new HashMap<>();
      // Candidates are keyed by the subquery instance, so adding the same PSQuery twice keeps only
      // the last candidate.
      candidates.put(subquery, candidate);
    }
  }

  /**
   * Executes the query and returns a list of objects matching.
   *
   * @return The objects returned by the (parameterised) query.
   *
   * @throws QueryFailedException If the query execution fails
   */
  @SuppressWarnings("unchecked")
  public List<T> execute() throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = toQuery();

      // The result is copied into a new list so it stays usable after closeAll closes the JDO
      // result.
      return new ArrayList<>((Collection<T>) q.executeWithMap(getParameters()));

    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      long after = System.currentTimeMillis();
      long diff = after - before;
      // Queries slower than the shared profiling threshold are logged with the caller's stack
      // frame; this also happens when the query fails.
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement current = st.length > 2? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query {} ---> {}ms.", current, diff);
      }
    }
  }

  /**
   * Executes the query and returns the count of objects matching.
   *
   * @return The number of objects returned by the (parameterised) query.
   *
   * @throws QueryFailedException If the query execution fails
   */
  public Long executeCount() throws QueryFailedException {
    long before = System.currentTimeMillis();
    String savedResult = this.result;
    String savedOrdering = this.ordering;
    int savedPageSize = this.pageSize;
    // A null result becomes "COUNT(this)". A result such as "distinct this.id" is wrapped as
    // "COUNT(distinct this.id)". A result that already starts with count is kept.
    if (this.result == null) {
      this.result = "COUNT(this)";
    } else if (!this.result.toLowerCase().startsWith("count")) {
      this.result = "COUNT(" + this.result + ")";
    }
    // These changes last only for this count; the previous result, ordering and paging are
    // restored afterwards.
    ordering = null; // forced no ordering for Count query
    pageSize = -1; // the count is a single row, so no paging
    Query q = null;
    try {
      q = toQuery();

      // The count returns one Long; paging is off while it runs, so that single row is kept.
      return (Long) q.executeWithMap(getParameters());

    } catch (JDOException ex) {
      throw new QueryFailedException(ex.getMessage(), ex);

    } finally {
      this.result = savedResult;
      this.ordering = savedOrdering;
      this.pageSize = savedPageSize;
      if (q != null)
        q.closeAll();
      long after = System.currentTimeMillis();
      long diff = after - before;
      if (diff > DatabaseQuery.profiling) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StackTraceElement current = st.length > 2? st[2] : null;
        LOGGER.warn("DB-JDO: PS Query " + current + " ---> " + diff + "ms.");
      }
    }
  }

  public Query toQuery() {
    Query q = db.getPersistenceManager().newQuery(queryClass, getQueryString());
    q.declareVariables(getVariablesDeclaration());
    q.declareParameters(getParametersDeclaration());
    if (this.ordering != null)
      q.setOrdering(this.ordering);

    if (this.result != null)
      q.setResult(this.result);

    // Subqueries if needed
    if (subqueries != null && !subqueries.isEmpty()) {
      for (String var : subqueries.keySet()) {
        PSQuery<? extends DBObject> pq = subqueries.get(var);
        String candidate = candidates == null? null : candidates.get(pq);
        // Each subquery is built recursively with its own parameter map, and its candidate
        // collection is used when one is given.
        q.addSubquery(pq.toQuery(), var, candidate, pq.getParameters());
      }
    }

    // A page size of -1 means no paging.
    if (pageSize != -1) {
      // Set paging by default, i.e. unless an unpaged query was specified in constructor.
      DatabaseQuery.setPaging(q, this.page, this.pageSize, this.pagePlusOne);
    }
    return q;
  }

  public Map<String, Object> getParameters() {
    return this.params;
  }
  /**
   * Adds the subqueries of the predicate, with their candidates, to this query.
   *
   * @param pred  The predicate to be used in constructing query
   */
  private void addSubQueries(Predicate pred) {
    Map<String, PSQuery<? extends DBObject>> subqueries = pred.getSubQueries();
    if (subqueries == null)
      return;
    for (Map.Entry<String, PSQuery<? extends DBObject>> entry : subqueries.entrySet()) {
      String var = entry.getKey();
      PSQuery<? extends DBObject> query = entry.getValue();
      this.addSubQuery(query, var, pred.getCandidate(query));
    }
  }

  private String getQueryString() {
    StringBuilder queryString = new StringBuilder("");
    if (queryClauses != null) {
      for (Iterator<String> iterator = queryClauses.iterator(); iterator.hasNext();) {
        String str = iterator.next();
        // assume that if only one word, it's a boolean value and add comparison to true
        if (str.indexOf(' ') == -1)
          str += " == true";
        // Each clause is wrapped in parentheses, so operators inside one clause cannot change how
        // the ANDing groups; no clauses gives an empty filter.
        queryString.append("(").append(str).append(")");
        if (iterator.hasNext()) queryString.append(" && ");
      }
    }
    return queryString.toString();
  }

  private String getVariablesDeclaration() {
    StringBuilder variablesString = new StringBuilder();
    if (variables != null) {
      for (Iterator<String> i = variables.iterator(); i.hasNext(); ) {
        variablesString.append(i.next());
        // JDOQL variables are separated by semicolons, while parameters below are separated by
        // commas.
        if (i.hasNext()) variablesString.append("; ");
      }
    }
    return variablesString.toString();
  }

  private String getParametersDeclaration() {
    StringBuilder parametersString = new StringBuilder("");
    if (paramDeclarations != null) {
      for (Iterator<String> iterator = paramDeclarations.iterator(); iterator.hasNext();) {
        parametersString.append(iterator.next());
        if (iterator.hasNext()) parametersString.append(", ");
      }
    }
    return parametersString.toString();
  }
}
