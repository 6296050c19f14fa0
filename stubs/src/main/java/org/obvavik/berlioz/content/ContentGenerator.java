/*
 * Stand-in for the berlioz library (org.obvavik.berlioz), written from its callers in this project.
 */
package org.obvavik.berlioz.content;

import java.io.IOException;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes a part of the XML of a page; the services configuration names the generators each page runs.
 *
 * <p>Implementations need a public no-argument constructor; one instance serves all requests.
 */
public interface ContentGenerator {

  /**
   * @param req The request, with the parameters of the generator, the path variables and the HTTP parameters
   * @param xml Where to write the XML
   *
   * @throws IOException      If writing fails
   * @throws BerliozException If the content cannot be produced
   */
  void process(ContentRequest req, XMLWriter xml) throws IOException, BerliozException;

}
