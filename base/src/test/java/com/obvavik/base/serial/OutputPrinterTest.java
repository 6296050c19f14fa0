package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The same object printed as XML, JSON and CSV.
 */
public final class OutputPrinterTest {

  /** An object with fields, a text element, a list and objects in a collection */
  private static final UniversallyPrintable GROUP = out -> {
    out.startObject("group");
    out.field("id", 12L);
    out.field("name", "acme-team");
    out.field("listed", true);
    out.field("labels", new String[] {"a", "b"});
    out.field("description", "R&D <team>", OutputPrinter.FieldOption.XML_ELEMENT);
    out.startCollection("members", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String name : Arrays.asList("jo", "al")) {
      out.startObject("member");
      out.field("username", name);
      out.startObject("details");
      out.field("email", name + "@example.org");
      out.endObject();
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  };

  @Test
  public void sameObjectAsXMLAndJSON() {
    XMLOutputPrinter xml = new XMLOutputPrinter();
    GROUP.print(xml);
    String x = xml.toString().replaceAll(">\\s+<", "><").replaceAll("^<\\?xml[^>]*>", "").trim();
    assertEquals("<group id=\"12\" name=\"acme-team\" listed=\"true\" labels=\"a,b\"><description>R&amp;D &lt;team&gt;</description>"
        + "<member username=\"jo\"><details email=\"jo@example.org\"/></member>"
        + "<member username=\"al\"><details email=\"al@example.org\"/></member></group>", x);

    JSONOutputPrinter json = new JSONOutputPrinter();
    GROUP.print(json);
    assertEquals("{\"id\":12,\"name\":\"acme-team\",\"listed\":true,\"labels\":[\"a\",\"b\"],\"description\":\"R&D <team>\","
        + "\"members\":[{\"username\":\"jo\",\"details\":{\"email\":\"jo@example.org\"}},"
        + "{\"username\":\"al\",\"details\":{\"email\":\"al@example.org\"}}]}", json.toString());

    // Recorded then replayed gives the same output
    UniversalHolder.Builder builder = new UniversalHolder.Builder();
    GROUP.print(builder);
    JSONOutputPrinter replay = new JSONOutputPrinter();
    builder.build().print(replay);
    assertEquals(json.toString(), replay.toString());
  }

  @Test
  public void csvRows() {
    StringWriter sw = new StringWriter();
    CSVOutputPrinter csv = new CSVOutputPrinter(sw);
    Map<String, String> columns = new LinkedHashMap<>();
    columns.put("username", "Username");
    columns.put("details.email", "Email");
    csv.setOutput("member", columns);
    GROUP.print(csv);
    csv.flush();
    assertEquals("Username,Email\r\njo,jo@example.org\r\nal,al@example.org\r\n", sw.toString());
  }

}
