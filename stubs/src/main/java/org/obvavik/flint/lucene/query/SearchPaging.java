// Stand-in for the outside library org.obvavik.flint (class SearchPaging), written from its callers.
package org.obvavik.flint.lucene.query;

/**
 * Which page of results to return (pages start at 1).
 */
public final class SearchPaging {

  private static final int DEFAULT_HITS_PER_PAGE = 20;

  private int page;

  private int hitsPerPage;

  public SearchPaging() {
    this(1, DEFAULT_HITS_PER_PAGE);
  }

  public SearchPaging(int page, int hitsPerPage) {
    this.page = Math.max(1, page);
    this.hitsPerPage = Math.max(1, hitsPerPage);
  }

  public void setPage(int page) {
    this.page = Math.max(1, page);
  }

  public void setHitsPerPage(int hitsPerPage) {
    this.hitsPerPage = Math.max(1, hitsPerPage);
  }

  public String getPage() {
    return Integer.toString(this.page);
  }

  public String getHitsPerPage() {
    return Integer.toString(this.hitsPerPage);
  }

  /**
   * @return the number of hits up to the end of this page
   */
  public int getHitsUpToPage() {
    return this.page * this.hitsPerPage;
  }

  /**
   * @return the position of the first hit of the page (from 1)
   */
  public int getFirstHit() {
    return (this.page - 1) * this.hitsPerPage + 1;
  }

  /**
   * @return the position of the last hit of the page (from 1)
   */
  public int getLastHit(int totalHits) {
    return Math.min(totalHits, getHitsUpToPage());
  }

  public String getPageCount(int totalHits) {
    return Integer.toString((totalHits + this.hitsPerPage - 1) / this.hitsPerPage);
  }

}
