package com.obvavik.base.rule;

import com.obvavik.base.FoundationException;
import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks the settings of a group or project and creates or changes it.
 *
 * <p>The settings become group flags (see {@link GroupRule}): access "public"/"member",
 * commenting "public"/"authenticated"/"member", moderation "none"/"reviewer"/"all", registration
 * "normal"/"confirm"/"moderated", default role "reviewer"/"contributor"/"guest", default
 * notification "immediate"/"daily"/"weekly"/"none". The visibility is the control group: the
 * group whose members see the group ("public" for everyone).
 */
public final class GroupMediator {

  /** Longest group name. */
  private static final int MAX_NAME_LENGTH = 60;

  private final Database db;

  private @Nullable String projectname;

  private @Nullable String shortname;

  private @Nullable String host;

  private @Nullable Member member;

  private boolean project = false;

  private @Nullable String description;

  private @Nullable String title;

  private @Nullable String owner;

  private @Nullable String visibility;

  private @Nullable String template;

  private @Nullable String detailstype;

  private @Nullable String relatedurl;

  private @Nullable String message;

  private @Nullable String access;

  private @Nullable String commenting;

  private @Nullable String moderation;

  private @Nullable String registration;

  private @Nullable String defaultrole;

  private @Nullable String defaultnotify;

  private @Nullable Boolean common;

  private @Nullable Boolean editURLs;

  private final Properties properties = new Properties();

  /**
   * To change a group.
   */
  public GroupMediator(Database db) {
    this.db = db;
  }

  /**
   * To create a group or project.
   *
   * @param projectname the parent project (null for a top-level project)
   * @param shortname   the name of the group in the project
   * @param description the description
   * @param host        the host of the group's documents (null for the site host)
   * @param member      the member made manager of the new group (may be null)
   */
  public GroupMediator(Database db, @Nullable String projectname, @Nullable String shortname,
      @Nullable String description, @Nullable String host, @Nullable Member member) {
    this.db = db;
    this.projectname = projectname;
    this.shortname = shortname;
    this.description = description;
    this.host = host;
    this.member = member;
  }

  public void setProject(boolean project) {
    this.project = project;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  public void setTitle(@Nullable String title) {
    this.title = title;
  }

  public void setOwner(@Nullable String owner) {
    this.owner = owner;
  }

  public void setVisibility(@Nullable String visibility) {
    this.visibility = visibility;
  }

  public void setTemplate(@Nullable String template) {
    this.template = template;
  }

  public void setDetailstype(@Nullable String detailstype) {
    this.detailstype = detailstype;
  }

  public void setRelatedurl(@Nullable String relatedurl) {
    this.relatedurl = relatedurl;
  }

  public void setMessage(@Nullable String message) {
    this.message = message;
  }

  public void setAccess(@Nullable String access) {
    this.access = access;
  }

  public void setCommenting(@Nullable String commenting) {
    this.commenting = commenting;
  }

  public void setModeration(@Nullable String moderation) {
    this.moderation = moderation;
  }

  public void setRegistration(@Nullable String registration) {
    this.registration = registration;
  }

  public void setDefaultrole(@Nullable String defaultrole) {
    this.defaultrole = defaultrole;
  }

  public void setDefaultnotify(@Nullable String defaultnotify) {
    this.defaultnotify = defaultnotify;
  }

  public void setCommon(boolean common) {
    this.common = common;
  }

  public void setCommon(@Nullable Boolean common) {
    this.common = common;
  }

  public void setEditURLs(boolean editURLs) {
    this.editURLs = editURLs;
  }

  public void setEditURLs(@Nullable Boolean editURLs) {
    this.editURLs = editURLs;
  }

  public void setProperty(String name, String value) {
    this.properties.setProperty(name, value);
  }

  /**
   * Creates the group or project.
   *
   * @param admin whether the member is an administrator (only administrators set owners and common groups)
   * @return the new group
   * @throws FoundationException with the message to report if a setting is invalid
   */
  public Group create(boolean admin) throws FoundationException {
    String sname = this.shortname != null ? this.shortname.trim() : "";
    if (sname.isEmpty() || sname.indexOf('-') != -1 || !GroupRule.isValidGroupName(sname))
      throw new FoundationException("Invalid name '" + sname + "': use letters, digits and underscores only, not a reserved name.");
    if (this.description == null || this.description.trim().isEmpty())
      throw new FoundationException("A description is required.");
    String name = this.projectname != null ? this.projectname + '-' + sname : sname;
    if (!this.project && this.projectname == null)
      throw new FoundationException("The projectname must be specified if creating a group");
    if (!GroupRule.isValidGroupName(name) || name.length() > MAX_NAME_LENGTH)
      throw new FoundationException("Invalid group name '" + name + "'.");
    checkAdmin(admin);
    try {
      if (DatabaseQuery.getGroupByName(this.db, name) != null)
        throw new FoundationException("A group named '" + name + "' already exists.");
      Group parent = null;
      if (this.projectname != null) {
        parent = DatabaseQuery.getGroupByName(this.db, this.projectname);
        if (parent == null || !GroupRule.isProject(parent) || GroupRule.isArchived(parent))
          throw new FoundationException("The project '" + this.projectname + "' does not exist.");
      }
      String flags = toFlags(this.project ? "f" : "");
      String ownerDirectory = this.template != null ? this.template
          : parent == null ? name : parent.getOwnerDirectory() != null ? parent.getOwnerDirectory() : parent.getName();
      Group group = GroupRule.createGroup(this.db, name, this.description.trim(), flags, ownerDirectory, this.host, this.member);
      group.setTitle(this.title);
      group.setControlGroupName(this.visibility);
      group.setOwner(this.owner != null ? this.owner : parent == null ? name : parent.getOwner() != null ? parent.getOwner() : parent.getName());
      group.setMessage(this.message);
      group.setDetailsForm(this.detailstype);
      group.setHomeURL(checkURL(this.relatedurl));
      if (!this.properties.isEmpty()) GroupProperties.set(this.db, group, this.properties);
      return group;
    } catch (IOException ex) {
      throw new FoundationException("Unable to save the properties of group " + name, ex);
    } catch (DatabaseException ex) {
      throw new FoundationException("Unable to create group " + name + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Applies the settings given to the group.
   *
   * @param admin          whether the member is an administrator
   * @param editProperties whether the properties given replace those of the group
   * @return true if the group was modified
   * @throws FoundationException with the message to report if a setting is invalid
   */
  public boolean edit(Group group, boolean admin, boolean editProperties) throws FoundationException {
    checkAdmin(admin);
    String flags = toFlags(group.getFlags());
    boolean modified = !Objects.equals(flags, group.getFlags());
    if (modified) group.setFlags(flags);
    if (this.description != null && !this.description.trim().isEmpty() && !this.description.equals(group.getDescription())) {
      group.setDescription(this.description.trim());
      modified = true;
    }
    if (this.title != null && !this.title.equals(group.getTitle())) {
      group.setTitle(this.title);
      modified = true;
    }
    if (this.visibility != null && !this.visibility.equals(group.getControlGroupName())) {
      group.setControlGroupName(this.visibility);
      modified = true;
    }
    if (this.owner != null && !this.owner.equals(group.getOwner())) {
      group.setOwner(this.owner);
      modified = true;
    }
    if (this.template != null && !this.template.equals(group.getOwnerDirectory())) {
      group.setOwnerDirectory(this.template);
      modified = true;
    }
    if (this.detailstype != null && !this.detailstype.equals(group.getDetailsForm())) {
      group.setDetailsForm(this.detailstype);
      modified = true;
    }
    if (this.relatedurl != null && !this.relatedurl.equals(group.getHomeURL())) {
      group.setHomeURL(checkURL(this.relatedurl));
      modified = true;
    }
    if (this.message != null && !this.message.equals(group.getMessage())) {
      group.setMessage(this.message);
      modified = true;
    }
    if (editProperties) {
      try {
        GroupProperties.set(this.db, group, this.properties);
      } catch (IOException ex) {
        throw new FoundationException("Unable to save the properties of group " + group.getName(), ex);
      }
    }
    return modified;
  }

  private void checkAdmin(boolean admin) throws FoundationException {
    if (!admin && (this.owner != null || Boolean.TRUE.equals(this.common)))
      throw new FoundationException("Only administrators can set the owner or make a group common.");
  }

  private static @Nullable String checkURL(@Nullable String url) throws FoundationException {
    if (url == null || url.isEmpty()) return null;
    try {
      return new URL(url).toString();
    } catch (MalformedURLException ex) {
      throw new FoundationException("The related URL '" + url + "' is not valid.");
    }
  }

  /**
   * @param current the current flags
   * @return the flags with the settings given applied
   * @throws FoundationException if a setting has an invalid value
   */
  private String toFlags(@Nullable String current) throws FoundationException {
    String flags = current != null ? current : "";
    flags = choose(flags, "access", this.access, new String[] {"member", "public"}, "\0p");
    flags = choose(flags, "commenting", this.commenting, new String[] {"member", "public", "authenticated"}, "\0al");
    flags = choose(flags, "moderation", this.moderation, new String[] {"none", "reviewer", "all"}, "\0mx");
    flags = choose(flags, "registration", this.registration, new String[] {"normal", "confirm", "moderated"}, "\0cr");
    flags = choose(flags, "defaultrole", this.defaultrole, new String[] {"reviewer", "contributor", "guest"}, "\0tg");
    flags = choose(flags, "defaultnotify", this.defaultnotify, new String[] {"immediate", "daily", "weekly", "none"}, "\0ykn");
    if (this.common != null) flags = this.common ? Flags.add(flags, 'o') : nonNull(Flags.remove(flags, 'o'));
    if (this.editURLs != null) flags = this.editURLs ? Flags.add(flags, 'u') : nonNull(Flags.remove(flags, 'u'));
    return flags;
  }

  /**
   * Sets the flag of the value among the flags of the setting (the first value has no flag).
   */
  private static String choose(String flags, String setting, @Nullable String value, String[] values, String letters)
      throws FoundationException {
    if (value == null) return flags;
    int index = -1;
    for (int i = 0; i < values.length; i++) {
      if (values[i].equalsIgnoreCase(value.trim())) index = i;
    }
    if (index == -1) throw new FoundationException("Invalid " + setting + " '" + value + "'.");
    String result = flags;
    for (int i = 1; i < letters.length(); i++) result = nonNull(Flags.remove(result, letters.charAt(i)));
    return index == 0 ? result : Flags.add(result, letters.charAt(index));
  }

  private static String nonNull(@Nullable String flags) {
    return flags != null ? flags : "";
  }

}
