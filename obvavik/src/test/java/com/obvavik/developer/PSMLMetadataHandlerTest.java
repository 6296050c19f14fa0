package com.obvavik.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PSMLMetadataHandlerTest {

  @Test
  void existingPropertiesArePatchedIntoTheMetadataFragment() throws Exception {
    String psml = "<document><section id=\"s\"><properties-fragment id=\"2\">"
        + "<property name=\"a\" value=\"new\"/><property name=\"b\" value=\"x\"/>"
        + "</properties-fragment></section></document>";
    PSMLMetadataHandler handler = new PSMLMetadataHandler();
    handler.setExistingProperties(Map.of("a", "old", "c", "kept"));
    handler.parse(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)));

    assertEquals(Map.of("a", "old", "b", "x", "c", "kept"), handler.getProperties());
    String content = handler.getFragment().getContents().toString();
    assertTrue(content.startsWith("<properties-fragment id=\"2\">"), content);
    assertTrue(content.contains("name=\"a\" value=\"old\"") && content.contains("name=\"c\" value=\"kept\""), content);
    assertEquals("2", handler.getFragment().getFragment());
  }

  @Test
  void existingValueIsWrittenToAPropertyWithoutValue() throws Exception {
    String psml = "<document><section id=\"s\"><properties-fragment id=\"2\">"
        + "<property name=\"a\" title=\"A\"/></properties-fragment></section></document>";
    PSMLMetadataHandler handler = new PSMLMetadataHandler();
    handler.setExistingProperties(Map.of("a", "old"));
    handler.parse(new ByteArrayInputStream(psml.getBytes(StandardCharsets.UTF_8)));

    String content = handler.getFragment().getContents().toString();
    assertTrue(content.contains("name=\"a\" title=\"A\" value=\"old\""), content);
  }

}
