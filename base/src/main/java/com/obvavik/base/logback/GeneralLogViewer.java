/*
 * Pages through one day's general log at 100 entries a page. build reads all entries of the day;
 * toXML writes the paging totals and the requested page's slice.
 */
package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A page of the general log for a day (default today).
 */
public final class GeneralLogViewer {

  /**
   * Entries a page.
   */
  private static final int PAGE_SIZE = 100;

  private LocalDate _date = LocalDate.now();

  private int _page = 1;

  private List<GeneralLog.Entry> _entries = Collections.emptyList();

  public void setDate(Date date) {
    this._date = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * @param page The page (from 1)
   */
  public void setPage(int page) {
    // Pages below 1 are treated as page 1.
    this._page = Math.max(page, 1);
  }

  public void build() throws IOException {
    this._entries = GeneralLog.read(this._date);
  }

  public void toXML(XMLWriter xml) throws IOException {
    int total = this._entries.size();
    // Clamped so that a page past the end yields an empty slice: 250 entries and page 4 give from
    // = 250.
    int from = Math.min((this._page - 1) * PAGE_SIZE, total);
    xml.openElement("general-log", true);
    xml.attribute("date", this._date.toString());
    xml.attribute("page", this._page);
    xml.attribute("pagesize", PAGE_SIZE);
    // Rounds up: 250 entries give 3 pages, 0 entries give 0.
    xml.attribute("pages", (total + PAGE_SIZE - 1) / PAGE_SIZE);
    xml.attribute("total", total);
    for (GeneralLog.Entry entry : this._entries.subList(from, Math.min(from + PAGE_SIZE, total))) {
      entry.toXML(xml);
    }
    xml.closeElement();
    xml.flush();
  }

}
