package com.obvavik.base.publication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The table of contents of a publication is built from its root and the documents it embeds, and
 * numbered.
 */
public final class PublicationManagerTest {

  private static String doc(String title, String body) {
    return "<document><section id=\"s\"><fragment id=\"1\"><heading level=\"1\" numbered=\"true\">" + title
        + "</heading>" + body + "</fragment></section></document>";
  }

  @Test
  public void numbersTableOfContents() throws IOException {
    Map<Long, String> docs = new HashMap<>();
    docs.put(1L, doc("Manual", "<xref type=\"embed\" uriid=\"2\"/><xref type=\"embed\" uriid=\"3\"/><xref type=\"embed\" uriid=\"9\"/>"));
    docs.put(2L, doc("Install", "<heading level=\"2\" numbered=\"true\">Linux</heading>"));
    docs.put(3L, doc("Use", "<xref type=\"embed\" uriid=\"1\"/>"));
    NumberedTOC toc = PublicationManager.build(1L, id -> {
      try {
        return docs.containsKey(id) ? DocumentTree.parse(id, new ByteArrayInputStream(docs.get(id).getBytes(StandardCharsets.UTF_8))) : null;
      } catch (ProcessException ex) {
        throw new IllegalStateException(ex);
      }
    });
    assertEquals(Set.of(1L, 2L, 3L), toc.documents);
    assertEquals("1.", toc.getFragmentNumbering().getPrefix(1L, 1));
    assertEquals("1.1.", toc.getFragmentNumbering().getPrefix(2L, 1));
    assertEquals("1.2.", toc.getFragmentNumbering().getPrefix(3L, 1));
    assertNull(toc.getFragmentNumbering().getPrefix(3L, 2));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toc.getPublicationTree().toXML(xml, 2L, 1, toc.getFragmentNumbering(), true);
    assertTrue(xml.toString().contains("title=\"Linux\"") && xml.toString().contains("prefix=\"1.1.1.\""), xml.toString());
  }

}
