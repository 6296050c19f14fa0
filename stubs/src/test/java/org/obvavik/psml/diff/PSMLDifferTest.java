// Test of the stand-in for the outside library org.obvavik.psml.
package org.obvavik.psml.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.obvavik.diffx.DiffException;

public class PSMLDifferTest {

  private static String diff(String first, String second, int max) throws Exception {
    StringWriter out = new StringWriter();
    new PSMLDiffer(max).diff(new StringReader(first), new StringReader(second), out);
    return out.toString();
  }

  @Test
  public void differencesFound() throws Exception {
    String ns = " xmlns:dfx=\"http://www.topologi.com/2005/Diff-X\" xmlns:ins=\"http://www.topologi.com/2005/Diff-X/Insert\""
        + " xmlns:del=\"http://www.topologi.com/2005/Diff-X/Delete\"";
    assertEquals("<fragment" + ns + " id=\"2\"><para>a <del>red</del><ins>blue</ins> car</para>"
        + "<list ins:role=\"new\" del:role=\"old\"/><block dfx:delete=\"true\"><para>gone</para></block>"
        + "<para dfx:insert=\"true\">added</para></fragment>",
        diff("<fragment id='2'><para>a blue car</para><list role='new'/><para>added</para></fragment>",
            "<fragment id='2'><para>a red car</para><list role='old'/><block><para>gone</para></block></fragment>", 1000));
    assertEquals("<p" + ns + ">same</p>", diff("<p>same</p>", "<p>same</p>", 1000));
    assertThrows(DiffException.class, () -> diff("<p>a b c</p>", "<p>a b c</p>", 5));
  }
}
