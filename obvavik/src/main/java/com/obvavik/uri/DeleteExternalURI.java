package com.obvavik.uri;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DeleteURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Deletes an external URI.
 */
@Requires(group = true, uri = true)
@PublicAPI
public final class DeleteExternalURI implements Generator, SingleCheck {

  /**
   * Returns the permission check required complete this request.
   *
   * @param req the request
   *
   * @throws DatabaseException If thrown by the database during the query.
   */
  @Override
  @ContentPermission(DeleteURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new DeleteURICheck(req.getGroup(), req.getURI());
  }

  /**
   * Delete the specified external URI.
   *
   * <pre>
   * DELETE /uri/XGk8JVWkTQ1/delete
   * </pre>
   *
   * @param req The request
   * @param res The response to send back
   *
   * @throws IOException       If thrown by the transformation.
   * @throws DatabaseException If thrown by the database during the query.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri = req.getURI();
    Database db = req.getDatabase();
    Long id = uri.getId();
    String docid = uri.getDocID();
    String path = uri.getPath();

    // Groups are collected before the delete, while the URI's group links can still be read for
    // the change notification.
    Collection<GroupForURI> gfus = DatabaseQuery.getGroupForURIs(db, id);
    List<Group> groups = new ArrayList<>(gfus.size());
    for (GroupForURI gfu : gfus) {
      groups.add(gfu.getGroup());
    }

    // Update last date for external cross references
    Date now = new Date();

    // External cross references are stamped with the deletion time first, while the URI still
    // exists to find them.
    URIRule.updateLastModifedForXRefs(uri, now, db);

    // Delete external URI
    URIRule.deleteExternalURI(db, uri);

    // Tell ChangesManager about the delete
    ChangesManager.getInstance().deleteURL(db, id, docid, path, groups);

    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // An empty element is the whole success response; failures surface as thrown exceptions.
    xml.emptyElement("uri-delete");
  }

}
