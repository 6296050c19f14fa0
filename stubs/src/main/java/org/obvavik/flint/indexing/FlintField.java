// Stand-in for the outside library org.obvavik.flint (class FlintField), written from its callers.
package org.obvavik.flint.indexing;

/**
 * The definition and value of a field to index; its definition is recorded in the named catalog.
 */
public final class FlintField {

  public enum NumericType { INT, LONG, FLOAT, DOUBLE }

  public enum Resolution { MILLISECOND, SECOND, MINUTE, HOUR, DAY, MONTH, YEAR }

  public enum DocValuesType { NONE, NUMERIC, BINARY, SORTED, SORTED_NUMERIC, SORTED_SET }

  private final String catalog;
  private String name;
  private String value;
  private boolean tokenize = true;
  private boolean store = true;
  private NumericType numeric = null;
  private Resolution resolution = null;
  private String dateFormat = null;
  private DocValuesType docValues = DocValuesType.NONE;

  /**
   * @param catalog the name of the catalog the field belongs to
   */
  public FlintField(String catalog) {
    this.catalog = catalog;
  }

  public String catalog() {
    return this.catalog;
  }

  public String name() {
    return this.name;
  }

  public FlintField name(String name) {
    this.name = name;
    return this;
  }

  public String value() {
    return this.value;
  }

  public FlintField value(String value) {
    this.value = value;
    return this;
  }

  public boolean tokenize() {
    return this.tokenize;
  }

  public FlintField tokenize(boolean tokenize) {
    this.tokenize = tokenize;
    return this;
  }

  public boolean store() {
    return this.store;
  }

  public FlintField store(boolean store) {
    this.store = store;
    return this;
  }

  public NumericType numeric() {
    return this.numeric;
  }

  public FlintField numeric(NumericType numeric) {
    this.numeric = numeric;
    return this;
  }

  public Resolution resolution() {
    return this.resolution;
  }

  public FlintField resolution(Resolution resolution) {
    this.resolution = resolution;
    return this;
  }

  public String dateFormat() {
    return this.dateFormat;
  }

  /**
   * @param format the {@link java.text.SimpleDateFormat} pattern the value is written in
   */
  public FlintField dateFormat(String format) {
    this.dateFormat = format;
    return this;
  }

  public DocValuesType docValues() {
    return this.docValues;
  }

  public FlintField docValues(DocValuesType docValues) {
    this.docValues = docValues == null ? DocValuesType.NONE : docValues;
    return this;
  }

  /**
   * @return a copy of this field without doc values
   */
  public FlintField cloneNoDocValues() {
    return new FlintField(this.catalog).name(this.name).value(this.value).tokenize(this.tokenize).store(this.store)
        .numeric(this.numeric).resolution(this.resolution).dateFormat(this.dateFormat);
  }

  /**
   * @return whether the field holds a date
   */
  public boolean isDate() {
    return this.resolution != null || this.dateFormat != null;
  }

  @Override
  public String toString() {
    return this.name + "=" + this.value;
  }

}
