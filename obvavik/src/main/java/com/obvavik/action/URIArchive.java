/*
 * Archives URIs by queuing them on one move thread that targets the group's archive folder for the
 * current year and month. init resolves the group and its default group URI, builds the archive
 * root path and creates the thread. process skips URIs already under the root. It creates the
 * folders once, on the first URI that needs them, and queues each URI under a name unique within
 * the batch. complete sets the thread's destination and starts it, but only when the folders were
 * created.
 */
package com.obvavik.action;

import com.obvavik.base.permission.ArchiveURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.ArchiveURI;
import com.obvavik.uri.MoveURIThread;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The action to archive URIs into the group's "archive/{year}/{month}" folder, in one background
 * thread like {@link ArchiveURI}.
 */
public final class URIArchive implements Action<URI> {

  private Group group = null;

  /**
   * Supplies the scheme, host and port used both for creating the folders and for the thread's
   * destination.
   */
  private GroupURI guri = null;

  private MoveURIThread thread = null;

  private ActionProcessor<URI> processor = null;

  /**
   * The archive folder of the group, and the folder of the current month once created.
   */
  private String archiveRoot = null;

  /**
   * Null until the first URI is archived; complete takes null to mean nothing was queued.
   */
  private String archivePath = null;

  /**
   * Names given in this batch, so two URIs with the same name do not get the same archive name.
   */
  private final Set<String> names = new HashSet<>();

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // External URIs are always refused.
    if (URIs.isExternal(uri)) return new ForbiddenCheck();
    return new ArchiveURICheck(uri, this.group);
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
    try {
      this.guri = GroupURIRule.getDefaultGroupURI(this.group);
    } catch (GetCollectionException ex) {
      throw new ActionException("Failed to compute default Group URI.", ex);
    }
    if (this.guri == null) throw new ActionException("The group has no default group URI.");
    // Each hyphen in the group name becomes a path level. For example, group "acme-docs" with
    // sitePrefix "/ps" gives "/ps/acme/docs/archive".
    this.archiveRoot = TemplateConstants.get("sitePrefix") + '/' + this.group.getName().replace('-','/') + "/archive";
    this.thread = MoveURIThread.newInstance(true, member.getUsername(), this.group);
    this.thread.setCommentGroups(Collections.singletonList(this.group.getName()));
  }

  @Override
  public void process(Database db, Transaction tr, URI uri, XMLWriter xml) throws ActionException {
    try {
      // The root itself is compared ignoring case, but the "/" prefix test is case-sensitive.
      if (this.archiveRoot.equalsIgnoreCase(uri.getPath()) || uri.getPath().startsWith(this.archiveRoot+'/')) {
        xml.openElement("action", true);
        ActionUtils.xmlError(xml, "Already archived", "URI "+uri.getId()+" is already in the archive.");
        xml.closeElement();
        return;
      }
      // The folders are created once per batch, on the first URI that is not already archived.
      if (this.archivePath == null) createArchiveFolders(db, tr);
      String base = ArchiveURI.findArchiveName(db, uri, this.archivePath);
      String name = base;
      // add fails while the name is already taken, so the suffix grows. For example, a second
      // "a.xml" becomes "a.xml-1" and a third becomes "a.xml-2".
      for (int i = 1; !this.names.add(name); i++) name = base + '-' + i;
      this.thread.addURIToMove(uri.getId(), name);
    } catch (DatabaseException ex) {
      throw new ActionException("Failed to prepare archive of URI "+uri.getId(), ex);
    } catch (IOException ex) {
      throw new ActionException("Failed to write XML response", ex);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // When every URI was skipped or denied, no thread is started and no XML is written.
    if (this.archivePath == null) return;
    // The destination is known only once the month folder exists, so it is set here rather than in
    // init.
    this.thread.setDestinationDetails(this.guri.getScheme(), this.guri.getHost().getName(), this.guri.getPort(), this.archivePath);
    ProcessManager.getInstance().start(this.thread);
    this.processor.setThread(this.thread);
    this.thread.toXML(xml);
  }

  /**
   * Creates the archive, year and month folders as {@link ArchiveURI} does.
   */
  private void createArchiveFolders(Database db, Transaction tr) throws DatabaseException {
    String scheme = this.guri.getScheme();
    String host = this.guri.getHost().getName();
    Integer port = this.guri.getPort();
    Calendar now = Calendar.getInstance();
    // Calendar.MONTH counts from 0, so 1 is added; the padding below turns March into "03".
    int month = now.get(Calendar.MONTH)+1;
    String path = this.archiveRoot;
    // Called for each level from the root down: root, then year, then month.
    ArchiveURI.getFolderForSchemeHostPortPath(db, tr, scheme, host, port, path);
    path += "/"+now.get(Calendar.YEAR);
    ArchiveURI.getFolderForSchemeHostPortPath(db, tr, scheme, host, port, path);
    path += "/"+(month<10?"0":"")+month;
    ArchiveURI.getFolderForSchemeHostPortPath(db, tr, scheme, host, port, path);
    // The folders are committed before the thread moves anything into them.
    tr.commitAndStart();
    // Set only after the commit, so if any step throws, the next URI tries again to create the
    // folders.
    this.archivePath = path;
  }

}
