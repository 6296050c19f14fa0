/*
 * Builds an XML summary holding the database tables version, the libraries in WEB-INF/lib with
 * name, version and extension split apart, and whether Publisher is set up. getETag builds this
 * XML, stores it in a thread-local for a following process call on the same thread, and returns
 * its MD5. The hash is recomputed only when the XML differs from the last cached copy. process
 * takes the stored XML and clears it, or builds the XML again if getETag did not run first on that
 * thread.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.publish.PublisherUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A generator that displays information about the Enterprise.
 *
 */
public final class About implements Generator, Cacheable {

  /**
   * Pattern for the library names.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");

  /**
   * Shared by all threads and read or written only inside synchronized(this) in getETag.
   */
  private transient String cache = null;
  private transient String md5 = null;

  /**
   * Passes the XML from getETag to process on the same thread, so it is built once per request.
   */
  private ThreadLocal<String> computed = new ThreadLocal<>();

  @Override
  public String getETag(GeneratorRequest req)
      throws GeneratorException, DatabaseException, IOException {
    final String xml = getXML(req.getDatabase());
    this.computed.set(xml);
    synchronized (this) {
      // Hashing happens only when the content changes; otherwise the cached hash is returned.
      if (!xml.equals(this.cache)) {
        this.cache = xml;
        this.md5 = MD5.hash(xml);
      }
      return this.md5;
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    String xml = this.computed.get();
    // Removed right away so that a later request on this thread never receives stale XML.
    this.computed.remove();
    if (xml == null) xml = getXML(req.getDatabase());
    out.print(xml);
  }

  private String getXML(Database db) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("about");

    // The database tables version
    String version = getTableVersion(db);
    xml.openElement("database");
    xml.attribute("tables-version", version);
    xml.closeElement();

    // The list of libraries
    String[] libraries = listLibraries();
    xml.openElement("libraries");
    // File.list returns null when the directory is missing or cannot be read, which leaves the
    // libraries element empty.
    if (libraries != null) {
      for (String library : libraries) {
        // Greedy groups split "commons-io-2.4.jar" into name "commons-io", version "2.4" and
        // extension "jar".
        Matcher matcher = About.LIBRARY_PATTERN.matcher(library);
        // find succeeds here because listLibraries kept only names that match this same pattern.
        matcher.find();
        xml.openElement("library");
        xml.attribute("version", matcher.group(2));
        xml.attribute("extension", matcher.group(3));
        xml.writeText(matcher.group(1));
        xml.closeElement();
      }
    }
    xml.closeElement();

    // The state of Publisher
    xml.openElement("publisher");
    xml.attribute("registered", PublisherUtils.isSetup(db)? "true": "false");
    xml.closeElement();

    xml.closeElement();
    return xml.toString();
  }

  private static String getTableVersion(Database db) {
    String version;
    try {
      version = DatabaseQuery.getTablesVersion(db);
    } catch (QueryFailedException ex) {
      // A failed version query is reported with this fixed label in place of a version.
      version = "pre 4.04";
    }
    return version;
  }

  /**
   *
   * @return A list of all the libraries.
   */
  private static String[] listLibraries() {
    File lib = new File(Settings.getContextPath(), "WEB-INF"+File.separator+"lib");
    return lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // String.matches requires the whole file name to fit the pattern.
        return name.matches(About.LIBRARY_PATTERN.pattern());
      }
    });
  }

}
