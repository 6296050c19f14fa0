/*
 * Validates the non-folder documents of a batch in one background ValidateThread. init creates the
 * thread with the group, the schema parameter and the failuresonly flag. process queues each
 * non-folder URI and counts it. complete starts the thread and writes its details only when
 * something was queued.
 */
package com.obvavik.action;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.uri.ValidateThread;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The action to validate documents against a schema (parameter "schema"), in one background thread
 * like {@link com.obvavik.uri.ValidateFolder}; folders are skipped.
 */
public final class URIValidate implements Action<URI> {

  private Group group = null;

  private ValidateThread thread = null;

  private ActionProcessor<URI> processor = null;

  /**
   * The number of documents queued; folders are not counted.
   */
  private int count = 0;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Needs edit rights in the group resolved by init.
    return new EditURICheck(this.group, uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.processor = parent;
    String groupNameOrID = parent.getParameter("group");
    Member member;
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
      member = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+groupNameOrID, ex);
    }
    if (this.group == null) throw new ActionException("Invalid group "+groupNameOrID);
    // The schema parameter is passed as it is, even when absent.
    this.thread = ValidateThread.newInstance(member.getUsername(), this.group, parent.getParameter("schema"));
    // Only the exact value "true" turns the flag on; an absent value or "TRUE" leaves it off.
    this.thread.setFailuresOnly("true".equals(parent.getParameter("failuresonly")));
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    if (!"folder".equals(uri.getType())) {
      this.thread.addURIToValidate(uri.getId());
      this.count++;
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // A batch of only folders, or of only denied URIs, starts no thread and writes no XML.
    if (this.count == 0) return;
    ProcessManager.getInstance().start(this.thread);
    this.processor.setThread(this.thread);
    this.thread.toXML(xml);
  }

}
