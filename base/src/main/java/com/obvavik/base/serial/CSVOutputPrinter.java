package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prints objects as CSV: each object with the configured name is a row, and the columns are the
 * configured field paths inside it (e.g. "member.email" for the field "email" of its "member"
 * object). Nothing outside these objects is printed.
 */
final class CSVOutputPrinter implements OutputPrinter {

  private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final Writer writer;

  /** The name of the objects printed as rows */
  private String rowName = null;

  /** Column keys and their header */
  private Map<String, String> columns = Collections.emptyMap();

  private List<String> dateTimeFields = Collections.emptyList();

  private boolean headerPrinted = false;

  /** Path of object names inside the current row, null when outside a row */
  private List<String> path = null;

  /** Objects opened inside the current row (to know when the row ends) */
  private int depth = 0;

  private final Map<String, String> row = new HashMap<>();

  CSVOutputPrinter(Writer writer) {
    this.writer = writer;
  }

  void setOutput(String rowName, Map<String, String> columns) {
    this.rowName = rowName;
    this.columns = new LinkedHashMap<>(columns);
  }

  void setDateTimeFields(List<String> fields) {
    this.dateTimeFields = new ArrayList<>(fields);
  }

  @Override
  public void startObject(String name) {
    if (this.path == null) {
      if (name.equals(this.rowName)) {
        this.path = new ArrayList<>();
        this.depth = 0;
        this.row.clear();
      }
    } else {
      this.path.add(name);
      this.depth++;
    }
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    startObject(name);
  }

  @Override
  public void endObject() {
    if (this.path == null) return;
    if (this.depth == 0) {
      printRow();
      this.path = null;
    } else {
      this.path.remove(this.path.size() - 1);
      this.depth--;
    }
  }

  @Override
  public void startCollection(String name) {
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
  }

  @Override
  public void endCollection() {
  }

  /**
   * Repeated fields (for example in a collection) are joined with commas.
   */
  @Override
  public void field(String name, String value) {
    if (this.path == null || value == null) return;
    String key = this.path.isEmpty() ? name : String.join(".", this.path) + "." + name;
    this.row.merge(key, value, (a, b) -> a + "," + b);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    field(name, value);
  }

  @Override
  public void field(String name, Object value, FieldOption option) {
    if (value != null) field(name, value.toString());
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, int value) {
    field(name, Integer.toString(value));
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  @Override
  public void field(String name, String[] values) {
    if (values != null) field(name, String.join(",", values));
  }

  /**
   * Prints the header if no row was printed, and flushes the writer.
   */
  void flush() {
    printHeader();
    try {
      this.writer.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void printHeader() {
    if (this.headerPrinted || this.columns.isEmpty()) return;
    this.headerPrinted = true;
    printRecord(new ArrayList<>(this.columns.values()));
  }

  private void printRow() {
    printHeader();
    List<String> values = new ArrayList<>(this.columns.size());
    for (String key : this.columns.keySet()) {
      String value = this.row.getOrDefault(key, "");
      if (this.dateTimeFields.contains(key)) value = toDateTime(value);
      values.add(value);
    }
    printRecord(values);
  }

  private void printRecord(List<String> values) {
    StringBuilder line = new StringBuilder();
    for (String value : values) {
      if (line.length() > 0) line.append(',');
      if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
        line.append('"').append(value.replace("\"", "\"\"")).append('"');
      } else {
        line.append(value);
      }
    }
    line.append("\r\n");
    try {
      this.writer.write(line.toString());
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Formats an ISO 8601 date time as "yyyy-MM-dd HH:mm:ss" for spreadsheets; other values are kept.
   */
  private static String toDateTime(String value) {
    try {
      return OffsetDateTime.parse(value).format(DATETIME);
    } catch (DateTimeParseException ex) {
      return value;
    }
  }

}
