package com.obvavik.base.publication;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.CreateFailedException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.toc.FragmentNumbering;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publications: a root document and the documents it embeds, defined by an XLink ("publication"
 * content role, the ID as content title, the type) replying to the XLink of the root document; the
 * documents of a publication are linked to it through their locators.
 */
public final class Publications {

  private static final Logger LOGGER = LoggerFactory.getLogger(Publications.class);

  private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_\\-.]{1,100}");

  private static final Pattern TYPE = Pattern.compile("[a-zA-Z0-9_\\-]{1,100}");

  /** How far to look for the position of a document in a publication. */
  private static final int MAX_POSITION = 100;

  private Publications() {
  }

  public static boolean isValidPublicationID(@Nullable String id) {
    return id != null && ID.matcher(id).matches();
  }

  public static boolean isValidPublicationType(@Nullable String type) {
    return type != null && TYPE.matcher(type).matches();
  }

  /**
   * @param id       the ID of a publication
   * @param archived whether the URI may be in an archive folder
   * @return the publication with this ID which the URI is the root or part of, or <code>null</code>
   */
  public static @Nullable Publication findValidURIPublication(Database db, @Nullable String id, boolean archived, URI uri) {
    if (id == null || id.isEmpty()) return null;
    try {
      Publication root = DatabaseQuery.getPublicationByRootURI(db, uri, archived);
      if (root != null && id.equals(root.getId())) return root;
      for (Publication pub : DatabaseQuery.getPublicationsByURI(db, uri.getId())) {
        if (id.equals(pub.getId())) return pub;
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to find publication {} of URI {}", id, uri.getId(), ex);
    }
    return null;
  }

  /**
   * @param embedded whether to include the publications which only embed the URI
   * @return the publications the URI is the root or part of, in the groups of the user
   */
  public static List<Publication> getAncestorPublications(Database db, URI uri, UserDetails user, boolean embedded) throws FoundationException {
    Set<String> groups = user.flags().keySet();
    Set<Publication> publications = new LinkedHashSet<>();
    try {
      for (Publication pub : DatabaseQuery.getPublicationsByRootURIGroups(db, uri.getId(), groups)) publications.add(pub);
      publications.addAll(DatabaseQuery.getPublicationsByURIGroups(db, uri.getId(), groups));
      if (embedded) {
        for (Publication pub : DatabaseQuery.getPublicationsByURIEmbeded(db, uri.getId())) {
          Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
          if (group != null && groups.contains(group.getName())) publications.add(pub);
        }
      }
    } catch (DatabaseException ex) {
      throw new FoundationException("Unable to load publications of URI " + uri.getId(), ex);
    }
    return new ArrayList<>(publications);
  }

  /**
   * @param version an optional version name (the default publication must then have it)
   * @param id      the ID of the publication, <code>null</code> for the first the URI is part of
   * @return the publication to use for a URI, <code>null</code> if none
   */
  public static @Nullable Publication getDefaultPublication(Database db, URI uri, UserDetails user, Group group,
      @Nullable String version, @Nullable String id) {
    if (id != null) return findValidURIPublication(db, id, false, uri);
    try {
      List<Publication> all = getAncestorPublications(db, uri, user, false);
      all.removeIf(pub -> !hasVersion(db, pub, version));
      for (Publication pub : all) {
        if (pub.getDefaultGroupId() == group.getId()) return pub;
      }
      return all.isEmpty() ? null : all.get(0);
    } catch (FoundationException ex) {
      LOGGER.error("Unable to find publication of URI {} for version {}", uri.getId(), version, ex);
      return null;
    }
  }

  /**
   * @return whether no version is asked for or the publication has it (a version attached to its XLink)
   */
  private static boolean hasVersion(Database db, Publication publication, @Nullable String version) {
    if (version == null) return true;
    try {
      for (XLink xl : DatabaseQuery.getXLinksByAttachedTo(db, publication.getXLinkId())) {
        if (XLinks.isVersion(xl) && version.equals(xl.getContentTitle())) return true;
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load versions of publication {}", publication.getId(), ex);
    }
    return false;
  }

  /**
   * @param position the default position
   * @param value    the position asked for, if any
   * @return the position asked for, else the first place of the document in the publication, else
   *         the default
   */
  public static int getDefaultPosition(Database db, URI uri, @Nullable Publication publication,
      @Nullable String version, int position, @Nullable String value) {
    if (value != null && value.matches("\\d{1,9}")) return Integer.parseInt(value);
    if (publication == null) return position;
    NumberedTOC toc = PublicationManager.singleton().getNumberedTOC(db, publication, true);
    if (toc == null) return position;
    FragmentNumbering numbering = toc.getFragmentNumbering();
    for (int i = 1; i <= MAX_POSITION; i++) {
      if (numbering.getPrefix(uri.getId(), i) != null) return i;
    }
    return position;
  }

  /**
   * @return a publication of the document alone
   */
  public static Publication blank(URI uri, Group group) {
    return new Publication("", uri.getHost().getId(), uri.getId(), uri.getLastModified(), uri.getDisplayTitle(),
        -1, group.getId(), Publication.DEFAULT_TYPE);
  }

  public static @Nullable Publication getPublicationByPublicationIDGroup(Database db, String id, Group group) {
    try {
      for (Publication pub : DatabaseQuery.getPublicationsByGroups(db, Collections.singletonList(group.getName()), true, 1, -1)) {
        if (id.equals(pub.getId())) return pub;
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to find publication {} in {}", id, group.getName(), ex);
    }
    return null;
  }

  /**
   * Queues the publications of the URI to be updated.
   */
  public static void updateURI(URI uri) {
    UpdateQueue.singleton().add(uri.getId());
  }

  public static void sortByTitle(List<Publication> publications) {
    publications.sort(Comparator.comparing(p -> p.getTitle() == null ? "" : p.getTitle().toLowerCase()));
  }

  public static void print(Publication publication, UniversalPrinter out) {
    print(publication, out, true);
  }

  /**
   * @param close whether to close the publication object (otherwise the caller adds to it)
   */
  public static void print(Publication publication, UniversalPrinter out, boolean close) {
    out.startObject("publication");
    out.field("id", publication.getId());
    if (publication.getTitle() != null) out.field("title", publication.getTitle());
    out.field("type", publication.getType() == null ? Publication.DEFAULT_TYPE : publication.getType());
    out.field("rooturiid", publication.getRootURIId());
    out.field("hostid", publication.getHostId());
    out.field("defaultgroupid", publication.getDefaultGroupId());
    if (publication.getRootModified() != null) {
      out.field("rootmodified", ISO8601.format(publication.getRootModified().getTime(), ISO8601.DATETIME));
    }
    if (close) out.endObject();
  }

  /**
   * Makes a document the root of a publication.
   */
  public static void create(Database db, Member member, String id, URI uri, Group group, @Nullable String type) throws DatabaseException {
    XLink root = URIRule.getURIXLink(uri, null, db);
    if (root == null) throw new CreateFailedException("URI " + uri.getId() + " has no XLink for a publication");
    XLink xl = XLink.create(db);
    xl.setContentRole("publication");
    xl.setContentTitle(id);
    xl.setType(type == null ? Publication.DEFAULT_TYPE : type);
    xl.setMember(member);
    xl.setDate(new Date());
    XLinkRule.addGroups(db, xl, Collections.singletonList(group));
    xl = xl.insert(db);
    xl.addReplyTos(root);
    root.addReplies(xl);
    Publication created = new Publication(xl, uri, group);
    whenCommitted(db, () -> ChangesManager.getInstance().createPublication(db, created, Collections.emptyList()));
  }

  public static void edit(Database db, Publication publication, String id, String type) throws DatabaseException {
    XLink xl = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
    if (xl == null) throw new QueryFailedException("No publication XLink " + publication.getXLinkId());
    xl.setContentTitle(id);
    xl.setType(type);
    whenCommitted(db, () -> forget(publication));
  }

  /**
   * Deletes the publication and its links to its documents.
   */
  public static void delete(Database db, Publication publication) throws DatabaseException {
    XLink xl = DatabaseQuery.getXLinkById(db, publication.getXLinkId());
    if (xl == null) return;
    Collection<URI> removed = DatabaseQuery.getURIsForPublication(db, xl);
    for (Locator loc : DatabaseQuery.getLocatorsForPublication(db, xl)) loc.removePublications(xl);
    XLinkRule.deleteXLink(db, xl);
    whenCommitted(db, () -> ChangesManager.getInstance().deletePublication(db, publication, removed));
  }

  /**
   * Reports a change (to the update queue, the index and the webhooks) once the transaction of the
   * database commits, so that they read it; none if it rolls back.
   */
  private static void whenCommitted(Database db, Runnable report) {
    javax.jdo.Transaction tx = db.getPersistenceManager().currentTransaction();
    Synchronization previous = tx.getSynchronization();
    tx.setSynchronization(new Synchronization() {
      @Override
      public void beforeCompletion() {
        if (previous != null) previous.beforeCompletion();
      }

      @Override
      public void afterCompletion(int status) {
        tx.setSynchronization(previous);
        if (previous != null) previous.afterCompletion(status);
        if (status == Status.STATUS_COMMITTED) report.run();
      }
    });
  }

  private static void forget(Publication publication) {
    PublicationManager.singleton().clearCachedTOC(publication);
    PublicationManager.singleton().clearCachedUpdate(publication);
  }

}
