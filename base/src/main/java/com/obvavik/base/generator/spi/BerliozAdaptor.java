package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;

import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Adapts generators so that they can run inside the UI framework (Berlioz): converts its content
 * requests and XML output to generator requests and responses and checks permissions.
 */
public interface BerliozAdaptor {

  /**
   * @param req The content request of the UI framework
   *
   * @return the corresponding generator request
   */
  GeneratorRequest toRequest(ContentRequest req);

  /**
   * @param generator The generator
   * @param req       The request
   *
   * @return <code>true</code> if the generator's permission checks pass for the request
   */
  boolean hasPermission(Generator generator, GeneratorRequest req);

  /**
   * @param xml The XML writer of the UI framework
   *
   * @return a generator response writing to it
   */
  GeneratorResponse toResponse(XMLWriter xml);

}
