package com.obvavik.base.web;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Values kept in the HTTP session across the requests of a multi-step page (a web transaction),
 * for example the member chosen on one page and used on the next.
 */
public final class WebTransaction {

  /**
   * Prefix of the session attributes holding transactions.
   */
  private static final String PREFIX = "webtransaction.";

  private final HttpSession session;

  private final String name;

  private final State state;

  /**
   * @param session The HTTP session holding the transaction
   * @param name    The name of the transaction
   * @param reset   <code>true</code> to start a new transaction, discarding the values of any
   *                transaction with the same name; <code>false</code> to continue it
   */
  public WebTransaction(HttpSession session, String name, boolean reset) {
    this(session, name, reset, 0);
  }

  /**
   * @param session The HTTP session holding the transaction
   * @param name    The name of the transaction
   * @param reset   <code>true</code> to start a new transaction, discarding the values of any
   *                transaction with the same name; <code>false</code> to continue it
   * @param minutes How long the transaction remains valid in minutes (0 for the session's lifetime)
   */
  public WebTransaction(HttpSession session, String name, boolean reset, int minutes) {
    this.session = session;
    this.name = name;
    State existing = (State) session.getAttribute(PREFIX + name);
    if (reset || existing == null || existing.isExpired()) {
      existing = new State(minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0);
      session.setAttribute(PREFIX + name, existing);
    }
    this.state = existing;
  }

  /**
   * @return the name of this transaction
   */
  public String getName() {
    return this.name;
  }

  public void add(String key, String value) {
    this.state.values.put(key, value);
  }

  public void add(String key, boolean value) {
    this.state.values.put(key, value);
  }

  public void add(String key, Long value) {
    this.state.values.put(key, value);
  }

  /**
   * @param key The name of the value
   *
   * @return the value or <code>null</code>
   */
  public Object get(String key) {
    return this.state.values.get(key);
  }

  /**
   * @param key The name of the value to remove
   */
  public void remove(String key) {
    this.state.values.remove(key);
  }

  /**
   * @return the values of this transaction
   */
  public Map<String, Object> values() {
    return Collections.unmodifiableMap(this.state.values);
  }

  /**
   * Ends the transaction: its values are removed from the session.
   */
  public void close() {
    this.state.values.clear();
    this.session.removeAttribute(PREFIX + this.name);
  }

  /**
   * The values and expiry of a transaction, stored in the session.
   */
  private static final class State implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    /** When the transaction expires in ms, 0 for never */
    private final long expires;

    State(long expires) {
      this.expires = expires;
    }

    boolean isExpired() {
      return this.expires > 0 && System.currentTimeMillis() > this.expires;
    }
  }

}
