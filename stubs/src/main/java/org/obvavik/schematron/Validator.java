// Stand-in for the outside library org.obvavik.schematron (class Validator), written from its callers.
package org.obvavik.schematron;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.s9api.XsltExecutable;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Validates documents with a compiled Schematron schema (see {@link ValidatorFactory}).
 */
public class Validator {

  private final XsltExecutable stylesheet;

  private @Nullable URIResolver resolver;

  Validator(XsltExecutable stylesheet) {
    this.stylesheet = stylesheet;
  }

  /**
   * Sets the resolver for the documents the schema loads while validating (<code>null</code> for none).
   */
  public void setResolver(@Nullable URIResolver resolver) throws SchematronException {
    this.resolver = resolver;
  }

  /**
   * @param source the document to validate
   * @return the result, in SVRL
   * @throws SchematronException if the document cannot be read or the schema fails on it
   */
  public SchematronResult validate(Source source) throws SchematronException {
    try {
      Xslt30Transformer transformer = this.stylesheet.load30();
      if (this.resolver != null) transformer.setURIResolver(this.resolver);
      XdmDestination svrl = new XdmDestination();
      transformer.transform(source, svrl);
      return new SchematronResult(svrl.getXdmNode());
    } catch (SaxonApiException ex) {
      throw new SchematronException("Unable to validate " + source.getSystemId() + ": " + ex.getMessage(), ex);
    }
  }

}
