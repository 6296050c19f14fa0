package com.obvavik.search.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.flint.content.Content;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for the index.
 *
 */
public final class IndexUtils {

  private IndexUtils() {

  }

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

  /**
   * @param uriid The URI ID
   * @param delete Flag to indicate if the content is to be deleted
   * @return The String ID for URIs in a Flint Index
   */
  public static String buildURIContentID(Long uriid, boolean delete) {
    return buildURIContentID(uriid, null, delete);
  }

  /**
   * @param xlinkId The XLink Id being indexed
   * @param delete Flag to indicate if the content is to be deleted
   * @return The String ID for comments in a Flint Index
   */
  public static String buildCommentContentID(Long xlinkId, boolean delete) {
    // Example: delete=true, xlinkId=42 gives "true-42". getCommentContentID and isContentDeleted
    // depend on this layout.
    return delete + "-" + xlinkId;
  }

  /**
   * @param uriid     The URI ID
   * @param releaseID The Release ID
   * @param delete Flag to indicate if the content is to be deleted
   * @return The String ID for URIs in a Flint Index
   */
  public static String buildURIContentID(Long uriid, Long releaseID, boolean delete) {
    // Example: delete=false, uriid=7, releaseID=3 gives "false-7-3"; with no release it gives
    // "false-7".
    Collection<String> parts = new ArrayList<>(3);
    parts.add(Boolean.toString(delete));
    parts.add(uriid.toString());
    if (releaseID != null) {
      parts.add(releaseID.toString());
    }
    return String.join("-", parts);
  }

  public static boolean isContentDeleted(String id) {
    // Matches only IDs built with delete=true by the helpers here.
    return id != null && id.startsWith("true-");
  }

  /**
   * Should you ignore this URI due to being in a ignore folder
   *
   * @param uri The URI to check
   * @param db  The database connection to use
   * @return true to ignore
   * @throws QueryFailedException If there is trouble getting with interacting with the database
   * @throws IOException          Propagated exception
   */
  public static boolean shouldIgnoreURI(URI uri, Database db) throws QueryFailedException, IOException {
    if (uri == null) {
      return true;
    }
    Group defaultGroup = URIRule.getDefaultGroupForURI(uri);
    if (defaultGroup == null) {
      LOGGER.error("Unable to index as no default group for URI ID: {} Path: {}", uri.getId(), uri.getPath());
      return true;
    }
    // The group property indexIgnoreFolders is a comma-separated list of folder names, with an
    // optional space after each comma.
    Properties props = com.obvavik.base.GroupProperties.get(db, defaultGroup);
    String ignoreFolders = (String) props.get("indexIgnoreFolders");
    List<String> indexIgnoreFolders = null;
    if (ignoreFolders != null) {
      indexIgnoreFolders = new ArrayList<>(Arrays.asList(ignoreFolders.split(", ?")));
    } else {
      indexIgnoreFolders = new ArrayList<>();
    }
    // The archive folder is always ignored, whether or not the property is set.
    indexIgnoreFolders.add("archive");
    String ps = GlobalSettings.getSitePrefix();
    for (String folder : indexIgnoreFolders) {
      // Example: with prefix "/ps" and group "acme-docs", the folder "archive" becomes
      // "/ps/acme/docs/archive". The "/" boundary check keeps "/ps/acme/docs/archived" from
      // matching.
      String ignorePath = ps + "/" + defaultGroup.getName().replace('-', '/') + "/" + folder;
      if (uri.getPath().equals(ignorePath) || uri.getPath().startsWith(ignorePath + "/")) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param id The ID to split
   * @return The field from the the ID
   */
  public static Long[] getURIContentIDs(String id) {
    // Expects the delete-release layout of buildURIContentID; a negative ID would add an extra "-"
    // and break this split.
    String[] parts = id.split("-");
    return new Long[]{Long.parseLong(parts[1]), parts.length > 2 ? Long.parseLong(parts[2]) : null};
  }

  /**
   * @param id The ID to split
   * @return The XLink Id from the the ID
   */
  public static Long getCommentContentID(String id) {
    String[] parts = id.split("-");
    // Returns null if the ID contains no "-".
    return parts.length > 1 ? Long.parseLong(parts[1]) : null;
  }

  /**
   * Convert a uri to a content object.
   *
   * @param uri    The URI
   * @param gpid The group ID to use
   * @param withGroups Do we need to include groups
   * @param releaseID  The release ID
   *
   * @return The content
   */
  public static Content toContent(URI uri, Long gpid, Long releaseID, boolean withGroups) {
    if (URIs.isExternal(uri)) {
      return new URLContent(uri.getId(), gpid, releaseID, withGroups);
    }
    // Folders take neither a release nor group content.
    if ("folder".equals(uri.getType())) {
      return new FolderContent(uri.getId(), gpid); // ignores groups
    }
    return new DocumentContent(uri.getId(), gpid, releaseID, null);
  }

  /**
   * Determine the content type of a uri.
   *
   * @param uri    The URI
   *
   * @return The content type
   */
  public static PSContentType toContentType(URI uri) {
    if (URIs.isExternal(uri)) {
      return PSContentType.URL;
    }
    if ("folder".equals(uri.getType())) {
      return PSContentType.FOLDER;
    }
    return PSContentType.DOCUMENT;
  }

  /**
   * Search parameters to make a search on that URI ID.
   *
   * @param uri       The URI to check
   * @param group     The ObvaVik group
   * @param releaseID The ObvaVik release ID
   *
   * @return The search parameters
   */
  public static Map<String, String> buildParameters(URI uri, Group group, Long releaseID) {
    Map<String, String> params = new HashMap<>();
    // A "#version" suffix is added only when a release ID is given, so the search matches release
    // entries rather than the current entry.
    params.put("psid-field-value", uri.getId().toString() + (releaseID != null? "#version" : ""));
    if (group != null) {
      params.put("groupname", group.getName());
    }
    return params;
  }

  public static String getWorkflowXML(Database db, URI uri, Long releaseid) throws QueryFailedException {
    List<XLink> workflows = URIRule.getWorkflowsForURI(db, uri, null);
    if (workflows.isEmpty()) {
      return null;
    }
    // The XML must be read before the printer is closed at the end of the try block.
    try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
      xml.writeWorkflow(workflows, false, true, null, releaseid);
      return xml.toString();
    }
  }

  public static String getPublicationsXML(Database db, URI uri, @Nullable Long releaseID) throws QueryFailedException {
    Set<Publication> pubs;
    // With a release, only the publication of that version is used. Without one, the publications
    // that embed the URI are used, plus any publication whose root is the URI.
    if (releaseID != null) {
      pubs = new HashSet<>();
      Publication pub = DatabaseQuery.getPublicationByVersion(db, releaseID);
      if (pub != null) {
        pubs.add(pub);
      }
    } else {
      pubs = new HashSet<>(DatabaseQuery.getPublicationsByURIEmbeded(db, uri.getId()));
      Publication root = DatabaseQuery.getPublicationByRootURI(db, uri, false);
      if (root != null) {
        pubs.add(root);
      }
    }
    return toPublicationXML(pubs);
  }

  public static String getPublicationsXML(Database db, Locator loc) throws QueryFailedException {
    List<Publication> pubs = DatabaseQuery.getPublicationsByLocator(db, loc);
    return toPublicationXML(pubs);
  }

  private static String toPublicationXML(Collection<Publication> publications) {
    // Returns null rather than an empty collection element when there are no publications.
    if (publications.isEmpty()) {
      return null;
    }
    try (UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML)) {
      xml.startCollection("publications");
      for (Publication pub : publications) {
        com.obvavik.base.publication.Publications.print(pub, xml);
      }
      xml.endCollection();
      return xml.toString();
    }
  }

}
