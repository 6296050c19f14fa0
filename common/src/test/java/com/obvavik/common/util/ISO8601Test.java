/*
 * Tests parsing, format detection and formatting of ISO 8601 dates and times against one fixed
 * instant. Dates without a time are read as midnight in the system zone, so their expected value
 * is computed rather than written as a constant.
 */
package com.obvavik.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

public class ISO8601Test {

  private static final long T = 1577934245000L; // 2020-01-02T03:04:05Z

  @Test
  public void parse() throws ParseException {
    assertEquals(T, ISO8601.DATETIME.parse("2020-01-02T03:04:05Z").getTime());
    // The same instant written with a +10:00 offset parses to the same millisecond value.
    assertEquals(T, ISO8601.DATETIME.parse("2020-01-02T13:04:05+10:00").getTime());
    // Seconds may be left out; they count as zero, which is five seconds before T.
    assertEquals(T - 5000, ISO8601.DATETIME.parse("2020-01-02T03:04Z").getTime());
    long day = LocalDate.of(2020, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    assertEquals(day, ISO8601.parseAuto("2020-01-02").getTime());
    // Day 4 of week 1 in 2020 is Thursday 2 January, so it parses to the same midnight as the
    // calendar date.
    assertEquals(day, ISO8601.parseAuto("2020-W01-4").getTime());
    assertEquals(T, ISO8601.parseAuto("2020-01-02T03:04:05.000Z").getTime());
    assertThrows(ParseException.class, () -> ISO8601.parseAuto("02/01/2020"));
    // Text shaped like a calendar date is still rejected when the month or day is out of range.
    assertThrows(ParseException.class, () -> ISO8601.parseAuto("2020-13-45"));
    // DATETIME does not accept a date on its own.
    assertThrows(ParseException.class, () -> ISO8601.DATETIME.parse("2020-01-02"));
  }

  @Test
  public void detectFormat() {
    assertEquals(ISO8601.YEAR, ISO8601.detectFormat("2020"));
    assertEquals(ISO8601.CALENDAR_DATE, ISO8601.detectFormat("2020-01-02"));
    assertEquals(ISO8601.WEEK_DATE, ISO8601.detectFormat("2020-W01-4"));
    assertEquals(ISO8601.TIME, ISO8601.detectFormat("03:04:05"));
    assertEquals(ISO8601.DATETIME, ISO8601.detectFormat("2020-01-02T03:04:05+10:00"));
    assertNull(ISO8601.detectFormat("yesterday"));
  }

  @Test
  public void format() throws ParseException {
    String datetime = ISO8601.format(T, ISO8601.DATETIME);
    assertEquals(T, ISO8601.DATETIME.parse(datetime).getTime());
    assertEquals(ISO8601.DATETIME, ISO8601.detectFormat(datetime));
    assertEquals(ISO8601.CALENDAR_DATE, ISO8601.detectFormat(ISO8601.today()));
    assertEquals(ISO8601.TIME, ISO8601.detectFormat(ISO8601.TIME.format(T)));
    // The formatted datetime starts with the calendar date, so its first ten characters match the
    // CALENDAR_DATE output.
    assertEquals(datetime.substring(0, 10), ISO8601.CALENDAR_DATE.format(T));
  }
}
