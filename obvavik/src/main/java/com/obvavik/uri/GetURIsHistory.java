package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.member.MemberErrorID;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Return the history of events relating to a group of URIs.
 *
 * <p>Required parameters are:
 * <ul>
 * <li><code>group</code> the group with URIs to search for.
 * </ul>
 *
 * <p>Optional parameters are:
 * <ul>
 * <li><b><code>from</code></b>   Start date to search history in, default: 7 days ago
 * <li><b><code>to</code></b>     End date to search history in
 * <li><b><code>page</code></b>   Page number, default: 1
 * <li><b><code>pagesize</code></b>  Page size or max number of results to return, default: 100
 * <li><b><code>author</code></b> The member used as author
 * <li><b><code>label</code></b>   Label the URIs should have
 * <li><b><code>events</code></b>  The comma-separated types of events to return.
 * <li><b><code>documenttype</code></b>  The type of document to return.
 * <li><b><code>folder</code></b>  The path of the folder containing docs.
 * </ul>
 */
@Requires(database = true, group = true)
@Output(types = { OutputType.XML, OutputType.JSON, OutputType.CSV })
public final class GetURIsHistory implements Generator, SingleCheck {

  /** The default size for a page */
  private static final long DEFAULT_MAX_NB = 100;

  // Access needs view rights on the group the request is bound to.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    // The long parameters are cast to int, so values beyond the int range wrap. Defaults are page
    // 1 and pagesize 100.
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    // Get history event type filter
    String types = req.getParameter(StandardParameters.events, "");
    String from = req.getParameter(StandardParameters.from, "");
    String to = req.getParameter(StandardParameters.to, "");
    String author = req.getParameter(StandardParameters.author, "");
    String folder = req.getParameter(StandardParameters.folder, "");
    String documenttype = req.getParameter(StandardParameters.documenttype, "");
    String label = req.getParameter(StandardParameters.label, "");
    // An empty author means no author filter. A name that matches no member ends the request with
    // a bad-request error and nothing is written.
    Member theauthor = null;
    if (!author.isEmpty()) {
      theauthor = MemberRule.getMember(req.getDatabase(), author);
      if (theauthor == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MATCHING_MEMBER);
        return;
      }
    }
    // An unparsable 'from' is treated the same as a missing one and falls back to the seven-day
    // default rather than failing.
    Date fromDate = null;
    if (!from.isEmpty()) {
      try {
        fromDate = ISO8601.parseAuto(from);
      } catch (ParseException ex) {
        fromDate = null;
      }
    }
    if (fromDate == null) {
      // The default uses the server's default time zone and goes back seven calendar days. A
      // request at 12:00 on the 10th starts at 12:00 on the 3rd.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_MONTH, -7);
      fromDate = cal.getTime();
    }
    // A missing or unparsable 'to' stays null, so no upper bound is passed.
    Date toDate = null;
    if (!to.isEmpty()) {
      try {
        toDate = ISO8601.parseAuto(to);
      } catch (ParseException ex) {
        toDate = null;
      }
    }

    // Empty text parameters become null so History treats them as not set.
    History history = new History(theauthor, fromDate, toDate, label.isEmpty() ? null : label,
        folder.isEmpty() ? null : folder, documenttype.isEmpty() ? null : documenttype,
        req.getGroup().getName(), req.getDatabase());

    // Types are split on commas without trimming, so "a, b" passes " b" and "a,,b" passes an empty
    // string to fromString.
    if (!types.isEmpty()) {
      for (String type : types.split(",")) {
        history.addEventType(HistoryEvent.EventType.fromString(type));
      }
    }

    history.computeEvents(page, pagesize);

    UniversalPrinter out = res.getUniversalWriter();
    // CSV columns and date fields must be set before print, because they decide how each event is
    // written.
    if (out.getType() == OutputType.CSV) {
      out.setCSVOutput("event", CSV_COLUMNS);
      out.setCSVDateTimeFields(Collections.singletonList("datetime"));
    }
    history.print(out);
    out.flush();
  }

  // Insertion order is the CSV column order. Keys are event field paths and values are header
  // labels.
  private static final Map<String, String> CSV_COLUMNS = new LinkedHashMap<>();

  static {
    CSV_COLUMNS.put("id", "ID");
    CSV_COLUMNS.put("type", "Type");
    CSV_COLUMNS.put("datetime", "Datetime");
    CSV_COLUMNS.put("author.fullname", "Author (Full name)");
    CSV_COLUMNS.put("uri.id", "URI ID");
    CSV_COLUMNS.put("uri.title", "URI Title");
    CSV_COLUMNS.put("uri.path", "Path");
    CSV_COLUMNS.put("uri.docid", "Doc ID");
    CSV_COLUMNS.put("uri.documenttype", "Document type");
    CSV_COLUMNS.put("title", "Title");
    CSV_COLUMNS.put("fragment", "Fragment");
    CSV_COLUMNS.put("labels", "Labels");
  }

}
