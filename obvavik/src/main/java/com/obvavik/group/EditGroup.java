package com.obvavik.group;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * Handles the editing of a group with the following parameters:
 *
 * <ul>
 *   <li><code>title</code> of the group or project (optional);</li>
 *   <li><code>owner</code> username of the owner (optional);</li>
 *   <li><code>description</code> for the group or project (optional);</li>
 *   <li><code>template</code> the UID of the folder that includes default skeletons (optional);</li>
 *   <li><code>detailstype</code> the type of details documents to be generated for the group (optional);</li>
 *   <li><code>relatedurl</code> a URL associated with the group or project (optional);</li>
 *   <li><code>access</code> how the group can be accessed (optional);</li>
 *   <li><code>commenting</code> who can add comments (optional);</li>
 *   <li><code>moderation</code> who moderates the comments (optional);</li>
 *   <li><code>registration</code> how members are added to the group (optional);</li>
 *   <li><code>defaultrole</code> the default role for newly-added members (optional);</li>
 *   <li><code>defaultnotify</code> the default notification level for members (optional);</li>
 *   <li><code>common</code> whether it is a common project (optional);</li>
 *   <li><code>visibility</code> the visibility of the group in the project (optional);</li>
 *   <li><code>property.x</code> defines a new property with name <code>x</code> to be set to the value;</li>
 * </ul>
 */
@Requires(member = true, group = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class EditGroup implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    // None of these parameters has a default. Null means the setting is left unchanged.
    String  description     = req.getParameter(StandardParameters.description);
    String  title           = req.getParameter(StandardParameters.title);
    String  owner           = req.getParameter(StandardParameters.owner);
    String  visibility      = req.getParameter(StandardParameters.visibility);
    String  template        = req.getParameter(StandardParameters.template);
    String  detailstype     = req.getParameter(StandardParameters.detailstype);
    String  relatedurl      = req.getParameter(StandardParameters.relatedurl);
    String  message         = req.getParameter(StandardParameters.message);
    String  access          = req.getParameter(StandardParameters.access);
    String  commenting      = req.getParameter(StandardParameters.commenting);
    String  moderation      = req.getParameter(StandardParameters.moderation);
    String  registration    = req.getParameter(StandardParameters.registration);
    String  defaultrole     = req.getParameter(StandardParameters.defaultrole);
    String  defaultnotify   = req.getParameter(StandardParameters.defaultnotify);
    // Common and editurls are read as strings so that an absent value can be told apart from
    // false.
    String  common          = req.getParameter(StandardParameters.common);
    String  editurls        = req.getParameter(StandardParameters.editurls);

    Database db = req.getDatabase();
    Group group = req.getGroup();
    Member mem = req.getMember();
    boolean admin = MemberRule.isAdministrator(db, mem);

    GroupMediator mediator;
    try {
      // The mediator carries only the settings supplied. edit applies them to the group.
      mediator = new GroupMediator(db);
      if (description != null) mediator.setDescription(description);
      if (title != null) mediator.setTitle(title);
      if (owner != null) mediator.setOwner(owner);
      if (visibility != null) mediator.setVisibility(visibility);
      if (template != null) mediator.setTemplate(template);
      if (detailstype != null) mediator.setDetailstype(detailstype);
      if (relatedurl != null) mediator.setRelatedurl(relatedurl);
      if (message != null) mediator.setMessage(message);
      if (access != null) mediator.setAccess(access);
      if (commenting != null) mediator.setCommenting(commenting);
      if (moderation != null) mediator.setModeration(moderation);
      if (registration != null) mediator.setRegistration(registration);
      if (defaultrole != null) mediator.setDefaultrole(defaultrole);
      if (defaultnotify != null) mediator.setDefaultnotify(defaultnotify);
      // Boolean.valueOf gives true only for "true", ignoring case. Any other value sets false.
      if (common != null) mediator.setCommon(Boolean.valueOf(common));
      if (editurls != null) mediator.setEditURLs(Boolean.valueOf(editurls));

      // Handle properties
      boolean edit_properties = handleProperties(req, group, mediator, db);

      // Change!
      boolean modified = mediator.edit(group, admin, edit_properties);

      // The commit comes before the change events, so events are only sent for saved edits.
      req.getTransaction().commit();

      // Changes event
      if (modified) {
        // No group or project event is sent when edit reports that nothing changed.
        if (GroupRule.isProject(group)) {
          ChangesManager.getInstance().modifyProject(db, group);
        } else {
          ChangesManager.getInstance().modifyGroup(db, group);
        }
      }
      // Property changes produce their own event, separate from the group event.
      if (edit_properties) {
        ChangesManager.getInstance().modifyGroupProperties(db, group);
      }

    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, GroupErrorID.INVALID_GROUP_SETTING_PARAMETER, ex.getMessage());
      return;
    }

    // Output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject(GroupRule.isProject(group)? "project-modification" : "group-modification");
    out.writeGroup(group, true, true, false);
    out.endObject();
    out.flush();

  }

  /**
   * Modify the group properties where the property name match the
   * parameter.
   *
   * @param req         The request.
   * @param grp         The group.
   * @param mediator    The group mediator object.
   * @param db          The database connection.
   *
   * @return <code>true</code> if the properties have changed.
   *
   * @throws IOException       If the current properties could not be loaded.
   * @throws DatabaseException If the current properties could not be loaded.
   */
  private boolean handleProperties(GeneratorRequest req, Group grp, GroupMediator mediator, Database db)
      throws IOException, DatabaseException {
    Properties current_props = GroupProperties.getOverwritten(db, grp);
    boolean update_properties = false;
    Set<String> pnames = req.getParameters().keySet();
    for (String pname : pnames) {
      if (!pname.startsWith("property.")) continue;
      // 9 is the length of "property.", so "property.x" gives the name "x".
      String propName = pname.substring(9);
      String propValue = req.getParameter(pname);
      // defaultproperty.x=true resets x. The value is dropped even when property.x is also given.
      if ("true".equals(req.getParameter("defaultproperty."+propName))) {
        propValue = null;
      }
      // compare to previous
      String current = current_props.getProperty(propName);
      // A change is flagged whenever the requested value differs from the group's current value
      // for that name.
      if (!Strings.equals(current, propValue)) {
        update_properties = true;
      }
      // A null value is not set on the mediator, so the property falls back to its default.
      if (propValue != null) {
        mediator.setProperty(propName, propValue);
      }
    }
    // Keep current properties not reset to default nor given as parameters
    Enumeration<Object> epnames = current_props.keys();
    // Existing properties that are neither reset nor given are copied into the mediator unchanged.
    while (epnames.hasMoreElements()) {
      String pname = (String)epnames.nextElement();
      // Resetting an existing property always counts as a change, even without a matching
      // property.x parameter.
      if ("true".equals(req.getParameter("defaultproperty."+pname))) {
        update_properties = true;
        continue;
      }
      // Properties given as parameters were already handled in the first loop.
      if (req.getParameter("property."+pname) == null) {
        mediator.setProperty(pname, current_props.getProperty(pname));
      }
    }
    return update_properties;
  }
}
