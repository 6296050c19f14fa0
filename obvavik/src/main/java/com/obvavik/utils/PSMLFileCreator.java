package com.obvavik.utils;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The creator allows to configure how and users to create PSML files.
 *
 */
public final class PSMLFileCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLFileCreator.class);

  /**
   * The relative context in which to create the folder (e.g. "*", "/content", "/images", ...)
   */
  private String folderContext = null;

  /**
   * The path where to create the PSML file.
   */
  private String folderPath = null;

  /**
   * How to transform the folderpath (e.g. "charfolding", "url", ...)
   */
  private String folderPathTransform = "charfolding,lowercase,underscore,trim";

  /**
   * Was the filename specified?
   */
  private boolean filenameSpecified = false;

  /**
   * Suggestion - how to define the initial filename (e.g. {$ui.title}, {Y}, ...)
   */
  private String filenameValue = "{$ui.title}";

  /**
   * How to transform the filename (e.g. "charfolding", "url", ...)
   */
  private String filenameTransform = "charfolding,lowercase,underscore,trim";

  /**
   * Can the user edit the filename
   */
  private boolean filenameEditable = true;

  /**
   * The PSML title of the document to create
   */
  private String documentTitle = null;

  /**
   * The docid of the document to create
   */
  private String documentDocid = null;

  /**
   * The parent folder scheme.
   */
  private String parentFolderScheme = null;

  /**
   * The parent folder host name.
   */
  private String parentFolderHost = null;

  /**
   * The parent folder port.
   */
  private Integer parentFolderPort = null;

  /**
   * The parent folder path.
   */
  private String parentFolderPath = null;

  /**
   * The maximum number of time we are checking for document existence in the autonumbering process.
   */
  private static final int MAX_COUNTER_INFINITE_LOOP = 20;

  /**
   * Only buildDefaultCreator and the config parser create instances, so any field the
   * configuration does not set keeps the default shown above.
   */
  private PSMLFileCreator() {
  }

  /**
   * Document ID?
   *
   * @return the document ID.
   */
  public String getDocumentID() {
    return this.documentDocid;
  }

  /**
   * Document title?
   *
   * @return the document title.
   */
  public String getDocumentTitle() {
    return this.documentTitle;
  }

  /**
   * Relative context in which to create the folder (e.g. "*", "/content", "/images", ...)
   *
   * @return the relative folder context
   */
  public String getFolderContext() {
    return this.folderContext;
  }

  /**
   * Path of the folder in which the PSML file is created
   *
   * @return the folder path
   */
  public String getFolderPath() {
    return this.folderPath;
  }

  /**
   * Whether a filename value was specified in the configuration.
   *
   * @return true if filename is specified in the configuration.
   */
  public boolean isFilenameSpecified() {
    return this.filenameSpecified;
  }

  /**
   * Return true if the user can edit the default filename
   *
   * @return true if the filename can be edited manually.
   */
  public boolean isFilenameEditable() {
    return this.filenameEditable;
  }

  /**
   * How to transform the filename (e.g. "charfolding", "url", ...)
   *
   * @return the filename transform
   */
  public String getFilenameTransform() {
    return this.filenameTransform;
  }

  /**
   * Suggestion - how to define the initial filename (e.g. {$ui.title}, {Y}, ...)
   *
   * @return the suggested/unique filename
   */
  public String getFilenameValue() {
    return this.filenameValue;
  }

  /**
   * True when the folder path and filename value together contain a {...} block holding one of N,
   * P, Q, K, Y, M, D or W. The check is case-sensitive, so the default "{$ui.title}" gives false
   * and "/db/{N}" gives true.
   */
  public boolean hasAutoIncrementNumbering() {
    String fp = this.folderPath != null ? this.folderPath : "";
    if (this.filenameValue != null) {
      fp += '/' + this.filenameValue;
    }

    // Does the fp contains a {...Q...} or {...N...}?
    return fp.matches(".*?\\{.*?([NPQKYMDW].*?)\\}.*?");
  }

  /**
   * The parent folder parts of target are recorded first because hasURI and the count query read
   * them. The stored counter plus one is tried first. If that number is taken, or there is no
   * counter, the PSML documents of this format under the folder are counted and the search
   * continues upward from that count.
   */
  public int computeAutoNumbering(URI target, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, QueryFailedException {
    this.parentFolderHost = target.getHost().getName();
    this.parentFolderPath = target.getPath();
    this.parentFolderPort = target.getPort();
    this.parentFolderScheme = target.getScheme();

    // The location where auto-numbering is stored is in the folder and not in the PSML (ex. folderpath=/db/file/{N}.psml)
    // Retrieve the current number stored as the "ps-counter-[format]" property
    int nb = PSMLFileCreator.getAutonumbering(target, format, db);
    // A missing counter (-1) or a counter of 0 skips the quick check.
    if (nb > 0) {
      // Does nb+1 exists?
      boolean existingURI = hasURI(nb + 1, format, parameters, date, db);
      if (!existingURI)
        // Return nb+1, the counter was right!
        return nb + 1;
    }

    // Must search for current maximum
    nb = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHost, this.parentFolderPort, this.parentFolderPath + "/%", "psml-" + format+'-');

    // Find range for search
    return findRange(nb, format, parameters, date, db);
  }

  /**
   * Probes start+1, +2, +4, ... until a number is free, then searches between the last taken probe
   * and the free one. E.g. start=5 with 6 to 14 taken probes 6, 8, 12 and 20, then searches 13..20
   * and gives 15. This assumes the taken numbers form one unbroken run. It throws once 20
   * doublings are all taken.
   */
  private int findRange(int start, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, QueryFailedException {
    int counter = 0;
    int nb = start;
    int lastFailed = start;

    // Find highest boundary
    while (true) {
      // The compound assignment narrows the double from Math.pow back to int.
      nb += Math.pow(2, counter);
      boolean existingURI = hasURI(nb, format, parameters, date, db);
      if (!existingURI) {
        if (counter == 0)
          return nb;
        // lastFailed is known to be taken and nb known to be free, so the answer lies in
        // lastFailed+1..nb.
        return binarySearch(lastFailed + 1, nb, format, parameters, date, db);
      } else {
        if (counter == MAX_COUNTER_INFINITE_LOOP) { // Log an error
          LOGGER.error("Infinite loop when computing auto numbering for {} in {}!", format, this.parentFolderPath);
          throw new IllegalStateException("Infinite loop when computing auto numbering for " + format + " in " + this.parentFolderPath + "!");
        }
        lastFailed = nb;
        counter++;
      }
    }
  }

  /**
   * Returns the lowest free number in start..end. It assumes end is free and that every taken
   * number comes before every free one; end itself is never tested.
   */
  private int binarySearch(int start, int end, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, QueryFailedException {
    // Single candidate left
    if (start == end)
      return start;

    // Just two documents left?
    if (start + 1 == end) {
      // Only start needs testing, since the caller guarantees end is free.
      if (!hasURI(start, format, parameters, date, db)) {
        // One document left
        return start;
      } else {
        return end;
      }
    }

    int middle = (start + end) / 2;
    boolean existingURI = hasURI(middle, format, parameters, date, db);

    if (!existingURI)
      return binarySearch(start, middle, format, parameters, date, db);
    else
      return binarySearch(middle + 1, end, format, parameters, date, db);
  }

  /**
   * Builds a SQL LIKE pattern for the candidate file under the parent folder. It reports true when
   * any PSML URI of this format matches, or when the docid computed for nb already exists on the
   * host.
   */
  private boolean hasURI(int nb, String format, Map<String, String> parameters, Date date, Database db) throws ParseException, QueryFailedException {
    // Hence the folderpath may contain {...} tokens
    String folderpath = this.folderPath;
    // Without a folder path the file sits directly in the parent folder.
    if (folderpath == null || folderpath.isEmpty()) {
      folderpath = "/";
    } else {
      // Ensures one leading and one trailing slash so the parent path, folder and filename join
      // cleanly, e.g. "db" becomes "/db/".
      if (folderpath.charAt(folderpath.length() - 1) != '/') {
        folderpath += '/';
      }
      if (folderpath.charAt(0) != '/') {
        folderpath = '/' + folderpath;
      }

      folderpath = DynamicStrings.toSQLLike(folderpath, nb, this.folderPathTransform, true);
    }

    // Without a filename value, any name matches.
    String filename = "%";
    if (this.filenameValue != null) {
      filename = DynamicStrings.toSQLLike(this.filenameValue, nb, this.filenameTransform, false);
    }
    filename += ".psml";

    // No test is made: please ensure that there is no URI containing a '%' in its path
    String fullpath = this.parentFolderPath + folderpath + filename;
    int count = DatabaseQuery.getURICountBySchemeHostPortPathLike(db, this.parentFolderScheme, this.parentFolderHost, this.parentFolderPort, fullpath, "psml-" + format + '-');

    // Also check whether a document with the computed docid already exists
    if (count == 0 && this.getDocumentID() != null) {
      String docid = DynamicStrings.process(this.getDocumentID(), parameters, nb, date);
      URI turi = DatabaseQuery.getUriByHostDocumentID(db, this.parentFolderHost, docid);
      if (turi != null)
        count = 1;
    }

    return count > 0;
  }

  /**
   * Compute the destination file.
   *
   * @param nb The file counter
   * @param dadPath The parent folder path
   * @param userFilename User defined filename, if any
   * @param parameters The map of parameters for building the path
   * @param today The date
   *
   * @return The destination file
   *
   * @throws ParseException If a dynamic value cannot be processed
   */
  public File computeDestinationFile(int nb, String dadPath, String userFilename, Map<String, String> parameters, Date today) throws ParseException {
    // Hence the folderpath may contain {...} tokens
    String folderpath = this.folderPath;
    // With no folder path the file goes directly in dadPath. Otherwise its tokens are expanded
    // with nb and today before the folder transform is applied.
    if (folderpath == null || folderpath.isEmpty()) {
      folderpath = "";
    } else {
      if (folderpath.charAt(folderpath.length() - 1) != '/') {
        folderpath += '/';
      }

      folderpath = DynamicStrings.process(folderpath, parameters, nb, today);
      folderpath = FilenameTransform.transformPath(folderpath, this.folderPathTransform == null ? "" : this.folderPathTransform);
    }

    String filename;
    // The user's filename is used only when no filename value was configured and editing is
    // allowed. In every other case the configured value is expanded and transformed, and
    // userFilename is ignored.
    if (!this.filenameSpecified && this.filenameEditable) {
      filename = userFilename;
      filename = RuleUtils.toValidFilename(filename, '_');
    } else {
      filename = DynamicStrings.process(this.filenameValue, parameters, nb, today);
      filename = FilenameTransform.transform(filename, this.filenameTransform == null ? "" : this.filenameTransform);
    }

    // Add .psml if not present.
    if (!filename.endsWith(".psml")) {
      // E.g. "report" becomes "report.psml"; a name already ending in ".psml" is kept as is.
      filename += ".psml";
    }

    // Create new target
    return new File(dadPath, RuleUtils.replaceNonFolderCharsKeepSlashes(folderpath) + filename);
  }

  /**
   * Retrieve the current counter for this format for the PSML document represented by this URI.
   *
   * @param uri     The URI to extract the property from.
   * @param format  The relevant document format
   * @param db      The database connection to use.
   *
   * @return        The Current counter for this format or -1 if none.
   */
  public static int getAutonumbering(URI uri, String format, Database db) {
    // Null arguments and a missing property both give -1. Only the first property value is read,
    // and a non-numeric value throws NumberFormatException.
    if (uri == null || format == null) return -1;

    // Check for the autonumber property
    List<String> values = URIRule.getURIPropertyValues(uri, db, "ps-counter-" + format);
    if (values != null && !values.isEmpty()) {
      return Integer.parseInt(values.iterator().next());
    } else {
      return -1;
    }
  }

  /**
   * Set the counter for the given format for the PSML document represented by this URI.
   *
   * @param uri     The URI to set the property.
   * @param format  The relevant document format
   * @param number  The new counter to register
   * @param author  The member who set the property
   * @param db      The database connection to use.
   */
  public static void setAutonumbering(URI uri, String format, int number, Member author, Database db) throws DatabaseException {
    if (uri == null || format == null) return;

    // A URI with no XLink first gets a history XLink, dated with its creation date, before the
    // property is set.
    XLink xl = URIRule.getURIXLink(uri, null, db);
    if (xl == null) {
      URIRule.addURIHistoryXLink(uri, author, uri.getDateCreated(), null, null, db);
    }

    URIRule.setURIProperty(uri, db, "ps-counter-" + format, Collections.singletonList(String.valueOf(number)));
  }

  /**
   * Resolves parentPath against the configured folder context and returns null when it does not
   * fit. An empty context returns parentPath unchanged.
   */
  public String retrieveFolderContext(String parentPath, String groupname) {
    if (Strings.isEmpty(this.folderContext))
      return parentPath;

    // Check for presence of asterisk '*' (in this case 'folderContext' can be
    // '/content/*/folder1' or '/images/*/folder2' or 'level1/level2'
    int position = -1;
    // Without '*', a leading '/' makes the context absolute under the site prefix and group, with
    // dashes becoming path levels. E.g. group "a-b" with "/content" gives "/ps/a/b/content" under
    // the default prefix. Otherwise parentPath is cut after the first occurrence of the context,
    // matched as plain text rather than whole segments.
    if (this.folderContext.indexOf('*') == -1) {
      // Absolute context within the group
      if (this.folderContext.charAt(0) == '/')
        return TemplateConstants.get("sitePrefix", "/ps") + '/' + groupname.replace('-', '/') + this.folderContext;

      // Starting point to find the relative context path is in the parent's path
      position = parentPath.indexOf(this.folderContext);
      if (position == -1)
        return null;

      return parentPath.substring(0, position + this.folderContext.length());
    } else {
      // For an absolute context with wildcards, segments are compared from the start, '*' matching
      // any one segment, and parentPath is cut to the context's length. A shorter parentPath or
      // any mismatch gives null.
      if (this.folderContext.charAt(0) == '/') {
        // Exactly the same, but support the wildcard, e.g. folderContext="/*/*/content"
        String context = TemplateConstants.get("sitePrefix", "/ps") + '/' + groupname.replace('-', '/') + this.folderContext;
        String[] contextElements = context.split("/");
        String[] destinationElements = parentPath.split("/");

        if (contextElements.length > destinationElements.length)
          return null; // Reject

        String finalpath = "";
        for (int i = 0; i < destinationElements.length; i++) {
          if (i < contextElements.length) {
            if (destinationElements[i].equals(contextElements[i]) || "*".equals(contextElements[i])) {
              // Index 0 is the empty segment before the leading slash.
              if (i > 0)
                finalpath += '/' + destinationElements[i];
            } else {
              return null;
            }
          } else {
            return finalpath;
          }
        }

        return finalpath;
      } else {
        // Compare in reverse order and remove elements which do not match
        String[] contextElements = this.folderContext.split("/");
        String[] destinationElements = parentPath.split("/");

        int i;
        int j = -1;
        int valid = -1;
        for (i = destinationElements.length - 1; i >= 0; i--) {
          if (j >= 0 && !destinationElements[i].equals(contextElements[j]) && !"*".equals(contextElements[j]))
            j = -1;
          if (j < 0 && (destinationElements[i].equals(contextElements[contextElements.length - 1]) || "*".equals(contextElements[contextElements.length - 1])))
            j = contextElements.length - 1;
          if (j == 0) {
            valid = i + contextElements.length - 1;
            break;
          } else if (j >= 0) {
            j--;
          }
        }

        if (valid == -1)
          return null;

        String finalpath = "";
        // Starting at 1 skips the empty segment before the leading slash.
        for (i = 1; i <= valid; i++) {
          finalpath += '/' + destinationElements[i];
        }

        return finalpath;
      }

    }
  }

  /**
   * @param documentConfig The configuration of document upload / creation
   *
   * @return              The creator to create the document
   */
  public static PSMLFileCreator buildCreator(String documentConfig) throws IOException, FoundationException {

    // An empty configuration gives the default creator. A configuration without a creation element
    // gives null.
    if (Strings.isEmpty(documentConfig))
      return buildDefaultCreator();

    DocumentConfigParser parser = new DocumentConfigParser();
    XMLHelpers.parse(new ByteArrayInputStream(documentConfig.getBytes(StandardCharsets.UTF_8)), parser);

    return parser.getCreator();
  }

  /**
   * @return The default creation
   */
  public static PSMLFileCreator buildDefaultCreator() {
    return new PSMLFileCreator();
  }

  /**
   * Parses the creation element of a document configuration.
   */
  private static class DocumentConfigParser extends DefaultHandler {

    private boolean inCreation = false;
    private PSMLFileCreator creator = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Each creation element replaces the earlier creator, so the last one wins. Child elements
      // outside a creation element are ignored.
      if ("creation".equals(localName)) {

        this.inCreation = true;
        this.creator = new PSMLFileCreator();

      } else if (this.inCreation && this.creator != null) {

        if ("folder".equals(localName)) {

          // A missing context or path attribute resets the field to null, while a missing
          // transform keeps the default.
          this.creator.folderContext = attributes.getValue("context");
          this.creator.folderPath = attributes.getValue("path");
          String t = attributes.getValue("transform");
          if (t != null)
            this.creator.folderPathTransform = t;

        } else if ("document".equals(localName)) {
          this.creator.documentDocid = attributes.getValue("docid");
          this.creator.documentTitle = attributes.getValue("title");

        } else if ("filename".equals(localName)) {

          String t = attributes.getValue("transform");
          if (t != null)
            this.creator.filenameTransform = t;

          String v = attributes.getValue("value");
          // Each filename element recomputes this flag from its own value attribute.
          this.creator.filenameSpecified = v != null;
          if (v != null)
            this.creator.filenameValue = v;

          // Any editable value other than "true" makes the filename read-only.
          String e = attributes.getValue("editable");
          if (e != null)
            this.creator.filenameEditable = "true".equals(e);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("creation".equals(localName)) {
        this.inCreation = false;
      }
    }

    public PSMLFileCreator getCreator() {
      return this.creator;
    }
  }

}
