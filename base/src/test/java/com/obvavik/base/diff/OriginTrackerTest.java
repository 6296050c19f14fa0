package com.obvavik.base.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.obvavik.diffx.DiffException;

/**
 * Each part of the last version of a fragment is attributed to the edit that brought it.
 */
public final class OriginTrackerTest {

  @Test
  public void tracksWhichEditBroughtEachWord() throws DiffException {
    TrackedContent<String> original = new TrackedContent<>("<fragment id=\"1\"><para>Hello world</para></fragment>", "e1");
    TrackedContent<String> edit = new TrackedContent<>("<fragment id=\"1\"><para>Hello big world</para><para>Bye</para></fragment>", "e2");
    TrackedContent<String> last = new TrackedContent<>("<fragment id=\"1\"><para>Hello big world</para><para>Bye now</para></fragment>", "e3");
    StringWriter out = new StringWriter();
    TrackerXMLOutput<String> output = new TrackerXMLOutput<>(out);
    output.setReference(e -> "edit-" + e);
    output.setTextFormat(e -> "by=\"" + e + "\"");
    output.write(new OriginTracker<String>().track(Arrays.asList(original, edit, last), false));
    assertEquals("<fragment id=\"1\"><para>Hello <origin ref=\"edit-e2\" by=\"e2\">big </origin>world</para>"
        + "<para><origin ref=\"edit-e2\" by=\"e2\">Bye</origin><origin ref=\"edit-e3\" by=\"e3\"> now</origin></para></fragment>", out.toString());
    StringWriter all = new StringWriter();
    new TrackerXMLOutput<String>(all).write(new OriginTracker<String>().track(Arrays.asList(original), true));
    assertEquals("<fragment id=\"1\"><para><origin ref=\"e1\">Hello world</origin></para></fragment>", all.toString());
  }

}
