package com.obvavik.base.serial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds printed content so that it can be printed again later, in any output type.
 *
 * <p>Content is recorded with a {@link Builder} (an output printer) and replayed to another
 * printer with {@link #print(OutputPrinter)}.
 */
public final class UniversalHolder implements UniversallyPrintable, Serializable {

  private static final long serialVersionUID = 1L;

  /** A recorded call, serializable so that holders can be kept in caches stored on disk */
  private interface Call extends Consumer<OutputPrinter>, Serializable {
  }

  private final List<Call> calls;

  private UniversalHolder(List<Call> calls) {
    this.calls = calls;
  }

  /**
   * Prints the recorded content to the specified printer.
   */
  @Override
  public void print(OutputPrinter out) {
    for (Call call : this.calls) {
      call.accept(out);
    }
  }

  /**
   * Records the calls made to it as an output printer.
   */
  public static final class Builder implements OutputPrinter {

    private final List<Call> calls = new ArrayList<>();

    public Builder() {
    }

    /**
     * @return a holder with the content recorded so far
     */
    public UniversalHolder build() {
      return new UniversalHolder(Collections.unmodifiableList(new ArrayList<>(this.calls)));
    }

    @Override
    public void startObject(String name) {
      this.calls.add(out -> out.startObject(name));
    }

    @Override
    public void startObject(String name, ObjectOption option) {
      this.calls.add(out -> out.startObject(name, option));
    }

    @Override
    public void endObject() {
      this.calls.add(OutputPrinter::endObject);
    }

    @Override
    public void startCollection(String name) {
      this.calls.add(out -> out.startCollection(name));
    }

    @Override
    public void startCollection(String name, CollectionOption option) {
      this.calls.add(out -> out.startCollection(name, option));
    }

    @Override
    public void endCollection() {
      this.calls.add(OutputPrinter::endCollection);
    }

    @Override
    public void field(String name, String value) {
      this.calls.add(out -> out.field(name, value));
    }

    @Override
    public void field(String name, String value, FieldOption option) {
      this.calls.add(out -> out.field(name, value, option));
    }

    @Override
    public void field(String name, Object value, FieldOption option) {
      this.calls.add(out -> out.field(name, value, option));
    }

    @Override
    public void field(String name, boolean value) {
      this.calls.add(out -> out.field(name, value));
    }

    @Override
    public void field(String name, int value) {
      this.calls.add(out -> out.field(name, value));
    }

    @Override
    public void field(String name, long value) {
      this.calls.add(out -> out.field(name, value));
    }

    @Override
    public void field(String name, String[] values) {
      String[] copy = values != null ? values.clone() : null;
      this.calls.add(out -> out.field(name, copy));
    }
  }

}
