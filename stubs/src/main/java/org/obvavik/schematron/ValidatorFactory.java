// Stand-in for the outside library org.obvavik.schematron (class ValidatorFactory), written from its callers.
// The Schematron compiling is handed to SchXslt (name.dmaus.schxslt) run by Saxon-HE.
package org.obvavik.schematron;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XsltExecutable;

/**
 * Compiles Schematron schemas into validators: the schema is turned into an XSLT stylesheet reporting in SVRL by
 * the SchXslt stylesheets (query binding 'xslt' or none: the XSLT 1.0 steps; 'xslt2'/'xslt3': the XSLT 2.0 ones).
 */
public class ValidatorFactory {

  static final Processor PROCESSOR = new Processor(false);

  private static final String SCHEMATRON_NS = "http://purl.oclc.org/dsdl/schematron";

  private static List<XsltExecutable> xslt1Steps;

  private static List<XsltExecutable> xslt2Steps;

  public ValidatorFactory() {
  }

  /**
   * @param schema the Schematron schema
   * @throws SchematronException if the schema cannot be read or compiled
   */
  public Validator newValidator(StreamSource schema) throws SchematronException {
    try {
      XdmNode node = PROCESSOR.newDocumentBuilder().build(schema);
      XdmNode root = null;
      for (XdmNode child : node.children()) {
        if (child.getNodeKind() == XdmNodeKind.ELEMENT) root = child;
      }
      if (root == null || !new QName(SCHEMATRON_NS, "schema").equals(root.getNodeName())) {
        throw new SaxonApiException("Not an ISO Schematron schema");
      }
      String binding = root.getAttributeValue(new QName("queryBinding"));
      boolean xslt2 = binding != null && binding.toLowerCase().matches("xslt[23]");
      for (XsltExecutable step : steps(xslt2)) {
        XdmDestination out = new XdmDestination();
        step.load30().applyTemplates(node, out);
        node = out.getXdmNode();
      }
      return new Validator(PROCESSOR.newXsltCompiler().compile(node.asSource()));
    } catch (SaxonApiException | IOException ex) {
      throw new SchematronException("Unable to compile Schematron " + schema.getSystemId() + ": " + ex.getMessage(), ex);
    }
  }

  private static synchronized List<XsltExecutable> steps(boolean xslt2) throws SaxonApiException, IOException {
    if (xslt2) {
      if (xslt2Steps == null) xslt2Steps = compile("xslt/2.0/pipeline-for-svrl.xsl");
      return xslt2Steps;
    }
    if (xslt1Steps == null) xslt1Steps = compile("xslt/1.0/include.xsl", "xslt/1.0/expand.xsl", "xslt/1.0/compile-for-svrl.xsl");
    return xslt1Steps;
  }

  private static List<XsltExecutable> compile(String... paths) throws SaxonApiException, IOException {
    List<XsltExecutable> steps = new ArrayList<>();
    for (String path : paths) {
      URL url = ValidatorFactory.class.getClassLoader().getResource(path);
      if (url == null) throw new IOException("SchXslt stylesheet not found: " + path);
      try (InputStream in = url.openStream()) {
        steps.add(PROCESSOR.newXsltCompiler().compile(new StreamSource(in, url.toString())));
      }
    }
    return steps;
  }

}
