package com.obvavik.search.flint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.lucene.LuceneDeleteRule;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Handles the rules delete matching for all types.
 *
 */
public class DeleteRules {

  /** Empty constructor */
  private DeleteRules() {
  }

  /**
   * Create a new delete rule using the uri id for folders
   * @param uriid  The folder uri id
   * @return the new delete rule
   */
  public static DeleteRule newFolderDeleteRule(Long uriid) {
    // The id is the URI id; for comments and tasks the xlink id is used instead.
    return newDeleteRule(uriid, Collections.singletonList(Constants.FOLDER_PSTYPE));
  }

  /**
   * Create a new delete rule using the uri id for URLs
   * @param uriid  The URL uri id
   * @return the new delete rule
   */
  public static DeleteRule newURLDeleteRule(Long uriid) {
    return newDeleteRule(uriid, Collections.singletonList(Constants.URL_PSTYPE));
  }

  /**
   * Create a new delete rule using the uri id for documents
   * @param uriid  The document uri id
   * @return the new delete rule
   */
  public static DeleteRule newDocumentDeleteRule(Long uriid) {
    return newDeleteRule(uriid, Constants.DOCUMENT_PSTYPES);
  }

  /**
   * Create a new delete rule using the xlink id for comments.
   * @param xlinkid  The xlink id
   * @return the new delete rule
   */
  public static DeleteRule newCommentDeleteRule(Long xlinkid) {
    return newDeleteRule(xlinkid, Constants.COMMENT_PSTYPES);
  }

  /**
   * Create a new delete rule using the xlink id for tasks.
   * @param xlinkid  The xlink id
   * @return the new delete rule
   */
  public static DeleteRule newTaskDeleteRule(Long xlinkid) {
    return newDeleteRule(xlinkid, Constants.TASK_PSTYPES);
  }

  // ----------------------------------------------------------------------------------------

  public static DeleteRule newDeleteAllDocumentReleasesQuery(Long uriID) {
    // A null release ID means all releases of the URI and the current entry are deleted.
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, null, true));
  }

  public static DeleteRule newDeleteSingleDocumentReleaseQuery(Long uriID, Long releaseID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, releaseID, true));
  }

  public static DeleteRule newDeleteAllURLReleasesQuery(Long uriID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, null, false));
  }

  public static DeleteRule newDeleteSingleURLReleaseQuery(Long uriID, Long releaseID) {
    return new LuceneDeleteRule(new DeleteRuleQuery(uriID, releaseID, false));
  }

  /**
   * Create a new delete rule using the id for the right pstypes
   * @param id      The uri id (xlink id for comments and tasks)
   * @param types   The list of types
   * @return the new delete rule
   */
  private static DeleteRule newDeleteRule(Long id, List<String> types) {
    // A null id makes toQuery throw a NullPointerException when Long.toString unboxes it.
    DeleteRuleQuery query = new DeleteRuleQuery(id);
    for (String type : types) {
      query.addType(type);
    }
    return new LuceneDeleteRule(query);
  }

  /**
   * Delete rule query (by psid and types, or by release)
   */
  private static final class DeleteRuleQuery implements SearchQuery, XMLWritable {

    /** Types */
    private final List<String> pstypes = new ArrayList<>();

    /** Deletion of a release or a complete document */
    private final boolean isRelease;

    /** Does it relate to a document release or a URL release? */
    private final boolean isDocumentRelease;

    /** PSID */
    private Long psid = null;

    /** The version ID if delete one version */
    private Long releaseid = null;

    /** The URI ID for release deletions */
    private Long uriid = null;

    /** The built query, cached */
    private BooleanQuery query = null;

    /**
     * Create a delete rule query for releases.
     * @param uriID            The ID of the URI
     * @param releaseID        The ID of the release, null for all releases
     * @param document         Whether it relates to a document release or a URL release
     */
    public DeleteRuleQuery(Long uriID, Long releaseID, boolean document) {
      super();
      this.isRelease = true;
      this.uriid = uriID;
      this.releaseid = releaseID;
      this.isDocumentRelease = document;
    }

    /**
     * Create an empty delete rule query with a psid instead.
     * @param id               The psid
     */
    public DeleteRuleQuery(Long id) {
      super();
      this.psid = id;
      this.isRelease = false;
      this.isDocumentRelease = false;
    }

    /**
     * Add a type to delete.
     * @param type
     */
    public void addType(String type) {
      this.pstypes.add(type);
    }

    @Override
    public Sort getSort() {
      // A null sort means the deleted documents are not ordered.
      return null;
    }

    @Override
    public boolean isEmpty() {
      // The query is never reported empty, so a rule is always applied even when the type list is
      // empty.
      return false;
    }

    @Override
    public Query toQuery() {

      // The query is built once and cached, so types added after the first call are ignored.
      if (this.query == null) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();

        if (this.isRelease) {
          final String versionType;
          if (this.isDocumentRelease)
            versionType = Constants.DOCUMENT_VERSION_PSTYPE;
          else
            versionType = Constants.URL_VERSION_PSTYPE;

          // A single release is matched by version ID and version type only, not by URI ID.
          if (this.releaseid != null) {
            // version

            // psversionid
            builder.add(new TermQuery(new Term(Constants.PSVERSIONID_FIELD_NAME, Long.toString(this.releaseid))), Occur.MUST);

            // pstype
            builder.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), Occur.MUST);

          }
          else {

            // all versions of the URI
            BooleanQuery.Builder versionQuery = new BooleanQuery.Builder();
            // Version entries of a URI use the psid "uriid#version", for example 42#version for
            // URI 42.
            versionQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.uriid) + "#version")), Occur.MUST);
            versionQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, versionType)), Occur.MUST);
            // With only SHOULD clauses, a document matches if either the version branch or the
            // entry branch matches.
            builder.add(versionQuery.build(), Occur.SHOULD);

            // entry
            BooleanQuery.Builder documentQuery = new BooleanQuery.Builder();
            documentQuery.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.uriid))), Occur.MUST);

            if (isDocumentRelease) {
              BooleanQuery.Builder typesQuery = new BooleanQuery.Builder();
              for (String type : Constants.DOCUMENT_PSTYPES) {
                typesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, type)), Occur.SHOULD);
              }
              documentQuery.add(typesQuery.build(), Occur.MUST);
            }
            else { // must be a URL
              // This literal is the same value as Constants.URL_PSTYPE.
              documentQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, "url")), Occur.MUST);
            }

            builder.add(documentQuery.build(), BooleanClause.Occur.SHOULD);
          }
        }
        else {
          builder.add(new TermQuery(new Term(Constants.PSID_FIELD_NAME, Long.toString(this.psid))), Occur.MUST);

          BooleanQuery.Builder typesQuery = new BooleanQuery.Builder();
          for (String type : this.pstypes) {
            typesQuery.add(new TermQuery(new Term(Constants.PSTYPE_FIELD_NAME, type)), Occur.SHOULD);
          }
          // The type list must match; an empty list gives a sub-query with no clauses, which
          // matches nothing, so nothing is deleted.
          builder.add(typesQuery.build(), BooleanClause.Occur.MUST);
        }
        this.query = builder.build();
      }

      return this.query;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("delete-query");
      // The query attribute is written only once toQuery has been called.
      if (this.query != null) {
        xml.attribute("query", this.query.toString());
      }
      xml.closeElement();
    }

  }


}
