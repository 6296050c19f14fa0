package com.obvavik.base.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The content of a document: its PSML with the structure and the last edit of each fragment applied.
 */
public final class PSMLContentResolverTest {

  private static final String PSML = "<document level=\"portable\"><documentinfo><uri title=\"Doc\"/></documentinfo>"
      + "<section id=\"main\"><title>Main</title>"
      + "<fragment id=\"1\"><para>One</para></fragment>"
      + "<fragment id=\"2\"><para>Two</para></fragment>"
      + "<fragment id=\"3\"><para>Three</para></fragment></section></document>";

  @Test
  public void loadsFragmentById() throws URIException {
    Document doc = PSMLContentResolver.assemble(PSML, null, id -> null);
    String fragment = PSMLContentResolver.output(doc, "2", null, 7L);
    assertTrue(fragment.startsWith("<document-fragment id=\"2\" uriid=\"7\">"), fragment);
    assertTrue(fragment.contains("<para>Two</para>"), fragment);
    assertFalse(fragment.contains("One"), fragment);
    assertEquals("", PSMLContentResolver.output(doc, "9", null, 7L));
  }

  @Test
  public void appliesEditsAndStructure() throws URIException {
    Map<String, PSMLContentResolver.FragmentEdit> edits = new HashMap<>();
    edits.put("2", new PSMLContentResolver.FragmentEdit(11L, false, null, "<fragment id=\"2\"><para>Two, edited</para></fragment>", new String[] {"checked"}));
    edits.put("3", new PSMLContentResolver.FragmentEdit(12L, true, "text/plain", "Content Deleted", new String[0]));
    edits.put("4", new PSMLContentResolver.FragmentEdit(13L, false, "text/plain", "a < b", new String[0]));
    String structure = "<document><section id=\"main\"><fragment-ref id=\"2\"/><fragment-ref id=\"1\"/>"
        + "<fragment-ref id=\"3\"/><fragment-ref id=\"4\"/></section></document>";
    Map<String, PSMLContentResolver.FragmentEdit> found = new HashMap<>();
    Document doc = PSMLContentResolver.assemble(PSML, structure, id -> {
      if (edits.containsKey(id)) found.put(id, edits.get(id));
      return edits.get(id);
    });
    String psml = PSMLContentResolver.output(doc, null, found, 7L);
    assertTrue(psml.contains("<title>Main</title><fragment id=\"2\"><para>Two, edited</para></fragment><fragment id=\"1\">"), psml);
    assertFalse(psml.contains("Three"), psml);
    assertTrue(psml.contains("<media-fragment id=\"4\" mediatype=\"text/plain\">a &lt; b</media-fragment>"), psml);
    assertTrue(psml.contains("<fragmentinfo><locator editid=\"11\" fragment=\"2\"><labels>checked</labels></locator>"), psml);
  }

  @Test
  public void comparesVersions() throws URIException {
    String before = "<document><section id=\"s\"><fragment id=\"1\"><para>Old text</para></fragment>"
        + "<fragment id=\"2\"><para>Same</para></fragment></section></document>";
    String after = before.replace("Old text", "New text");
    String diff = DocumentContentResolver.diff(after, before);
    assertTrue(diff.contains("<ins>New</ins>") && diff.contains("<del>Old</del>"), diff);
    String compared = DocumentContentResolver.addCompare(after, before);
    assertTrue(compared.contains("<para>New text</para><compare><compareto><fragment id=\"1\"><para>Old text</para>"), compared);
    assertTrue(compared.contains("<para>Same</para></fragment>"), compared);
  }

}
