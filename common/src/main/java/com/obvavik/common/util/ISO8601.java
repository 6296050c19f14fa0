package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The ISO 8601 formats used for dates and times.
 *
 * <p>Values are formatted in the default time zone; values without an offset are parsed in the
 * default time zone, and dates (without a time) at the start of the day.
 */
public enum ISO8601 {

  /**
   * A year, e.g. "2016".
   */
  YEAR("\\d{4}", DateTimeFormatter.ofPattern("uuuu")),

  /**
   * A calendar date, e.g. "2016-09-08".
   */
  CALENDAR_DATE("\\d{4}-\\d{2}-\\d{2}", DateTimeFormatter.ISO_LOCAL_DATE),

  /**
   * A week date, e.g. "2016-W36-4".
   */
  WEEK_DATE("\\d{4}-W\\d{2}-\\d", DateTimeFormatter.ISO_WEEK_DATE),

  /**
   * A time, e.g. "14:24:38"; parsing also accepts "14:24", fractions of a second and an offset.
   */
  TIME("\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?(Z|[+-]\\d{2}:\\d{2})?", DateTimeFormatter.ofPattern("HH:mm:ss")),

  /**
   * A date and time with an offset, e.g. "2016-09-08T14:24:38+10:00" or "2016-09-08T04:24:38Z";
   * parsing also accepts no seconds, fractions of a second and no offset.
   */
  DATETIME("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,9})?)?(Z|[+-]\\d{2}:\\d{2})?",
      DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX"));

  /**
   * To recognise the format.
   */
  private final Pattern pattern;

  /**
   * To format values.
   */
  private final DateTimeFormatter formatter;

  ISO8601(String pattern, DateTimeFormatter formatter) {
    this.pattern = Pattern.compile(pattern);
    this.formatter = formatter;
  }

  /**
   * @param time The time in milliseconds since the epoch
   *
   * @return the time formatted in this format.
   */
  public String format(long time) {
    return this.formatter.format(this == WEEK_DATE ? Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate() : Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
  }

  /**
   * Parses the specified value in this format.
   *
   * @param value The value to parse
   *
   * @return the corresponding date
   *
   * @throws ParseException If the value is not in this format.
   */
  public Date parse(String value) throws ParseException {
    if (!this.pattern.matcher(value).matches())
      throw new ParseException("Not an ISO 8601 "+ name().toLowerCase().replace('_', ' ') +": "+ value, 0);
    try {
      ZoneId zone = ZoneId.systemDefault();
      switch (this) {
        case YEAR:
          return toDate(LocalDate.of(Integer.parseInt(value), 1, 1).atStartOfDay(zone).toInstant());
        case CALENDAR_DATE:
        case WEEK_DATE:
          return toDate(LocalDate.from(this.formatter.parse(value)).atStartOfDay(zone).toInstant());
        case TIME:
          TemporalAccessor t = DateTimeFormatter.ISO_TIME.parse(value);
          LocalDateTime time = LocalTime.from(t).atDate(LocalDate.ofEpochDay(0));
          return toDate(t.isSupported(ChronoField.OFFSET_SECONDS) ? time.toInstant(ZoneOffset.from(t)) : time.atZone(zone).toInstant());
        default:
          TemporalAccessor dt = DateTimeFormatter.ISO_DATE_TIME.parse(value);
          LocalDateTime datetime = LocalDateTime.from(dt);
          return toDate(dt.isSupported(ChronoField.OFFSET_SECONDS) ? datetime.toInstant(ZoneOffset.from(dt)) : datetime.atZone(zone).toInstant());
      }
    } catch (DateTimeParseException ex) {
      throw new ParseException(ex.getMessage(), ex.getErrorIndex());
    } catch (RuntimeException ex) {
      throw new ParseException("Invalid ISO 8601 value: "+ value, 0);
    }
  }

  /**
   * @param time   The time in milliseconds since the epoch
   * @param format The format to use
   *
   * @return the time formatted in the specified format.
   */
  public static String format(long time, ISO8601 format) {
    return format.format(time);
  }

  /**
   * @return the current date and time as an ISO 8601 date time.
   */
  public static String now() {
    return DATETIME.format(System.currentTimeMillis());
  }

  /**
   * @return the current date as an ISO 8601 calendar date.
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

  /**
   * Detects the ISO 8601 format of the specified value.
   *
   * @param value The value
   *
   * @return the format or <code>null</code> if the value does not match any of the formats.
   */
  public static @Nullable ISO8601 detectFormat(String value) {
    for (ISO8601 format : values()) {
      if (format.pattern.matcher(value).matches()) return format;
    }
    return null;
  }

  /**
   * Parses the specified value using the format it is in.
   *
   * @param value The value to parse
   *
   * @return the corresponding date
   *
   * @throws ParseException If the value is not in any of the formats or invalid.
   */
  public static Date parseAuto(String value) throws ParseException {
    ISO8601 format = detectFormat(value);
    if (format == null) throw new ParseException("Unrecognised ISO 8601 format: "+ value, 0);
    return format.parse(value);
  }

  private static Date toDate(Instant instant) {
    return new Date(instant.toEpochMilli());
  }
}
