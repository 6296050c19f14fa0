// Test of the stand-in for the outside library org.obvavik.psml.
package org.obvavik.psml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obvavik.psml.md.BlockParser;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.template.DocumentTemplate;
import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.obvavik.psml.template.TemplateFactory;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.FragmentNumbering;
import org.obvavik.psml.toc.PublicationTree;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.xml.sax.InputSource;

public class PSMLTest {

  @Test
  public void markdownToPSMLAndHTML() throws Exception {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    for (PSMLElement block : new BlockParser().parse(List.of("# Title", "", "Some *new* `code` [here](/x)", "", "1. one", "2. two"))) {
      block.toXML(xml);
    }
    assertEquals("<heading level=\"1\">Title</heading><para>Some <italic>new</italic> <monospace>code</monospace> "
        + "<link href=\"/x\">here</link></para><nlist><item>one</item><item>two</item></nlist>", xml.toString());
    assertEquals("<div><p>a &lt;b&gt; <strong>c</strong></p>\n</div>",
        new MarkdownParser().parseToHTML(new StringReader("a <b> **c**")).toString());
  }

  @Test
  public void templateProcessed() throws Exception {
    String template = "<document xmlns:t='http://www.obvavik.org/psml/template' title='{$ps.title}'>"
        + "<t:param name='who' default='nobody'/><t:fragment type='note'><fragment id='{$psparam.fragmentid}'>"
        + "<para>By <t:value name='who'/></para></fragment></t:fragment><para>{$ps.title} &amp; more</para></document>";
    TemplateFactory factory = new TemplateFactory(StandardCharsets.UTF_8);
    DocumentTemplate document = (DocumentTemplate) factory.parse(new InputSource(new StringReader(template)));
    StringWriter out = new StringWriter();
    document.process(new PrintWriter(out), Map.of("ps.title", "A<B"));
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document title=\"A&lt;B\"><para>A&lt;B &amp; more</para></document>", out.toString());
    assertEquals(List.of("note"), List.copyOf(document.getFragments()));
    out = new StringWriter();
    document.getFragmentTemplate("note").process(new PrintWriter(out), Map.of("psparam.fragmentid", "7"));
    assertEquals("<fragment id=\"7\"><para>By nobody</para></fragment>", out.toString());

    Processor processor = new Processor(StandardCharsets.UTF_8);
    processor.setFailOnError(true);
    assertThrows(TemplateException.class, () -> processor.process(new InputSource(new StringReader(template)),
        new PrintWriter(new StringWriter()), Map.of()));
  }

  @Test
  public void publicationNumbered() throws Exception {
    DocumentTree root = tree(1L, "<document><section><fragment id='1'><heading level='1' numbered='true'>Intro</heading>"
        + "<xref type='embed' uriid='2'/><xref type='embed' uriid='2'/></fragment></section></document>");
    PublicationTree publication = new PublicationTree(root);
    publication.add(tree(2L, "<document><fragment id='a'><heading level='1' numbered='true'>Part</heading></fragment></document>"));
    FragmentNumbering numbering = new FragmentNumbering(publication);
    assertEquals("1.", numbering.getPrefix(1L, 1));
    assertEquals("1.2.", numbering.getPrefix(2L, 2));
    assertNull(numbering.getPrefix(2L, 3));
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    publication.toXML(xml, 2L, 2, numbering, true);
    assertEquals("<toc-element level=\"2\" title=\"Part\" uriid=\"2\" position=\"2\" fragment=\"a\" prefix=\"1.2.\"/>", xml.toString());
  }

  private static DocumentTree tree(Long id, String psml) throws Exception {
    return DocumentTree.parse(id, new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)));
  }
}
