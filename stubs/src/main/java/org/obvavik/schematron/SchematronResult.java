// Stand-in for the outside library org.obvavik.schematron (class SchematronResult), written from its callers.
package org.obvavik.schematron;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

/**
 * The result of a Schematron validation: the SVRL report and the messages of the failed asserts and the
 * successful reports in it.
 */
public class SchematronResult {

  private final String svrl;

  private final List<String> failed = new ArrayList<>();

  SchematronResult(XdmNode svrl) throws SaxonApiException {
    this.svrl = svrl.toString();
    XPathCompiler xpath = ValidatorFactory.PROCESSOR.newXPathCompiler();
    xpath.declareNamespace("svrl", "http://purl.oclc.org/dsdl/svrl");
    for (XdmItem item : xpath.evaluate("//(svrl:failed-assert | svrl:successful-report)", svrl)) {
      XdmNode node = (XdmNode) item;
      String text = xpath.evaluateSingle("normalize-space(svrl:text)", node).getStringValue();
      String location = xpath.evaluateSingle("string(@location)", node).getStringValue();
      this.failed.add(location.isEmpty() ? text : text + " (" + location + ")");
    }
  }

  /**
   * @return whether no assert failed and no report was made.
   */
  public boolean isValid() {
    return this.failed.isEmpty();
  }

  /**
   * @return the message of each failed assert and successful report, with its location.
   */
  public List<String> getFailedAssertions() {
    return this.failed;
  }

  /**
   * @return the SVRL report.
   */
  public String getSVRLAsString() {
    return this.svrl;
  }

}
