package com.obvavik.base.serial;

import com.obvavik.base.generator.StatisticsCollector;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.SubGroupRole;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.util.Medias;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output printer for generators: prints the objects of the model (groups, members, URIs,
 * comments, ...) in the same way whatever the output type (XML, JSON or CSV), by decorating the
 * printer of that output type.
 *
 * <p>Methods with a <code>close</code> argument leave the object open when it is
 * <code>false</code>, so that the caller can add to it before calling {@link #endObject()}.
 */
public final class UniversalPrinter implements OutputPrinter, AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UniversalPrinter.class);

  /**
   * The printer for the output type.
   */
  private final OutputPrinter out;

  /**
   * The output type.
   */
  private final OutputType type;

  /**
   * The writer when this printer prints to a string (newWriter(OutputType)).
   */
  private final Writer writer;

  /**
   * Number of objects and collections open, closed by close().
   */
  private int open = 0;

  private final List<Boolean> openIsObject = new ArrayList<>();

  /**
   * @param out The printer to print to
   */
  public UniversalPrinter(OutputPrinter out) {
    this(out, typeOf(out), null);
  }

  private UniversalPrinter(OutputPrinter out, OutputType type, Writer writer) {
    this.out = out;
    this.type = type;
    this.writer = writer;
  }

  /**
   * @return a printer printing to a string returned by {@link #toString()}
   */
  public static UniversalPrinter newWriter(OutputType type) {
    StringWriter sw = new StringWriter();
    return newWriter(sw, type);
  }

  /**
   * @return a printer printing to the writer in the specified output type
   */
  public static UniversalPrinter newWriter(StringWriter writer, OutputType type) {
    return newWriter((Writer) writer, type);
  }

  /**
   * @return a printer printing to the writer in the specified output type
   */
  public static UniversalPrinter newWriter(PrintWriter writer, OutputType type) {
    return newWriter((Writer) writer, type);
  }

  /**
   * @return a printer printing to the writer in the specified output type
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    OutputPrinter printer;
    if (type == OutputType.JSON) printer = new JSONOutputPrinter(writer);
    else if (type == OutputType.CSV) printer = new CSVOutputPrinter(writer);
    else printer = new XMLOutputPrinter(writer);
    return new UniversalPrinter(printer, type == OutputType.JSON || type == OutputType.CSV ? type : OutputType.XML, writer);
  }

  /**
   * @return the output type of this printer
   */
  public OutputType getType() {
    return this.type;
  }

  /**
   * Defines how objects are printed in CSV: each object with the name is a row, with the columns
   * given (field path to column header, for example "member.email" to "Email").
   * Ignored for other output types.
   */
  public void setCSVOutput(String name, Map<String, String> columns) {
    if (this.out instanceof CSVOutputPrinter) ((CSVOutputPrinter) this.out).setOutput(name, columns);
  }

  /**
   * Defines the CSV columns holding date times, which are printed in a spreadsheet friendly format.
   * Ignored for other output types.
   */
  public void setCSVDateTimeFields(List<String> fields) {
    if (this.out instanceof CSVOutputPrinter) ((CSVOutputPrinter) this.out).setDateTimeFields(fields);
  }

  // OutputPrinter
  // ---------------------------------------------------------------------------------------------

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
    push(true);
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    this.out.startObject(name, option);
    push(true);
  }

  @Override
  public void endObject() {
    this.out.endObject();
    pop();
  }

  @Override
  public void startCollection(String name) {
    this.out.startCollection(name);
    push(false);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
    push(false);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
    pop();
  }

  @Override
  public void field(String name, String value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, Object value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void field(String name, boolean value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, int value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, long value) {
    this.out.field(name, value);
  }

  /**
   * Prints nothing when the value is <code>null</code>.
   */
  public void field(String name, Integer value) {
    if (value != null) this.out.field(name, value.intValue());
  }

  @Override
  public void field(String name, String[] values) {
    this.out.field(name, values);
  }

  /**
   * Flushes the output.
   */
  public void flush() {
    if (this.out instanceof XMLOutputPrinter) ((XMLOutputPrinter) this.out).flush();
    else if (this.out instanceof JSONOutputPrinter) ((JSONOutputPrinter) this.out).flush();
    else if (this.out instanceof CSVOutputPrinter) ((CSVOutputPrinter) this.out).flush();
    if (this.writer != null) {
      try {
        this.writer.flush();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  /**
   * Closes the objects and collections still open and flushes the output (the underlying writer
   * stays open).
   */
  @Override
  public void close() {
    while (this.open > 0) {
      if (this.openIsObject.get(this.open - 1)) endObject();
      else endCollection();
    }
    flush();
  }

  /**
   * @return what was printed when this printer prints to a string or to a printer which does
   */
  @Override
  public String toString() {
    flush();
    if (this.writer instanceof StringWriter) return this.writer.toString();
    return this.out.toString();
  }

  // Generic objects
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints an object which can print itself.
   */
  public void write(UniversallyPrintable printable) {
    printable.print(this);
  }

  /**
   * Prints the statistics of the generators.
   */
  public void write(StatisticsCollector collector) {
    startObject("statistics");
    field("since", ISO8601.DATETIME.format(collector.since()));
    startCollection("generators", CollectionOption.JSON_ONLY);
    for (Map.Entry<String, StatisticsCollector.Statistics> e : collector.statistics().entrySet()) {
      StatisticsCollector.Statistics s = e.getValue();
      startObject("generator");
      field("class", e.getKey());
      field("count", s.count());
      field("errors", s.errors());
      field("total", s.total());
      field("min", s.min());
      field("max", s.max());
      field("average", s.average());
      endObject();
    }
    endCollection();
    endObject();
  }

  /**
   * Prints a background process (thread) and its status.
   */
  public void write(ProcessThread thread) {
    startObject("thread");
    field("id", thread.getThreadID());
    field("username", thread.getUsername());
    if (thread.getGroupID() != null) field("groupid", thread.getGroupID().longValue());
    field("status", thread.hasError() ? "error" : thread.wasCancelled() ? "cancelled" : "running");
    if (thread.hasError() && thread.getFailMessage() != null) field("message", thread.getFailMessage());
    thread.writeThreadElements(this);
    endObject();
  }

  // Groups
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints the group and closes it.
   */
  public void writeGroup(Group group) {
    writeGroup(group, true, false, false);
  }

  /**
   * @param group   The group
   * @param close   Whether to close the object
   * @param details Whether to include the details (owner, message, home URL, folder)
   * @param project Whether to include the project of a group
   */
  public void writeGroup(Group group, boolean close, boolean details, boolean project) {
    startObject("group");
    groupFields(group, details, -1);
    if (details) field("message", group.getMessage(), FieldOption.XML_ELEMENT);
    if (project) project(group);
    if (close) endObject();
  }

  private void project(Group group) {
    if (group.getName().indexOf('-') > 0) {
      startObject("project");
      field("name", group.getName().substring(0, group.getName().indexOf('-')));
      endObject();
    }
  }

  /**
   * As {@link #writeGroup(Group, boolean, boolean, boolean)} with the number of members of the group.
   */
  public void writeGroup(Group group, boolean close, boolean details, boolean project, Database db) {
    int members = -1;
    try {
      members = DatabaseQuery.getMemberForGroupsByGroupId(db, group.getId()).size();
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to count the members of group {}", group.getName(), ex);
    }
    startObject("group");
    groupFields(group, details, members);
    if (details) field("message", group.getMessage(), FieldOption.XML_ELEMENT);
    if (project) project(group);
    if (close) endObject();
  }

  /**
   * Prints the fields of the group in the current object.
   *
   * @param group   The group
   * @param details Whether to include the details (owner, message, home URL, folder)
   */
  public void fields(Group group, boolean details) {
    groupFields(group, details, -1);
    if (details) field("message", group.getMessage(), FieldOption.XML_ELEMENT);
  }

  private void groupFields(Group group, boolean details, int members) {
    field("id", group.getId().longValue());
    field("name", group.getName());
    field("description", group.getDescription());
    field("title", group.getTitle());
    field("flags", group.getFlags());
    if (members >= 0) field("members", members);
    if (details) {
      field("owner", group.getOwner());
      field("homeurl", group.getHomeURL());
      field("ownerdirectory", group.getOwnerDirectory());
      field("detailsform", group.getDetailsForm());
    }
  }

  /**
   * Prints the subgroup relationship.
   */
  public void writeSubgroup(GroupForGroup subgroup) {
    startObject("subgroup");
    field("id", subgroup.getId().longValue());
    field("listed", Boolean.TRUE.equals(subgroup.getListed()));
    field("notification", subgroup.getNotification());
    SubGroupRole role = SubGroupRole.forFlags(subgroup.getRoleFlags());
    if (role != null) field("role", role.role().attribute());
    writeGroup(subgroup.getMemberGroup());
    endObject();
  }

  // Group folders
  // ---------------------------------------------------------------------------------------------

  /**
   * @param guri  The group folder
   * @param close Whether to close the object
   * @param db    The database (for the groups sharing the folder)
   */
  public void writeGroupFolder(GroupURI guri, boolean close, Database db) {
    boolean shared = false;
    try {
      shared = GroupURIRule.isShared(db, guri);
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load the groups of group folder {}", guri.getId(), ex);
    }
    groupFolder(guri, shared);
    if (close) endObject();
  }

  /**
   * @param guri   The group folder
   * @param close  Whether to close the object
   * @param shared Whether the folder is shared with other groups (computed when <code>null</code>)
   */
  public void writeGroupFolder(GroupURI guri, boolean close, Boolean shared) {
    groupFolder(guri, shared != null ? shared.booleanValue() : guri.getGroupsCol().size() > 1);
    if (close) endObject();
  }

  private void groupFolder(GroupURI guri, boolean shared) {
    startObject("groupfolder");
    field("id", guri.getId().longValue());
    field("scheme", guri.getScheme());
    if (guri.getHost() != null) field("host", guri.getHost().getName());
    if (guri.getPort() != null) field("port", guri.getPort().intValue());
    field("path", guri.getPath());
    field("external", guri.isExternal());
    field("shared", shared);
  }

  /**
   * Prints the groups sharing the folder that the user belongs to, and how many others share it.
   */
  public void writeGroupFolderSharingDetails(GroupURI guri, UserDetails user, Database db) {
    sharing(guri.getGroupsCol(), user);
  }

  // Members
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints the member and closes it.
   */
  public void writeMember(Member member) {
    writeMember(member, true);
  }

  /**
   * @param member The member
   * @param close  Whether to close the object
   */
  public void writeMember(Member member, boolean close) {
    member(member, "member", true, false);
    if (close) endObject();
  }

  /**
   * Prints the member as an object with the specified name and closes it.
   *
   * @param member  The member
   * @param details Whether to include the email and account details
   * @param name    The name of the object, for example "author"
   * @param extra   Not used
   */
  public void writeMember(Member member, boolean details, String name, Object extra) {
    member(member, name, details, false);
    endObject();
  }

  /**
   * @param member  The member
   * @param close   Whether to close the object
   * @param details Whether to include the email and account details
   * @param name    The name of the object
   * @param extra   Not used
   * @param admin   Whether the member is an administrator
   */
  public void writeMember(Member member, boolean close, boolean details, String name, Object extra, boolean admin) {
    member(member, name, details, admin);
    if (close) endObject();
  }

  private void member(Member member, String name, boolean details, boolean admin) {
    startObject(name);
    if (admin) field("admin", true);
    field("id", member.getId().longValue());
    field("username", member.getUsername());
    field("firstname", member.getFirstName());
    field("surname", member.getSurname());
    if (details) {
      field("email", member.getEmail());
      field("status", member.getActivated() != null ? "activated" : "unactivated");
      date("created", member.getCreated());
      date("activated", member.getActivated());
      date("lastlogin", member.getLastLogin());
      date("lastpasswordchange", member.getLastPasswordChange());
      if (member.getExternalUserId() != null) field("externalid", member.getExternalUserId());
    }
    field("fullname", fullname(member), FieldOption.XML_ELEMENT);
  }

  /**
   * Prints the members who edited the content of the edit: its author and the member who
   * modified it last.
   */
  public void writeEditMembers(XLink edit) {
    if (edit.getMember() != null) writeMember(edit.getMember(), false, "author", null);
    else author(edit, false);
    if (edit.getModifiedBy() != null) writeMember(edit.getModifiedBy(), false, "modifiedby", null);
  }

  /**
   * Prints an authenticator (multi-factor authentication) of a member.
   */
  public void writeAuthenticator(Authenticator authenticator) {
    startObject("authenticator");
    field("id", authenticator.getId().longValue());
    field("type", authenticator.getType());
    field("name", authenticator.getName());
    field("verified", authenticator.isVerified());
    date("created", authenticator.getCreated());
    date("lastused", authenticator.getLastUsed());
    endObject();
  }

  // Memberships
  // ---------------------------------------------------------------------------------------------

  /**
   * What a membership includes.
   */
  public enum MembershipFormatOption {
    /** The group and the member */
    GROUP_AND_MEMBER,
    /** The member only */
    MEMBER_ONLY,
    /** The group only */
    GROUP_ONLY
  }

  /**
   * Prints the membership with its group and member and the details visible to the group.
   */
  public void writeMembership(Membership membership, MemberDetailsConfig config, Object extra, Database db) {
    writeMembership(membership, MembershipFormatOption.GROUP_AND_MEMBER, config, MemberDetailsConfig.Visibility.GROUP, db);
  }

  /**
   * @param membership The membership
   * @param option     What to include
   * @param config     The configuration of the member details (<code>null</code> for no details)
   * @param visibility Who the details are printed for
   * @param db         The database
   */
  public void writeMembership(Membership membership, MembershipFormatOption option, MemberDetailsConfig config,
      MemberDetailsConfig.Visibility visibility, Database db) {
    MemberForGroup mfg = null;
    try {
      // Without a database, the membership as loaded
      mfg = db == null ? membership.getMemberForGroup() : DatabaseQuery.getMemberForGroupById(db, membership.getMemberForGroupID());
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load membership {}", membership.getMemberForGroupID(), ex);
    }
    startObject("membership");
    field("id", membership.getMemberForGroupID());
    if (mfg != null) {
      field("listed", Boolean.TRUE.equals(mfg.getListed()));
      field("notification", mfg.getNotification());
      field("status", status(mfg.getEditorFlags()).toString());
      date("created", mfg.getCreated());
    }
    Role role = membership.getRole();
    if (role != null) field("role", role.attribute());
    if (membership.isSubGroupMember()) field("subgroups", membership.getSubgroupsAsString());
    if (option != MembershipFormatOption.GROUP_ONLY && mfg != null) writeMember(mfg.getMember());
    if (option != MembershipFormatOption.MEMBER_ONLY) writeGroup(membership.getGroup());
    if (config != null && mfg != null && mfg.getMemberGroupDetails() != null) {
      writeMembershipDetails(config, mfg.getMemberGroupDetails(), visibility);
    }
    endObject();
  }

  /**
   * Prints the member details fields defined by the configuration and visible (none without
   * configuration, no values without details).
   */
  public void writeMembershipDetails(MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) {
    startObject("details");
    startCollection("fields", CollectionOption.JSON_ONLY);
    for (int i = 1; config != null && i <= 15; i++) {
      if (config.isDefined(i) && config.isVisibleTo(i, visibility)) {
        MemberDetailsConfig.FieldConfig fc = config.getFieldConfig(i);
        startObject("field");
        field("position", i);
        field("name", fc.name());
        field("title", fc.getTitle());
        String value = details != null ? details.getField(i) : null;
        field("value", value, FieldOption.XML_TEXT);
        endObject();
        // For the CSV column "details.[name]"
        if (this.type == OutputType.CSV) field(fc.name(), value);
      }
    }
    endCollection();
    endObject();
  }

  // URIs
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints the URI and closes it.
   */
  public void writeURI(URI uri) {
    writeURI(uri, true);
  }

  /**
   * @param uri   The URI
   * @param close Whether to close the object
   */
  public void writeURI(URI uri, boolean close) {
    startObject("uri");
    uriFields(uri);
    if (close) endObject();
  }

  /**
   * As {@link #writeURI(URI, boolean)} with the group folders of the URI.
   */
  public void writeURI(URI uri, boolean close, Database db) {
    startObject("uri");
    uriFields(uri);
    startCollection("groupfolders");
    for (GroupURI guri : uri.getGroupURIsCol()) {
      writeGroupFolder(guri, true, (Boolean) null);
    }
    endCollection();
    if (close) endObject();
  }

  /**
   * Prints the external URI and closes it.
   */
  public void writeExternalURI(URI uri, GroupForURI gfu) {
    writeExternalURI(uri, gfu, true);
  }

  /**
   * @param uri   The external URI
   * @param gfu   Its properties for a group (<code>null</code> for none)
   * @param close Whether to close the object
   */
  public void writeExternalURI(URI uri, GroupForURI gfu, boolean close) {
    startObject("externaluri");
    uriFields(uri);
    if (gfu != null) {
      startObject("group");
      if (gfu.getGroup() != null) {
        field("id", gfu.getGroup().getId().longValue());
        field("name", gfu.getGroup().getName());
      }
      field("title", gfu.getTitle());
      field("description", gfu.getDescription());
      field("labels", gfu.getLabels());
      field("archived", gfu.isArchived());
      field("folder", gfu.isFolder());
      date("created", gfu.getCreated());
      date("modified", gfu.getModified());
      endObject();
    }
    if (close) endObject();
  }

  /**
   * Prints the groups the external URI is shared with that the user belongs to.
   */
  public void writeExternalURISharingDetails(Long id, UserDetails user, Database db) {
    List<Group> groups = new ArrayList<>();
    try {
      for (GroupForURI gfu : DatabaseQuery.getGroupForURIs(db, id)) {
        if (gfu.getGroup() != null) groups.add(gfu.getGroup());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load the groups of URI {}", id, ex);
    }
    sharing(groups, user);
  }

  /**
   * Prints the groups the URI is shared with (through its group folders) that the user belongs to.
   */
  public void writeURISharingDetails(Long id, UserDetails user, Database db) {
    List<Group> groups = new ArrayList<>();
    try {
      URI uri = DatabaseQuery.getURIById(db, id);
      if (uri != null) {
        for (GroupURI guri : uri.getGroupURIsCol()) {
          for (Group g : guri.getGroupsCol()) {
            if (!groups.contains(g)) groups.add(g);
          }
        }
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Unable to load URI {}", id, ex);
    }
    sharing(groups, user);
  }

  private void uriFields(URI uri) {
    field("id", uri.getId().longValue());
    field("scheme", uri.getScheme());
    if (uri.getHost() != null) field("host", uri.getHost().getName());
    if (uri.getPort() != null) field("port", uri.getPort().intValue());
    field("path", uri.getPath());
    field("decodedpath", uri.getDecodedPath());
    field("mediatype", uri.getType());
    field("docid", uri.getDocID());
    if (uri.getSize() != null) field("size", uri.getSize().longValue());
    field("external", Boolean.TRUE.equals(uri.getExternal()));
    if (uri.isFolder()) field("folder", true);
    if (uri.isArchived()) field("archived", true);
    date("created", uri.getDateCreated());
    date("modified", uri.getLastModified());
    date("archiveddate", uri.getDateArchived());
    field("labels", uri.getLabels() != null && !uri.getLabels().isEmpty() ? uri.getLabels().split(",") : null);
    field("title", uri.getDisplayTitle(), FieldOption.XML_ELEMENT);
    field("description", uri.getDescription(), FieldOption.XML_ELEMENT);
  }

  private void sharing(Collection<Group> groups, UserDetails user) {
    List<Group> visible = new ArrayList<>();
    for (Group g : groups) {
      if (user != null && user.getFlags(g.getName()) != null) visible.add(g);
    }
    startObject("sharing");
    field("othergroups", groups.size() - visible.size());
    startCollection("groups", CollectionOption.JSON_ONLY);
    for (Group g : visible) {
      startObject("group");
      field("id", g.getId().longValue());
      field("name", g.getName());
      endObject();
    }
    endCollection();
    endObject();
  }

  // Hosts and webhooks
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints the host with its aliases.
   */
  public void writeHost(Host host) {
    startObject("host");
    field("id", host.getId().longValue());
    field("name", host.getName());
    field("external", host.isExternal());
    field("virtual", host.isVirtual());
    startCollection("aliases");
    for (com.obvavik.db.model.HostAlias alias : host.getHostAliasesCol()) {
      startObject("alias");
      field("id", alias.getId().longValue());
      field("name", alias.getName());
      endObject();
    }
    endCollection();
    endObject();
  }

  /**
   * Prints the webhook.
   */
  public void writeWebhook(Webhook webhook) {
    startObject("webhook");
    field("id", webhook.getId().longValue());
    field("name", webhook.getName());
    field("url", webhook.getURL());
    field("format", webhook.getFormat().name());
    field("object", webhook.getObject().name());
    field("status", webhook.getStatus().name());
    field("server", Boolean.TRUE.equals(webhook.getServer()));
    field("insecuressl", Boolean.TRUE.equals(webhook.getInsecureSSL()));
    date("created", webhook.getDateCreated());
    date("modified", webhook.getDateModified());
    field("events", webhook.getEventsCol().toArray(new String[0]));
    field("projects", webhook.getProjectsCol().toArray(new String[0]));
    field("groups", webhook.getGroupsCol().toArray(new String[0]));
    if (webhook.getClient() != null) {
      startObject("client");
      field("id", webhook.getClient().getId().longValue());
      field("identifier", webhook.getClient().getIdentifier());
      field("name", webhook.getClient().getName());
      endObject();
    }
    endObject();
  }

  // Comments, discussions, versions and workflows
  // ---------------------------------------------------------------------------------------------

  /**
   * Prints the comment with its author, content and the URI it is attached to.
   */
  public void writeComment(XLink xl) {
    comment(xl, null, true, false, true, false, null);
    endObject();
  }

  /**
   * @param xl          The comment
   * @param db          The database
   * @param extra       Not used
   * @param groups      Not used
   * @param content     Whether to include the content
   * @param attachments Whether to include the attachments
   * @param context     Whether to include the URI the comment is attached to
   * @param emails      Whether to include the emails of the author and assignee
   */
  public void writeComment(XLink xl, Database db, Object extra, Object groups, boolean content, boolean attachments, boolean context, boolean emails) {
    comment(xl, null, content, attachments, context, emails, null);
    endObject();
  }

  /**
   * As {@link #writeComment(XLink, Database, Object, Object, boolean, boolean, boolean, boolean)}.
   */
  public void writeComment(XLink xl, Database db, Object extra, Object groups, boolean content, boolean attachments, boolean context, boolean emails, Object extra2) {
    comment(xl, null, content, attachments, context, emails, null);
    endObject();
  }

  /**
   * As {@link #writeComment(XLink, Database, Object, Object, boolean, boolean, boolean, boolean)}
   * with the groups of the comment among those specified and, with user details, only the groups
   * the user belongs to.
   */
  public void writeComment(XLink xl, Database db, Object extra, Collection<Group> groups, boolean content, boolean attachments,
      boolean context, boolean emails, Object extra2, UserDetails user) {
    comment(xl, groups, content, attachments, context, emails, user);
    endObject();
  }

  private void comment(XLink xl, Collection<Group> groups, boolean content, boolean attachments, boolean context, boolean emails, UserDetails user) {
    startObject("comment");
    field("id", xl.getId().longValue());
    field("contentrole", xl.getContentRole());
    field("type", xl.getType());
    field("status", xl.getStatus());
    field("priority", xl.getPriority());
    date("created", xl.getDate());
    date("modified", xl.getModifiedDate());
    date("due", xl.getDueDate());
    date("assigned", xl.getAssignedDate());
    if (Boolean.TRUE.equals(xl.getModeratorOnly())) field("moderated", true);
    field("properties", xl.getProperties());
    field("title", xl.getContentTitle(), FieldOption.XML_ELEMENT);
    if (xl.getMember() != null) writeMember(xl.getMember(), emails, "author", null);
    else author(xl, emails);
    if (xl.getAssignedTo() != null) writeMember(xl.getAssignedTo(), emails, "assignedto", null);
    if (context && xl.getUri() != null) writeURI(xl.getUri());
    if (groups != null) {
      startCollection("groups");
      for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
        Group g = gfx.getGroup();
        if (g == null || !groups.contains(g)) continue;
        if (user != null && user.getFlags(g.getName()) == null) continue;
        writeGroup(g);
      }
      endCollection();
    }
    if (content) {
      startCollection("contents", CollectionOption.JSON_ONLY);
      for (Content c : xl.getContentsCol()) {
        startObject("content");
        field("type", c.getType());
        field("value", c.getData(), FieldOption.XML_TEXT);
        endObject();
      }
      endCollection();
    }
    if (attachments) {
      startCollection("attachments");
      for (LocatorForXLink lfx : xl.getLocatorsForXLinkCol()) {
        if (!"file-attachment".equals(lfx.getRole()) || lfx.getLocator() == null) continue;
        startObject("attachment");
        field("fragment", lfx.getLocator().getFragment());
        if (lfx.getLocator().getURI() != null) writeURI(lfx.getLocator().getURI());
        endObject();
      }
      endCollection();
    }
  }

  private void author(XLink xl, boolean emails) {
    if (xl.getAuthorName() == null && xl.getAuthorEmail() == null) return;
    startObject("author");
    if (emails && xl.getAuthorEmail() != null) field("email", xl.getAuthorEmail());
    field("fullname", xl.getAuthorName(), FieldOption.XML_ELEMENT);
    endObject();
  }

  /**
   * Prints the discussion with its comments, their content and the groups among those specified.
   */
  public void writeDiscussion(Discussion discussion, Database db, Collection<Group> groups) {
    writeDiscussion(discussion, "discussion", db, groups, true, false, false, null);
  }

  /**
   * @param discussion  The discussion
   * @param name        The name of the object (for example "task"), "discussion" when null
   * @param db          The database
   * @param groups      The groups of the comments to include (<code>null</code> for none)
   * @param content     Whether to include the content of the comments
   * @param attachments Whether to include the attachments of the comments
   * @param emails      Whether to include the emails of the authors
   * @param user        The user the groups are printed for (<code>null</code> for any)
   */
  public void writeDiscussion(Discussion discussion, String name, Database db, Collection<Group> groups,
      boolean content, boolean attachments, boolean emails, UserDetails user) {
    startObject(name != null ? name : "discussion");
    field("id", discussion.getThreadID().longValue());
    if (discussion.getReplyCount() != null) field("replies", discussion.getReplyCount().intValue());
    date("lastcomment", discussion.getLastCommentDate());
    field("title", discussion.getTitle(), FieldOption.XML_ELEMENT);
    if (discussion.getUri() != null) writeURI(discussion.getUri());
    startCollection("comments", CollectionOption.JSON_ONLY);
    XLink root = discussion.getRootComment();
    if (root != null) {
      comment(root, groups, content, attachments, false, emails, user);
      endObject();
    }
    // Only the comments loaded are printed: none when the discussion loaded none
    List<XLink> replies = discussion.getReplies();
    for (XLink reply : replies != null ? replies : Collections.<XLink>emptyList()) {
      if (root != null && reply.getId().equals(root.getId())) continue;
      comment(reply, null, content, attachments, false, emails, user);
      endObject();
    }
    endCollection();
    endObject();
  }

  /**
   * Prints a version of a document.
   */
  public void writeVersion(XLink xl) {
    startObject("version");
    field("id", xl.getId().longValue());
    date("created", xl.getDate());
    field("name", xl.getContentTitle());
    if (xl.getMember() != null) writeMember(xl.getMember(), false, "author", null);
    else author(xl, false);
    for (Content c : xl.getContentsCol()) {
      if (c.getData() != null) field("description", c.getData(), FieldOption.XML_ELEMENT);
    }
    endObject();
  }

  /**
   * Prints the workflow made of the comments.
   *
   * @param workflow The workflow comments (the first one is the current)
   * @param content  Whether to include the content of the comments
   * @param all      Whether to include all the comments rather than the current one only
   * @param uri      The URI the workflow is for (a {@link URI}, may be <code>null</code>)
   * @param release  The ID of the release (may be <code>null</code>)
   */
  public void writeWorkflow(List<XLink> workflow, boolean content, boolean all, Object uri, Long release) {
    startObject("workflow");
    if (release != null) field("release", release.longValue());
    if (!workflow.isEmpty()) {
      XLink current = workflow.get(0);
      field("id", current.getId().longValue());
      field("status", current.getStatus());
      field("priority", current.getPriority());
      date("due", current.getDueDate());
    }
    if (uri instanceof URI) writeURI((URI) uri);
    List<XLink> printed = all ? workflow : workflow.subList(0, Math.min(1, workflow.size()));
    startCollection("comments", CollectionOption.JSON_ONLY);
    for (XLink xl : printed) {
      comment(xl, null, content, false, false, false, null);
      endObject();
    }
    endCollection();
    endObject();
  }

  // Files
  // ---------------------------------------------------------------------------------------------

  /**
   * Adds fields to the files printed by {@link UniversalPrinter#writeFile(File, int, boolean, FileFields)}.
   */
  public abstract static class FileFields {

    /**
     * @param out      The printer, in the object of the file
     * @param file     The file
     * @param relative Its path relative to the file printed
     */
    public abstract void print(OutputPrinter out, File file, String relative);

  }

  /**
   * @see #writeFile(File, int, boolean, FileFields)
   */
  public void writeFile(File file, int depth, boolean content) {
    writeFile(file, depth, content, null);
  }

  /**
   * Prints a file or folder.
   *
   * @param file    The file or folder
   * @param depth   How many levels of the folder's descendants to include
   * @param content Whether to include the content of text files
   * @param fields  Additional fields for each file (may be <code>null</code>)
   */
  public void writeFile(File file, int depth, boolean content, FileFields fields) {
    file(file, "", depth, content, fields);
  }

  private void file(File file, String relative, int depth, boolean content, FileFields fields) {
    startObject(file.isDirectory() ? "folder" : "file");
    field("name", file.getName());
    if (!relative.isEmpty()) field("path", relative);
    date("modified", file.lastModified() > 0 ? new Date(file.lastModified()) : null);
    String media = null;
    if (file.isFile()) {
      media = Medias.getMediaType(file);
      field("length", file.length());
      field("mediatype", media);
    }
    if (fields != null) fields.print(this, file, relative);
    if (content && file.isFile() && Medias.isText(media)) {
      try {
        field("content", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), FieldOption.XML_ELEMENT);
      } catch (IOException ex) {
        LOGGER.error("Unable to read {}", file, ex);
      }
    }
    if (depth > 0 && file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        Arrays.sort(children);
        startCollection("files", CollectionOption.JSON_ONLY);
        for (File child : children) {
          file(child, relative.isEmpty() ? child.getName() : relative + "/" + child.getName(), depth - 1, content, fields);
        }
        endCollection();
      }
    }
    endObject();
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  private void date(String name, Date date) {
    if (date != null) field(name, ISO8601.DATETIME.format(date.getTime()));
  }

  private static String fullname(Member member) {
    String first = member.getFirstName();
    String last = member.getSurname();
    if (first == null || first.isEmpty()) return last != null ? last : member.getUsername();
    return last == null || last.isEmpty() ? first : first + " " + last;
  }

  /**
   * @return the status of a membership from its flags
   */
  private static MemberForGroupStatus status(String flags) {
    if (flags == null) return MemberForGroupStatus.NORMAL;
    if (flags.indexOf('m') >= 0) return MemberForGroupStatus.MODERATED;
    if (flags.indexOf('s') >= 0) return MemberForGroupStatus.SELF_INVITED;
    if (flags.indexOf('n') >= 0) return MemberForGroupStatus.INVITED;
    if (flags.indexOf('d') >= 0) return MemberForGroupStatus.DISABLED;
    return MemberForGroupStatus.NORMAL;
  }

  private static OutputType typeOf(OutputPrinter out) {
    if (out instanceof UniversalPrinter) return ((UniversalPrinter) out).type;
    if (out instanceof JSONOutputPrinter) return OutputType.JSON;
    if (out instanceof CSVOutputPrinter) return OutputType.CSV;
    return OutputType.XML;
  }

  private void push(boolean object) {
    if (this.openIsObject.size() > this.open) this.openIsObject.set(this.open, object);
    else this.openIsObject.add(object);
    this.open++;
  }

  private void pop() {
    if (this.open > 0) this.open--;
  }

}
