package com.obvavik.load.generators;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.utils.MemberTempFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A generator that returns the resources that have been created by an upload.
 */
@Requires(group=true, member=true)
public final class GetCreatedURIs implements Generator, SingleCheck {

  /**
   * Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(GetCreatedURIs.class);

  /**
   * Name of the stylesheet used to filter the uploaded resources
   */
  private static final String XSLT_FILTER_FILE_NAME = "GetCreatedURIs.xsl";

  /**
   * Templates to cache the filter stylesheet
   */
  private static Templates urisFilterTemplates = null;

  /**
   * Default max = 10 resources
   */
  private static final int DEFAULT_MAX_NB = 10;

  /**
   * Default constructor.
   */
  public GetCreatedURIs() {}

  /**
   * Returns the permission check.
   *
   * <p>The member must be able to view the group.
   *
   * @param req The request.
   *
   * @return the permission check.
   *
   * @throws DatabaseException if thrown by the permission check
   *
   * @see Generator#getPermissionCheck(GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  /**
   * Writes the list of created URIs from the upload manifest and deletes the manifest.
   *
   * @param req     The generator request.
   * @param res     The generator response.
   *
   * @throws IOException If thrown by writing to the response.
   * @throws DatabaseException If retrieving the upload identifier fails.
   *
   * @see Generator#process
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
                                                                    throws DatabaseException,
                                                                    IOException {
    // Get the upload ID
    String uploadid = com.obvavik.load.LoadingZone.getUploadID(req);
    // The manifest name is prefixed with the upload ID when there is one, so with upload ID 42 the
    // file read is "42-uploaded-uris.xml"; without one it is plain "uploaded-uris.xml".
    String manifestName = (uploadid != null? uploadid+'-' : "")+"uploaded-uris.xml";
    File manifest = new File(MemberTempFiles.getTempFolder(req.getMember(), req.getGroup()), manifestName);
    // A missing manifest is reported as not found and returns before the delete step, so nothing
    // is removed.
    if (manifest == null || !manifest.exists() || !manifest.isFile()) {
      res.setError(GeneratorStatus.NOT_FOUND, "Manifest file not found ("+manifestName+")");
      return;
    }
    // maximum number of URIs to return, -1 returns the whole manifest
    long max = req.getParameter(StandardParameters.max, DEFAULT_MAX_NB);
    // Only exactly -1 streams the manifest unchanged; any other value, including 0 or other
    // negatives, goes through the stylesheet with that value as its "max" parameter.
    if (max == -1) {
      try (FileInputStream input = new FileInputStream(manifest)) {
        IOUtils.copy(input, res.getPrinter(), StandardCharsets.UTF_8);
      } catch (IOException ex) {
        // The manifest is still removed when the copy fails, so it can be read only once.
        manifest.delete();
        throw ex;
      }
    } else {
      // Transform
      try {
        // Each request gets its own Transformer from the shared Templates, since a Transformer
        // must not be used by two threads at once.
        Transformer t = createFilterTemplates().newTransformer();
        // The limit is passed to the stylesheet as a string, so a max of 25 reaches it as "25".
        t.setParameter("max", String.valueOf(max));
        FileInputStream fis = new FileInputStream(manifest);
        try {
          // The manifest is parsed through a SAX reader rather than a plain stream source, so
          // reader creation failures surface as SAXException below.
          Source source = new SAXSource(XMLReaderFactory.createXMLReader(), new InputSource(fis));
          t.transform(source, new StreamResult(res.getPrinter()));
        } finally {
          // The input stream is closed whether or not the transform succeeds.
          fis.close();
          t = null;
        }
      } catch (SAXException ex) {
        Logger logger = req.getLogger(this);
        logger.error("Failed to create XML reader for XSLT transformation", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XML reader for XSLT transformation: "+ex.getLocalizedMessage());
      } catch (TransformerConfigurationException ex) {
        Logger logger = req.getLogger(this);
        logger.error("Failed to create XSLT transformer", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to create XSLT transformer: "+ex.getLocalizedMessage());
      } catch (TransformerException ex) {
        Logger logger = req.getLogger(this);
        logger.error("Failed to transform Log file", ex);
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to transform manifest file: "+ex.getLocalizedMessage());
      }
    }
    // The manifest is deleted after any outcome of the read or transform, including transformation
    // errors, so it can be read only once.
    if (!manifest.delete()) {
      // We will try to delete this on exit
      LOGGER.warn("Failed to delete member resource {}, it should be deleted when the JVM exits", manifest.getAbsolutePath());
      // If immediate deletion fails, removal is deferred to JVM shutdown so a later request may
      // still see the old manifest.
      manifest.deleteOnExit();
    }
  }

  /**
   * Creates the templates to filter out the uploaded resources.
   *
   * @return the Templates to filter the URIs.
   *
   * @throws IOException If thrown by {@link TransformerFactory#newTemplates(Source)}
   */
  private static Templates createFilterTemplates() throws IOException {
    // The stylesheet is compiled once and cached in a static field; the check is unsynchronised,
    // so concurrent first calls may each compile it, with the last assignment kept.
    if (urisFilterTemplates == null) {
      try {
        urisFilterTemplates = TransformerFactory.newInstance().newTemplates(
            new StreamSource(GetCreatedURIs.class.getResourceAsStream("/"+GetCreatedURIs.class.getPackage().getName().replace('.', '/')
                +"/"+XSLT_FILTER_FILE_NAME)));
      } catch (TransformerConfigurationException e) {
        // Configuration failures, including a stylesheet resource that cannot be found, are
        // rethrown as IOException so process() need not handle them.
        throw new IOException("Failed to load filter stylesheet: "+e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load filter stylesheet", e);
      }
    }
    return urisFilterTemplates;
  }
}
