// Test of the stand-in for the outside library org.obvavik.schematron.
package org.obvavik.schematron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

public class ValidatorTest {

  private static String schema(String binding) {
    return "<schema xmlns='http://purl.oclc.org/dsdl/schematron'" + binding + "><pattern><rule context='section'>"
        + "<assert test='@id'>A section needs an id</assert>"
        + "<report test='count(para) &gt; 1'>Too many paras</report></rule></pattern></schema>";
  }

  @Test
  public void failuresReported() throws SchematronException {
    for (String binding : new String[] {"", " queryBinding='xslt2'"}) {
      Validator validator = new ValidatorFactory().newValidator(new StreamSource(new StringReader(schema(binding))));
      SchematronResult bad = validator.validate(new StreamSource(new StringReader(
          "<document><section id='a'/><section><para/><para/></section></document>")));
      assertFalse(bad.isValid());
      assertEquals(2, bad.getFailedAssertions().size(), bad.getFailedAssertions().toString());
      assertTrue(bad.getFailedAssertions().get(0).startsWith("A section needs an id"));
      assertTrue(bad.getSVRLAsString().contains("failed-assert"));
      assertTrue(validator.validate(new StreamSource(new StringReader("<document><section id='b'/></document>"))).isValid());
    }
  }
}
