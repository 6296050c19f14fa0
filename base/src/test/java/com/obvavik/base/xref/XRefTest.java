package com.obvavik.base.xref;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cross-references are read from the xref, blockxref and image elements of a document.
 */
public final class XRefTest {

  private static final String PSML = "<document><section id=\"s\"><fragment id=\"f1\"><para>See "
      + "<xref uriid=\"12\" frag=\"a\" display=\"document\" type=\"see\" reverselink=\"false\" title=\"T\" urititle=\"Old\">T</xref>"
      + "</para><image src=\"pic.png\" uriid=\"13\"/></fragment>"
      + "<fragment id=\"f2\"><blockxref uriid=\"14\" labels=\"x,y\" id=\"99\"/></fragment></section></document>";

  @Test
  public void extractsXRefs() throws Exception {
    List<XRef> xrefs = new ArrayList<>();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(new InputSource(new StringReader(PSML)), new DefaultHandler() {
      private String fragment;
      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        if (localName.equals("fragment")) this.fragment = atts.getValue("id");
        if (localName.matches("xref|blockxref|image")) xrefs.add(new XRef(null, this.fragment, atts, localName, false, false));
      }
    });
    assertEquals(3, xrefs.size());
    XRef see = xrefs.get(0);
    assertEquals(Long.valueOf(12), see.getUriid());
    assertEquals("a", see.getTargetFragment());
    assertEquals("f1", see.getSourceFragment());
    assertEquals("document", see.getDisplay());
    assertEquals("see", see.getType());
    assertFalse(see.getReverseLink());
    assertFalse(see.isImage());
    see.setContent("T");
    XMLStringWriter comparison = new XMLStringWriter(XML.NamespaceAware.No);
    see.xRefToPSMLForComparison(comparison);
    assertFalse(comparison.toString().contains("urititle"), comparison.toString());
    assertTrue(comparison.toString().startsWith("<xref uriid=\"12\" frag=\"a\"") && comparison.toString().endsWith(">T</xref>"), comparison.toString());

    XRef image = xrefs.get(1);
    assertTrue(image.isImage());
    assertEquals("default", image.getTargetFragment());
    assertTrue(image.getReverseLink());

    XRef block = xrefs.get(2);
    assertEquals("f2", block.getSourceFragment());
    assertArrayEquals(new String[] {"x", "y"}, block.getLabels());
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    block.xRefToPSML(xml, null, null, true, true);
    assertFalse(xml.toString().contains("99"), xml.toString());

    XRef copy = new XRef(see);
    assertEquals(see, copy);
    copy.setAdd(!copy.getAdd());
    assertNotEquals(see, copy);
  }

}
