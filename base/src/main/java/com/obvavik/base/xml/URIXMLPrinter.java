package com.obvavik.base.xml;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes URIs as XML: <code>uri</code>, or <code>externaluri</code> with the properties of the URL
 * for a group.
 */
public final class URIXMLPrinter {

  private URIXMLPrinter() {
  }

  public static void toXML(URI uri, XMLWriter xml) {
    toXML(uri, xml, true);
  }

  /**
   * @param close whether to close the element (otherwise the caller adds to it and closes it)
   */
  public static void toXML(URI uri, XMLWriter xml, boolean close) {
    new UniversalPrinter(new XMLOutputPrinter(xml)).writeURI(uri, close);
  }

  public static void toXMLExternal(URI uri, @Nullable GroupForURI gfu, XMLWriter xml) {
    toXMLExternal(uri, gfu, xml, true);
  }

  /**
   * @param close whether to close the element (otherwise the caller adds to it and closes it)
   */
  public static void toXMLExternal(URI uri, @Nullable GroupForURI gfu, XMLWriter xml, boolean close) {
    new UniversalPrinter(new XMLOutputPrinter(xml)).writeExternalURI(uri, gfu, close);
  }

}
