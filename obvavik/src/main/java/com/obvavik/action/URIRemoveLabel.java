/*
 * Removes a comma-separated list of labels from each URI in a batch. Each removal adds a history
 * XLink, sets the last-modified date, commits, and reports the change in a named batch. The group
 * parameter is optional. When given, the change is reported to that group alone; otherwise it goes
 * to every group of the URI. An external URI is permitted only when a group was given.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The action to remove labels from a URI (the reverse of {@link URIAddLabel}).
 */
public final class URIRemoveLabel implements Action<URI> {

  private String[] labels = null;

  private Member _author = null;

  /**
   * Set in init before startBatch and reused by process and complete, so all three calls use the
   * same batch.
   */
  private String _batch = null;

  private Group group = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // As for adding labels, an external URI needs the group parameter.
    if (URIs.isExternal(uri)) {
      // Without a group there is nothing to check an external URI against, so it is refused.
      if (group == null) return new ForbiddenCheck();
      return new EditURICheck(group);
    } else
      return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    String groupNameOrID = parent.getParameter("group");
    // Unlike the other actions, a missing group is allowed; only a group that is given but unknown
    // is rejected.
    if (groupNameOrID != null) {
      try {
        this.group = GroupRule.getGroup(db, groupNameOrID);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group "+groupNameOrID, e);
      }
      if (this.group == null) throw new ActionException("Invalid group "+groupNameOrID);
    }
    String labelsList = parent.getParameter("labels");
    // A missing labels parameter is a client error, since the message is given without a cause.
    if (labelsList == null) throw new ActionException("Failed to load labels parameter.");
    this.labels = Strings.split(labelsList, ',');
    try {
      this._author = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load member: "+ex.getMessage(), ex);
    }
    this._batch = "Removing labels from documents";
    // Opened only after the labels and the author have loaded.
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    try {
      xml.openElement("action", true);
      try {
        // The label removal, the history XLink and the new date are committed together before
        // modifyURI, so the recorded change matches stored data.
        Labels.removeLabels(uri, this.labels);
        URIRule.addURIHistoryXLink(uri, this._author, db);
        uri.setLastModified(new Date());
        tr.commitAndStart();
        ChangesManager.getInstance().modifyURI(db, this._batch, uri,
            this.group != null ? Collections.singleton(this.group) : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()));
        xml.element("status", "success");
        URIXMLPrinter.toXML(uri, xml);
      } catch (QueryFailedException e) {
        ActionUtils.xmlError(xml, "Failed to run a database query", e);
      } catch (DatabaseException e) {
        ActionUtils.xmlError(xml, "Error while accessing the database", e);
      } finally {
        // Runs on success and after a caught database error alike, so each URI gets exactly one
        // closed element.
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write XML response", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // Closes the batch that init opened.
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

}
