/*
 * Checked exception that carries the numeric facet value given to its constructor and returns it
 * through its getter.
 */
package com.obvavik.search.utils;

public class SearchException extends Exception {
  
  private static final long serialVersionUID = 1L;

  private String IllegalNumericFacet = null;
  
  public SearchException(String numericFacet) {
    this.IllegalNumericFacet = numericFacet;
  }
  
  public String getIllegalNumericFacet() {
    return this.IllegalNumericFacet;
  }
  
}
