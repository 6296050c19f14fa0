/*
 * Moves URIs by collecting their IDs into one move thread that init configures with the
 * destination and the comment groups. process only queues and counts. complete starts the thread
 * and reports it when at least one URI was queued. toLong is also used by URIAddWorkflow to parse
 * assignedto.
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
import com.obvavik.uri.MoveURIThread;

import java.util.Arrays;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The action to move URIs into a destination folder (parameter "destination-uri") or group URI
 * ("destination-guri"), in one background thread like {@link com.obvavik.uri.MoveURI}.
 */
public final class URIMove implements Action<URI> {

  private MoveURIThread thread = null;

  private ActionProcessor<URI> processor = null;

  /**
   * The number of URIs queued by process; complete starts nothing when it is 0.
   */
  private int count = 0;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Checks only the URI itself; the group plays no part.
    return new EditURICheck(uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.processor = parent;
    String groupNameOrID = parent.getParameter("group");
    Group group;
    Member member;
    try {
      group = GroupRule.getGroup(db, groupNameOrID);
      member = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+groupNameOrID, ex);
    }
    if (group == null) throw new ActionException("Invalid group "+groupNameOrID);
    Long destination = toLong(parent.getParameter("destination-uri"));
    Long destinationGURI = toLong(parent.getParameter("destination-guri"));
    // Fails only when both are missing or not numbers. Either one is enough, and both values,
    // including -1, are passed to the thread.
    if (destination == -1L && destinationGURI == -1L)
      throw new ActionException("destination-uri or destination-guri parameter is missing.");
    this.thread = MoveURIThread.newInstance(false, member.getUsername(), group);
    this.thread.setDestinationURIID(destination);
    this.thread.setDestinationGroupURIID(destinationGURI);
    String commentGroups = parent.getParameter("comment-groups");
    if (commentGroups != null && !commentGroups.isEmpty())
      this.thread.setCommentGroups(Arrays.asList(commentGroups.split(",")));
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    this.thread.addURIToMove(uri.getId(), null);
    this.count++;
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // Nothing is started when every URI was denied.
    if (this.count == 0) return;
    ProcessManager.getInstance().start(this.thread);
    this.processor.setThread(this.thread);
    this.thread.toXML(xml);
  }

  /**
   * @return the ID or -1 when the value is missing or not a number.
   */
  static Long toLong(String value) {
    try {
      // For example, "12" gives 12, while "x" and null both give -1.
      return value == null ? -1L : Long.valueOf(value);
    } catch (NumberFormatException ex) {
      return -1L;
    }
  }

}
