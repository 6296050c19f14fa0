// Stand-in for the outside library org.obvavik.psml (class Processor), written from its callers.
package org.obvavik.psml.template;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Parses and processes a document template in one step (see {@link Template}).
 */
public class Processor {

  private final Charset charset;

  private boolean failOnError = false;

  public Processor(Charset charset) {
    this.charset = charset;
  }

  /**
   * @param fail whether a parameter without a value or default is an error (otherwise it is left empty)
   */
  public void setFailOnError(boolean fail) {
    this.failOnError = fail;
  }

  public void process(InputSource template, PrintWriter out, Map<String, String> parameters) throws TemplateException, IOException {
    Template parsed = new TemplateFactory(this.charset).parse(template);
    parsed.write(out, parameters, this.failOnError);
  }

}
