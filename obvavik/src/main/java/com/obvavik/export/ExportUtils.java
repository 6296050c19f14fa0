package com.obvavik.export;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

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
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class ExportUtils {


  /** As this class is a Utility class only static methods will be exposed */
  private ExportUtils() {
  }

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtils.class);


  /**
   * Standard documents either have the dedicated media type, or are plain XML whose behaviour
   * starts with "standard-". A null behaviour counts as not standard.
   */
  public static boolean isStandardXML(URI uri) {
    if ("application/vnd.obvavik.document.standard+xml".equals(uri.getType()))
      return true;
    if ("text/xml".equals(uri.getType()) && uri.getBehavior() != null && uri.getBehavior().startsWith("standard-"))
      return true;
    return false;
  }

  /**
   * Load the Group in which the URI is located. If an export item specifies that you are located under
   * one group and the URI is actually located in another group, we will load the group in which the
   * URI is located assuming that the user can access that group.
   * This can happen if you have a shared library and export a topic as a child of another topic but from
   * another group.
   *
   * If no group is found, or if it is secured and access is denied, null is returned.
   *
   * @param uri         The URI we are exporting
   * @param mainGroup   The parent group used for export
   * @param details     The user details object
   * @param db          The database
   * @return the group or null
   *
   * @throws DatabaseException
   */
  public static Group getGroupForURI(URI uri, Group mainGroup, UserDetails details, Database db) throws DatabaseException {
    // The default group is tried first. When it has the main group's ID, the main group instance
    // is returned before any access check.
    Group group = URIRule.getDefaultGroupForURI(uri);
    if (group != null && group.getId().equals(mainGroup.getId())) return mainGroup;
    // With no default group, or no access to it, the group is looked up in the database for this
    // user.
    if (group == null || !GroupRule.userHasAccess(group, details)) group = URIRule.getGroupForURI(db, uri.getId(), details);
    // if the group found is the main group, return mainGroup
    if (group != null && group.getId().equals(mainGroup.getId())) return mainGroup;
    // otherwise, just return null if the user has no access
    if (!GroupRule.userHasAccess(group, details)) return null;
    return group;
  }

  /**
   * Resolve images applied the given URI and group from the specified release or compare ID.
   *
   * <p>This method use XML content.
   *
   * @param uri         The URI to resolve images
   * @param group       The group to use
   * @param db          The database
   *
   * @return the images for this URI
   *
   * @throws URIException          Any error raised attempting to load the images
   */
  public static List<String> resolveImages(URIToProcess uri, Group group, Database db) throws URIException {
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getURIID(), group.getName());
    // Release and compare IDs are set only when present; otherwise the resolver's defaults apply.
    if (uri.hasRelease()) {
      resolver.setReleaseId(uri.getReleaseID());
    }
    if (uri.hasCompare()) {
      resolver.setCompareId(uri.getCompareID(), false);
    }
    InputStream in = resolver.getContent(db);
    ImagesResolver images = new ImagesResolver();
    try {
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // do not resolve external entities
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setContentHandler(images);
      reader.parse(new InputSource(in));
    } catch (SAXException e) {
      throw new URIException("Failed to parse XML to load images", e);
    } catch (IOException e) {
      throw new URIException("Failed to read XML to load images", e);
    } finally {
      // The content stream is closed here whether or not parsing succeeds.
      if (in != null) IOUtils.closeQuietly(in);
    }
    return images.getImagesPath();
  }

  /**
   * A simple content handler that get all images used in the document
   */
  private static class ImagesResolver extends DefaultHandler {

    private List<String> imagePaths = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Elements are matched by local name, so a namespace prefix does not matter. Elements
      // without a src are skipped, and duplicates are kept in document order.
      if ("image".equals(localName) || "graphic".equals(localName)) {
        if (attributes.getValue("src") != null) {
          imagePaths.add(attributes.getValue("src"));
        }
      }
    }

    public List<String> getImagesPath() {
      return imagePaths;
    }

  }

  /**
   * The compiled templates.
   */
  private static Templates psXMLToPSMLTemplates = null;


  /**
   * Transforms ObvaVik Standard XML to PSML.
   *
   * @param standardXML The ObvaVik Standard XML
   * @param psml        The PSML document.
   *
   * @return <code>true</code> if the transformation succeeded; <code>false</code> otherwise
   */
  public static boolean transformStandardXMLToPSML(InputStream standardXML, OutputStream psml) {
    try {
      // The compiled templates are shared, but a Transformer is not, so each call creates its own.
      Transformer t = createTemplates().newTransformer();
      try {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Source source = new SAXSource(reader, new InputSource(standardXML));
        t.transform(source, new StreamResult(psml));
        return true;
      } finally {
        // The input stream is always closed here, even when the transform fails, so callers must
        // not reuse it.
        standardXML.close();
        t = null;
      }
    } catch (SAXException ex) {
      LOGGER.error("Failed to create XML reader for XSLT transformation", ex);
    } catch (TransformerConfigurationException ex) {
      LOGGER.error("Failed to create XSLT transformer", ex);
    } catch (TransformerException ex) {
      LOGGER.error("Failed to transform PS Standard XML", ex);
    } catch (IOException ex) {
      LOGGER.error("Failed to read PS Standard XML", ex);
    }
    // Checked failures are logged and reported as false; none reach the caller.
    return false;
  }
  /**
   * Returns the compiled templates to transform PS XML to PSML, loading them on first use.
   *
   * @return The compiled templates
   *
   * @throws IOException If the stylesheet could not be loaded
   */
  private static Templates createTemplates() throws IOException {
    // Compiled on first use and cached. A failed load leaves the field null, so the next call
    // tries again.
    if (psXMLToPSMLTemplates == null) {
      try {
        // The stylesheet is read from this package's folder on the classpath:
        // /com/obvavik/export/psstandard-to-psml.xsl.
        psXMLToPSMLTemplates = TransformerFactory.newInstance().newTemplates(
            new StreamSource(ExportUtils.class.getResourceAsStream('/'+ExportUtils.class.getPackage().getName().replace('.', '/')+"/psstandard-to-psml.xsl")));
      } catch (TransformerConfigurationException e) {
        // Configuration failures are rethrown as IOException so callers handle a single exception
        // type.
        throw new IOException("Failed to load PSML stylesheet: "+e.getMessageAndLocation(), e);
      } catch (TransformerFactoryConfigurationError e) {
        throw new IOException("Failed to load PSML stylesheet", e);
      }
    }
    return psXMLToPSMLTemplates;
  }


  /**
   * Relativise a full path used for SE links build from another SE Link.
   *
   * <p>For example given <code>/components/product1/file.xml</code>, the method will relativise
   * the path based on the parent folder <code>/path/product2</code>, the exprot context <code>/path/</code>
   * and the group context <code>/components/</code>.</p>
   *
   * <p>The path given is very specific to the structure  SE export and so the results of this method
   * might not be expected in other contexts. </p>
   *
   * <p>The parameters are:
   *
   * <ul>
   *   <li><code>fullpath</code>, the full path of the resource to relativise</li>
   *   <li><code>parentFolder</code>, the folder of the item from which the path is relativised i.e. the exported item</li>
   *   <li><code>exportCtxt</code>, the folder from which the item is exported</li>
   *   <li><code>groupCtxt</code>, the group's context.</li>
   * </ul>
   *
   * @param fullpath   The full path of the resource to relativise
   * @param parent     The parent folder of the resource to relativise
   * @param exportCtxt The export context from which the resources are relativised
   * @param groupCtxt  The group context from which the resources are relativised
   *
   * @return the relativised path
   */
  public static String relativiseFullPath(String fullpath, String parent, String exportCtxt, String groupCtxt) {
    String siteprefix = TemplateConstants.get("sitePrefix", "/ps");
    // Only a trailing ".xml" is renamed. The context tests below use fullpath, which has the same
    // prefix.
    String path = fullpath.replaceAll("\\.xml$", ".psml");
    // Folders are normalised to end with exactly one "/" so that prefix tests cannot match a
    // sibling such as "/path2/" against "/path".
    String parentFolder = parent.replaceFirst("/$", "") +'/';
    String exportContext = exportCtxt.replaceFirst("/$", "") +'/';
    String groupContext = groupCtxt.replaceFirst("/$", "") +'/';
    boolean parentInContext = parentFolder.startsWith(exportContext);
    boolean parentInGroupCtxt = parentFolder.startsWith(groupContext);
    boolean targetInContext = fullpath.startsWith(exportContext);
    boolean targetInGroupCtxt = fullpath.startsWith(groupContext);
    String dad;
    String extraFolder;
    // export context prefix
    if (targetInContext) {
      if (parentInContext) {
        return relativise(path.substring(exportContext.length()), parentFolder.substring(exportContext.length()));
      } else if (parentInGroupCtxt) {
        // parent is in group context
        dad = parentFolder.substring(groupContext.length());
      } else {
        // A parent under the site prefix is made relative to it, e.g. "/ps/a/b/" becomes "a/b/".
        if (parentFolder.startsWith(siteprefix+'/')) {
          parentFolder = parentFolder.substring(siteprefix.length()+1);
        }
        dad = parentFolder;
      }
      dad = "extra/"+dad;
      extraFolder = "";
      path = path.substring(exportContext.length());
    } else if (targetInGroupCtxt) {
      // A link between two group items, neither in the export context, stays relative within the
      // group.
      if (!parentInContext && parentInGroupCtxt) {
        return relativise(path.substring(groupContext.length()), parentFolder.substring(groupContext.length()));
      }
      // parent is in export context
      if (parentInContext) {
        dad = parentFolder.substring(exportContext.length());
      } else {
        if (parentFolder.startsWith(siteprefix+'/')) {
          parentFolder = parentFolder.substring(siteprefix.length()+1);
        }
        dad = parentFolder;
      }
      // Group items reached from elsewhere go under "_local/": /components/product1/file.xml from
      // /path/product2 gives "../_local/product1/file.psml".
      extraFolder = "_local/";
      path = path.substring(groupContext.length());
    } else {
      if (parentInContext || parentInGroupCtxt) {
        // external
        if (path.startsWith(siteprefix+'/')) {
          path = path.substring(siteprefix.length()+1);
        }
        if (parentInContext) {
          dad = parentFolder.substring(exportContext.length());
        } else {
          dad = parentFolder.substring(groupContext.length());
        }
        // Targets outside both contexts go under "_external/" with the site prefix removed, so
        // with the default prefix "/ps/other/a.xml" becomes "_external/other/a.psml" after the
        // climb.
        extraFolder = "_external/";
      } else {
        // take the difference of both paths use in the remaining.
        return relativise(path, parentFolder);
      }
    }
    // we have safe relative dad and extraFolder
    String href = "";
    // "".split("/") yields one element, so the isEmpty test keeps an empty dad from adding a
    // "../". Split drops trailing empty strings, so "extra/product1/" counts as 2 levels.
    for (int i = 0; !dad.isEmpty() && i < dad.split("/").length; i++) {
      href += "../";
    }
    return href+extraFolder+path;
  }

  /**
   * Relative from the parent to the path and apply the correct number of ../
   * to navigate there.
   *
   * <p>This method assumes that both paths have already been URL encoded and is very sensitive
   * to the UTF compatibility of the character encoding. If characters are not properly separated,
   * the calculation might be wrong.</p>
   *
   * @param path   The URL Encoded full path
   * @param parent The URL Encoded folder path
   *
   * @return the path relativised.
   */
  protected static String relativise(String path, String parent) {
    // An empty parent means the path is already relative to the right folder.
    if (parent.isEmpty()) return path;
    // Direct descendants of the parent need no "../".
    if (path.startsWith(parent+'/')) return path.substring(parent.length()+1);
    String[] pathElements = path.split("/");
    String[] parentElements = parent.split("/");
    // Number of "../" needed when every compared segment matches: the parent's depth minus the
    // path's folder depth. For path "a/c.psml" and parent "a/b/d" this is 3-2+1 = 2, giving
    // "../../c.psml".
    int left = parentElements.length-pathElements.length+1;
    // The last path element is the file name, so only folder segments are compared against the
    // parent.
    for (int i = 0; i < pathElements.length-1 && i < parentElements.length; i++) {
      if (!pathElements[i].equals(parentElements[i])) {
        // At the first differing segment the result must climb out of the rest of the parent. For
        // path "a/b/c.psml" and parent "a/d", segment 1 differs, so left is 2-1 = 1, giving
        // "../b/c.psml".
        left = parentElements.length-i;
        break;
      }
      // Each matching leading segment is dropped together with its slash. For an absolute path the
      // first element is empty, so only the leading "/" is removed.
      path = path.substring(pathElements[i].length()+1);
    }
    for (int i = 0; i < left; i++) path = "../"+path;
    return path;
  }

}
