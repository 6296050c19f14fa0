// Stand-in for the outside library org.obvavik.flint (class Dates), written from its callers.
package org.obvavik.flint.lucene.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.document.DateTools;

/**
 * Converts dates indexed as text ({@link DateTools} strings, UTC) to ISO 8601.
 */
public final class Dates {

  private Dates() {
  }

  /**
   * @param value  a date and time as indexed ("yyyyMMddHHmm..")
   * @param offset the time zone offset to write it in, in milliseconds
   * @return the ISO date time, such as "2024-03-01T10:30:00+10:00"
   */
  public static String toISODateTime(String value, int offset) throws ParseException {
    Instant instant = DateTools.stringToDate(value).toInstant();
    ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset / 1000);
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atOffset(zone).withNano(0));
  }

  /**
   * @param value a date as indexed ("yyyy", "yyyyMM" or "yyyyMMdd")
   * @return the ISO date ("yyyy", "yyyy-MM" or "yyyy-MM-dd")
   */
  public static String toISODate(String value) throws ParseException {
    if (!value.matches("\\d{4}(\\d{2}){0,2}")) throw new ParseException("Not an indexed date: " + value, 0);
    if (value.length() == 4) return value;
    if (value.length() == 6) return value.substring(0, 4) + '-' + value.substring(4);
    return value.substring(0, 4) + '-' + value.substring(4, 6) + '-' + value.substring(6);
  }

}
