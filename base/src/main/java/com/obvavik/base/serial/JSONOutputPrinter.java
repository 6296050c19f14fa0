package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Prints objects as JSON: objects are objects (properties of the enclosing object, or items of the
 * enclosing array), fields are properties and collections are arrays.
 */
public final class JSONOutputPrinter implements OutputPrinter {

  private static final JsonFactory FACTORY = new JsonFactory();

  private final JsonGenerator json;

  private final Writer writer;

  /**
   * @param writer The writer to print the JSON to
   */
  public JSONOutputPrinter(Writer writer) {
    this.writer = writer;
    try {
      this.json = FACTORY.createGenerator(writer);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Prints to a string returned by {@link #toString()}.
   */
  public JSONOutputPrinter() {
    this(new StringWriter());
  }

  @Override
  public void startObject(String name) {
    run(() -> {
      if (inObject()) this.json.writeObjectFieldStart(name);
      else this.json.writeStartObject();
    });
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    startObject(name);
  }

  @Override
  public void endObject() {
    run(() -> {
      this.json.writeEndObject();
      if (this.json.getOutputContext().inRoot()) this.json.flush();
    });
  }

  @Override
  public void startCollection(String name) {
    run(() -> {
      if (inObject()) this.json.writeArrayFieldStart(name);
      else this.json.writeStartArray();
    });
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    startCollection(name);
  }

  @Override
  public void endCollection() {
    run(() -> {
      this.json.writeEndArray();
      if (this.json.getOutputContext().inRoot()) this.json.flush();
    });
  }

  @Override
  public void field(String name, String value) {
    if (value == null) return;
    run(() -> {
      if (inObject()) this.json.writeFieldName(name);
      this.json.writeString(value);
    });
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    field(name, value);
  }

  /**
   * Numbers and booleans are printed as such, other values as strings.
   */
  @Override
  public void field(String name, Object value, FieldOption option) {
    if (value instanceof Boolean) field(name, ((Boolean) value).booleanValue());
    else if (value instanceof Integer || value instanceof Long) field(name, ((Number) value).longValue());
    else if (value != null) field(name, value.toString());
  }

  @Override
  public void field(String name, boolean value) {
    run(() -> {
      if (inObject()) this.json.writeFieldName(name);
      this.json.writeBoolean(value);
    });
  }

  @Override
  public void field(String name, int value) {
    field(name, (long) value);
  }

  @Override
  public void field(String name, long value) {
    run(() -> {
      if (inObject()) this.json.writeFieldName(name);
      this.json.writeNumber(value);
    });
  }

  /**
   * The values are printed as an array of strings.
   */
  @Override
  public void field(String name, String[] values) {
    if (values == null) return;
    run(() -> {
      if (inObject()) this.json.writeFieldName(name);
      this.json.writeStartArray();
      for (String v : values) this.json.writeString(v);
      this.json.writeEndArray();
    });
  }

  /**
   * Flushes the JSON to the underlying writer.
   */
  public void flush() {
    run(() -> this.json.flush());
  }

  /**
   * @return the JSON printed so far
   */
  @Override
  public String toString() {
    flush();
    return this.writer.toString();
  }

  private boolean inObject() {
    return this.json.getOutputContext().inObject();
  }

  /**
   * A JSON generator call.
   */
  private interface JSONCall {
    void run() throws IOException;
  }

  private static void run(JSONCall call) {
    try {
      call.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
