/*
 * Pages through the history events of a URI for a group and prints them as XML, JSON or CSV. A
 * History is built for the URI, group name and database, then given the requested event types. Its
 * events are computed for the page before print is called. For CSV output, the printer is first
 * set up with a fixed column mapping and a date-time field.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Returns the history of a URI for a specific group.
 */
@Requires(database = true, uri = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON, OutputType.CSV})
public final class GetURIHistory implements Generator, SingleCheck {

  /**
   * Default number of events to display per page.
   */
  private static final long DEFAULT_MAX_NB = 100L;

  // Maps event field paths to CSV column headers; LinkedHashMap keeps the entries in the order
  // they are put below.
  private static final Map<String, String> CSV_COLUMNS = new LinkedHashMap<>();

  static {
    CSV_COLUMNS.put("id", "ID");
    CSV_COLUMNS.put("type", "Type");
    CSV_COLUMNS.put("datetime", "Datetime");
    CSV_COLUMNS.put("author.fullname", "Author (Full name)");
    CSV_COLUMNS.put("title", "Title");
    CSV_COLUMNS.put("fragment", "Fragment");
    CSV_COLUMNS.put("labels", "Labels");
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    // The long parameters are narrowed to int. They default to page 1 and 100 events per page.
    int page      = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize  = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    // An empty events parameter still yields one empty string from split, so fromString is called
    // once with "".
    String types  = req.getParameter(StandardParameters.events, "");

    History history = new History(req.getURI(), req.getGroup().getName(), req.getDatabase());

    for (String type : types.split(",")) {
      history.addEventType(HistoryEvent.EventType.fromString(type));
    }

    // Events must be computed before print, which writes what this call selected.
    history.computeEvents(page, pagesize);
    UniversalPrinter out = res.getUniversalWriter();
    if (out.getType() == OutputType.CSV) {
      // CSV settings are applied before print, so every row uses these columns.
      out.setCSVOutput("event", CSV_COLUMNS);
      // List of date time field names
      out.setCSVDateTimeFields(Collections.singletonList("datetime"));
    }
    history.print(out);
    out.flush();
  }

}
