package com.obvavik.base.serial;

/**
 * Prints objects made of fields, nested objects and collections so that the same calls produce
 * XML, JSON or CSV.
 *
 * <p>In XML, an object is an element, a field an attribute (unless a {@link FieldOption} says
 * otherwise) and a collection a wrapping element. In JSON, an object is an object, a field a
 * property and a collection an array.
 */
public interface OutputPrinter {

  /**
   * How a collection is printed.
   */
  enum CollectionOption {

    /** The collection is an array in JSON but has no wrapping element in XML. */
    JSON_ONLY

  }

  /**
   * How a field is printed in XML (in JSON a field is always a property).
   */
  enum FieldOption {

    /** The value is XML copied as is into the current element, the name is ignored. */
    XML_COPY,

    /** The value is the text of an element named after the field. */
    XML_ELEMENT,

    /** The value is the text of the current element, the name is ignored. */
    XML_TEXT

  }

  /**
   * How an object is printed.
   */
  enum ObjectOption {

    /** The XML element is written even when the object has no content. */
    XML_EMPTY,

    /** As any other object. */
    DEFAULT

  }

  void startObject(String name);

  void startObject(String name, ObjectOption option);

  void endObject();

  void startCollection(String name);

  void startCollection(String name, CollectionOption option);

  void endCollection();

  void field(String name, String value);

  void field(String name, String value, FieldOption option);

  void field(String name, Object value, FieldOption option);

  void field(String name, boolean value);

  void field(String name, int value);

  void field(String name, long value);

  void field(String name, String[] values);

}
