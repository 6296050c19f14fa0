/*
 * Runs a generator inside the UI framework. It loads the generator named by the generator-class
 * parameter, converts the content request through the BerliozAdaptor found by ServiceLoader, then
 * checks permission and the Requires annotation before processing. Each failing check writes an
 * error element, sets the content status and stops. After processing, a non-200 status is copied
 * to the content request, and any error ID held by a GeneratorResponseBase is written out.
 */
package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorFactory;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A content generator of the UI framework (Berlioz) running the generator named by its parameter
 * <code>generator-class</code>, through the {@link BerliozAdaptor} registered as a service
 * (<code>META-INF/services/com.obvavik.base.generator.spi.BerliozAdaptor</code>).
 *
 * <p>A missing generator, failed permission or requirement, or error status is written as an
 * <code>error</code> element and sets the status of the content.
 */
public final class GeneratorAdaptor implements ContentGenerator {

  /**
   * Caches generators by class name, so one generator instance serves every request this content
   * generator handles.
   */
  private final GeneratorFactory factory = new GeneratorFactory();

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws IOException, BerliozException {
    String className = req.getParameter("generator-class");
    Generator generator = this.factory.getInstance(className);
    if (generator == null) {
      // A missing parameter or an unloadable class makes getInstance return null. A missing
      // parameter, for example, produces the message "Unable to find generator null".
      error(req, xml, ContentStatus.NOT_IMPLEMENTED, FrameworkErrorID.GENERATOR_NOT_FOUND, "Unable to find generator " + className);
      return;
    }
    // The adaptor is looked up again on every call, and the first registered service is used.
    BerliozAdaptor adaptor = adaptor();
    GeneratorRequest r = adaptor.toRequest(req);
    // Permission is checked before requirements, so a forbidden caller gets 403 even when
    // parameters are missing.
    if (!adaptor.hasPermission(generator, r)) {
      error(req, xml, ContentStatus.FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
      return;
    }
    ErrorID missing = RequireErrorID.check(generator, r);
    if (missing != null) {
      // A missing URI gives URI_NOT_FOUND (0x000f) and a 404. A missing parameter gives
      // PARAMETER_MISSING (0x0101) and no database gives NO_DATABASE_CONNECTION, both answering
      // 400.
      ContentStatus status = RequireErrorID.isNotFoundError(missing.id()) ? ContentStatus.NOT_FOUND : ContentStatus.BAD_REQUEST;
      error(req, xml, status, missing, missing.message());
      return;
    }
    GeneratorResponse res = adaptor.toResponse(xml);
    try {
      generator.process(r, res);
    } catch (GeneratorException | DatabaseException ex) {
      // IOException propagates unchanged, while the other two failures are wrapped with the class
      // name and the cause's message.
      throw new BerliozException("Generator " + className + " failed: " + ex.getMessage(), ex);
    }
    int code = res.getStatus().toHttpCode();
    ContentStatus status = ContentStatus.forCode(code);
    // When forCode finds no matching status, the content status is left as it was.
    if (status != null && code != 200) req.setStatus(status);
    if (res instanceof GeneratorResponseBase && ((GeneratorResponseBase) res).getErrorID() != null) {
      GeneratorResponseBase base = (GeneratorResponseBase) res;
      // The error element follows whatever the generator already wrote to the same XML writer.
      error(req, xml, status, base.getErrorID(), base.getMessage());
    }
  }

  /**
   * @return the adaptor registered as a service
   *
   * @throws BerliozException If no adaptor is registered
   */
  private static BerliozAdaptor adaptor() throws BerliozException {
    Iterator<BerliozAdaptor> adaptors = ServiceLoader.load(BerliozAdaptor.class).iterator();
    if (!adaptors.hasNext()) throw new BerliozException("No " + BerliozAdaptor.class.getName() + " service registered");
    return adaptors.next();
  }

  private static void error(ContentRequest req, XMLWriter xml, ContentStatus status, ErrorID error, String message) throws IOException {
    xml.openElement("error");
    // Rendered as four hexadecimal digits, so 0x0101 becomes "0x0101".
    xml.attribute("id", GeneratorErrors.format(error.id()));
    // A null message falls back to the ID's default message.
    xml.element("message", message != null ? message : error.message());
    xml.closeElement();
    if (status != null) req.setStatus(status);
  }

}
