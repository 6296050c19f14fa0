/*
 * Counts the URIs to convert to PSML, archived and unarchived, either for the request's group or,
 * when projectgroups is "true", for each non-archived group under its owner directory whose
 * properties set supportStandardFormat. With that count it either starts a ConvertToPSMLThread or,
 * when start_thread is "false", only writes the counts as XML. Only system administrators pass the
 * permission check.
 */
package com.obvavik.group;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Starts the conversion of the documents of a group (or of its project groups) to PSML,
 * or only reports the number of URIs to convert.
 *
 */
@Requires(group=true, member=true, database=true)
@PublicAPI
public final class ConvertToPSML implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    long unarchived = 0;
    long archived = 0;
    int total_groups = 0;

    // go through all project groups
    if ("true".equals(req.getParameter(StandardParameters.projectgroups))) {
      Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, req.getGroup().getName());
      for (Group group : groups) {
        Properties props = GroupProperties.get(db, group);
        // The request's own group is skipped in project mode, and a group without a default group
        // URI still counts in total_groups but adds no URIs.
        if ("true".equals(props.get("supportStandardFormat"))
              && !group.getName().equals(req.getGroup().getName())) {

          GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
          if (guri != null) {
            unarchived += computeTotalURIsUnarchived(db, guri);

            archived += computeTotalURIsArchived(db, guri);
          }
          total_groups++;
        }
      }
    // or just the group
    } else {
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      if (guri != null) {
        unarchived += computeTotalURIsUnarchived(db, guri);
        archived += computeTotalURIsArchived(db, guri);
      }
      total_groups++;
    }

    // Any value other than exactly "false", including an absent parameter, starts the thread.
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      // setup the thread
      ConvertToPSMLThread thread = ConvertToPSMLThread.newInstance(req.getMember().getUsername(), req.getGroup());
      // validateonly defaults to true, so a run only validates unless the caller passes false.
      thread.setValidateOnly(req.getParameter(StandardParameters.validateonly, true));
      thread.setProjectGroups(req.getParameter(StandardParameters.projectgroups, false));
      // The thread gets the sum of both counts as its total number of documents.
      thread.setTotalDocuments(unarchived+archived);

      // start the thread
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);

      // The reply is built with an XMLWriter on the raw printer rather than the universal writer,
      // so it is XML in both branches.
      XMLWriter w = new XMLWriterImpl(res.getPrinter());
      w.openElement("psml-conversion");
      thread.toXML(w);
      w.closeElement();

      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // For example, 12 unarchived, 3 archived and one group gives <total-uris unarchived="12"
      // archived="3" groups="1"/>.
      res.getPrinter().write("<total-uris unarchived=\""+unarchived+"\" archived=\""+archived+"\" groups=\""+total_groups+"\"/>");
    }
  }

  /**
   * Both helpers return -1 for a null group URI, but process only calls them with a non-null one,
   * so -1 never enters the sums; the counts are limited to ConvertToPSMLThread.URI_FORMATS.
   */
  private Long computeTotalURIsUnarchived(Database db, GroupURI guri) throws DatabaseException {
    if (guri == null) return -1L;

    return DatabaseQuery.getNumberURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, null, ConvertToPSMLThread.URI_FORMATS);
  }

  private Long computeTotalURIsArchived(Database db, GroupURI guri) throws DatabaseException {
    if (guri == null) return -1L;

    // The archived count uses the same formats, so the two counts together cover the documents the
    // thread will handle.
    return DatabaseQuery.getNumberURIsByGroupURIArchivedFormatsCol(db, guri, ConvertToPSMLThread.URI_FORMATS);
  }

}
