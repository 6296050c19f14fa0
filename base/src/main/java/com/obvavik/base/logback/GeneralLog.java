/*
 * Parses the plain-text general log into entries for a single day. A line matching ENTRY starts a
 * new entry; any other line continues the message of the entry before it, such as the lines of a
 * stack trace. An entry stamped with another day is dropped together with its continuation lines.
 * Entries from the dated file come before those from the current file.
 */
package com.obvavik.base.logback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Reads the general log written by the logback configuration (<code>logback-obvavik.xml</code>):
 * <code>general/general.log</code> for the current day and <code>general/general-yyyy-MM-dd.log</code>
 * for the days before; an entry starts with "yyyy-MM-ddTHH:mm:ss.SSS LEVEL [thread] logger - ".
 */
final class GeneralLog {

  /**
   * Groups: 1 the timestamp, 2 the level, after one or more spaces, 3 the thread inside brackets,
   * possibly empty, 4 the logger name, 5 the rest of the line as the message.
   */
  private static final Pattern ENTRY = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}) +(\\w+) +\\[([^\\]]*)\\] (\\S+) - (.*)$");

  static final class Entry {
    final LocalDateTime datetime;
    final String level;
    final String thread;
    final String logger;
    /**
     * A builder, because continuation lines are appended after construction.
     */
    final StringBuilder message;

    Entry(Matcher m) {
      this.datetime = LocalDateTime.parse(m.group(1), XLoggerAdaptor.DATETIME);
      this.level = m.group(2);
      this.thread = m.group(3);
      this.logger = m.group(4);
      this.message = new StringBuilder(m.group(5));
    }

    void toXML(XMLWriter xml) throws IOException {
      xml.openElement("entry", false);
      xml.attribute("datetime", XLoggerAdaptor.DATETIME.format(this.datetime));
      xml.attribute("level", this.level);
      xml.attribute("thread", this.thread);
      xml.attribute("logger", this.logger);
      // The message is written as text, including the newlines that join its lines.
      xml.writeText(this.message.toString());
      xml.closeElement();
    }
  }

  private GeneralLog() {
  }

  /**
   * @return the entries of the day, oldest first
   */
  static List<Entry> read(LocalDate day) throws IOException {
    File dir = new File(XLogConfigurator.getLogsDirectory(), "general");
    List<Entry> entries = new ArrayList<>();
    read(new File(dir, "general-" + day + ".log"), day, entries);
    read(new File(dir, "general.log"), day, entries);
    return entries;
  }

  private static void read(File file, LocalDate day, List<Entry> entries) throws IOException {
    // A missing file adds nothing; a day can have a dated file, a current file, both or neither.
    if (!file.exists()) return;
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      String line;
      Entry current = null;
      while ((line = reader.readLine()) != null) {
        Matcher m = ENTRY.matcher(line);
        if (m.matches()) {
          Entry entry = new Entry(m);
          // An entry from another day sets current to null, so the lines that follow it are
          // skipped too.
          current = entry.datetime.toLocalDate().equals(day) ? entry : null;
          if (current != null) entries.add(current);
        } else if (current != null) {
          // Each continuation line is joined with a newline.
          current.message.append('\n').append(line);
        }
      }
    }
  }

}
