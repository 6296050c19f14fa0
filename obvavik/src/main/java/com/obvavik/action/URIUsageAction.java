/*
 * Base for actions that run one publish engine target over a whole batch in a single request. init
 * resolves the group and the member and requires a project. process only collects URI IDs.
 * complete sends one Publisher run carrying the joined IDs and writes the engine's response as the
 * result. Subclasses supply only the target name.
 */
package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Runs a usage target of the publish engine on the URIs of the batch, like
 * {@link com.obvavik.publish.Start}: the config project comes from the "project" parameter, the
 * URI IDs are sent as "ps-param-uriids" and the engine's response is written as the action result.
 */
abstract class URIUsageAction implements Action<URI> {

  /**
   * The publish engine target and action type.
   */
  private final String target;

  private Group group = null;

  private Member member = null;

  private String project = null;

  /**
   * Filled by process in call order; complete sends the IDs in that order.
   */
  private final List<String> ids = new ArrayList<>();

  URIUsageAction(String target) {
    this.target = target;
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Viewing is enough, since the target only reads the documents.
    return new ViewURICheck(this.group, uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    String groupNameOrID = parent.getParameter("group");
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
      this.member = DatabaseQuery.getMemberById(db, parent.getMemberID());
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+groupNameOrID, ex);
    }
    if (this.group == null) throw new ActionException("Invalid group "+groupNameOrID);
    this.project = parent.getParameter("project");
    // Only an absent project is rejected; an empty value is passed on to the engine.
    if (this.project == null) throw new ActionException("project parameter is missing.");
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    this.ids.add(uri.getId().toString());
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // When no URI was collected, no request is sent and nothing is written.
    if (this.ids.isEmpty()) return;
    Publisher publisher = new Publisher(Publisher.PublisherAction.PUBLISH);
    publisher.setGroup(this.group);
    publisher.setUsername(this.member.getUsername());
    publisher.setUserID(this.member.getId().toString());
    publisher.setUserFirstname(this.member.getFirstName());
    publisher.setUserSurname(this.member.getSurname());
    publisher.setConfigProjectName(this.project);
    // The same name is used both as the action type and as the target.
    publisher.setActionType(this.target);
    publisher.setTarget(this.target);
    // The IDs are sent as a comma-separated list; for example, URIs 12 and 40 give "12,40".
    publisher.setParameter("ps-param-uriids", String.join(",", this.ids));
    // The start time is sent in milliseconds since the epoch.
    publisher.setParameter("ps-started", String.valueOf(System.currentTimeMillis()));
    try {
      publisher.run();
      xml.writeXML(publisher.getResponse());
    } catch (IOException ex) {
      // A failure to run the target or to write its response is reported as a server error.
      throw new ActionException("Failed to run "+this.target+" on the publish engine", ex);
    }
  }

}
