package com.obvavik.base.publication;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.toc.DocumentTree;
import org.obvavik.psml.toc.PublicationTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and caches the numbered tables of contents of publications: the root document and the
 * documents it embeds, in depth.
 */
public final class PublicationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublicationManager.class);

  private static final PublicationManager SINGLETON = new PublicationManager();

  /** Loads the outline of a document. */
  interface Outlines {
    @Nullable DocumentTree load(Long uriid);
  }

  /** The tables of contents by publication ID. */
  private final Map<String, NumberedTOC> tocs = new ConcurrentHashMap<>();

  /** The type of each publication with a table of contents, by publication ID. */
  private final Map<String, String> types = new ConcurrentHashMap<>();

  private PublicationManager() {
  }

  public static PublicationManager singleton() {
    return SINGLETON;
  }

  /**
   * @param build whether to build it if it is not cached
   * @return the numbered table of contents of the publication, <code>null</code> if not cached and
   *         not built or if the root document cannot be read
   */
  public @Nullable NumberedTOC getNumberedTOC(Database db, Publication publication, boolean build) {
    NumberedTOC toc = this.tocs.get(publication.getId());
    if (toc != null || !build) return toc;
    Group group;
    try {
      group = DatabaseQuery.getGroupById(db, publication.getDefaultGroupId());
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to load group of publication {}", publication.getId(), ex);
      return null;
    }
    if (group == null) return null;
    toc = build(publication.getRootURIId(), uriid -> {
      try {
        URI uri = DatabaseQuery.getURIById(db, uriid);
        return uri == null ? null : parseDocument(db, uriid, getDocumentGroup(db, uri, group));
      } catch (DatabaseException ex) {
        LOGGER.error("Unable to load URI {} of publication {}", uriid, publication.getId(), ex);
        return null;
      }
    });
    if (toc != null) {
      this.tocs.put(publication.getId(), toc);
      String type = publication.getType();
      this.types.put(publication.getId(), type != null ? type : Publication.DEFAULT_TYPE);
    }
    return toc;
  }

  /**
   * Builds the table of contents from the root document and, in depth, the documents it embeds.
   *
   * @return the numbered table of contents, <code>null</code> if the root cannot be loaded
   */
  static @Nullable NumberedTOC build(Long root, Outlines outlines) {
    DocumentTree tree = outlines.load(root);
    if (tree == null) return null;
    PublicationTree publication = new PublicationTree(tree);
    Set<Long> done = new HashSet<>();
    done.add(root);
    Deque<Long> todo = new ArrayDeque<>(tree.getReferences());
    while (!todo.isEmpty()) {
      Long id = todo.pop();
      if (!done.add(id)) continue;
      DocumentTree embedded = outlines.load(id);
      if (embedded == null) {
        done.remove(id);
        continue;
      }
      publication.add(embedded);
      todo.addAll(embedded.getReferences());
    }
    return new NumberedTOC(publication, done);
  }

  /**
   * @return the outline of the current content of a document, <code>null</code> if it cannot be read
   */
  public @Nullable DocumentTree parseDocument(Database db, Long uriid, Group group) {
    try (InputStream in = new DocumentContentResolver(uriid, group.getName()).getContent(db)) {
      return DocumentTree.parse(uriid, in);
    } catch (URIException | ProcessException | java.io.IOException ex) {
      LOGGER.warn("Unable to read outline of URI {}", uriid, ex);
      return null;
    }
  }

  /**
   * @param group the default group of the publication
   * @return the group to read a document of the publication in: the publication's if the document
   *         belongs to it, else the document's default group
   */
  public static Group getDocumentGroup(Database db, URI uri, Group group) {
    try {
      if (URIRule.belongsToGroup(db, uri.getId(), group.getName())) return group;
    } catch (DatabaseException ex) {
      LOGGER.warn("Unable to check group of URI {}", uri.getId(), ex);
    }
    Group other = URIRule.getDefaultGroupForURI(uri);
    return other != null ? other : group;
  }

  public void clearCachedTOC(Publication publication) {
    this.tocs.remove(publication.getId());
  }

  /**
   * Queues the publication so that the documents in it are linked to it again.
   */
  public void clearCachedUpdate(Publication publication) {
    UpdateQueue.singleton().add(publication.getRootURIId());
  }

  /**
   * Forgets the tables of contents of the publications of this type, so that they are built again
   * with the configuration of the project.
   *
   * @param project the project of the configuration
   * @param type    the type of publication
   */
  public void reloadPublicationConfig(Group project, @Nullable String type) {
    String t = type == null ? Publication.DEFAULT_TYPE : type;
    this.types.entrySet().removeIf(e -> {
      boolean reload = t.equals(e.getValue());
      if (reload) this.tocs.remove(e.getKey());
      return reload;
    });
    LOGGER.debug("Reloaded configuration of publications of type {} for {}", t, project.getName());
  }

}
