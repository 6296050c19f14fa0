/*
 * Handles a request to index a whole group: it parses the comma-separated "types" parameter and
 * the "clear" flag, then rejects the request if the group is not indexable or if a clear would
 * leave some kinds of object unindexed. Otherwise it builds a GroupIndexingThread with the
 * requested types and the clear flag, and passes it to the ProcessManager. It replies with the
 * thread's printed state and ACCEPTED, so the reply reports the job as started, not finished.
 */
package com.obvavik.search;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.DatabaseException;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.utils.IndexingThreadBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * Start indexing a whole group.
 *
 * <p>If "types" is used, possible values are: document, comment or version.
 * Values should be comma separated.
 */
@Requires(group=true, member=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GroupIndexing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A missing "types" parameter defaults to the empty string. Names are later matched by exact
    // string equality, so case matters and unknown names are ignored.
    List<String> types = Arrays.asList(Strings.split(req.getParameter(StandardParameters.types, ""), ','));
    // Only the exact value "true" requests a clear; an absent or different value means no clear.
    boolean clear = "true".equals(req.getParameter(StandardParameters.clear));

    if (!IndexMaster.getInstance().isIndexable(req.getDatabase(), req.getGroup())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Indexing is disabled on this group.");
      return;
    }

    // Check that we index all three if we clear the index
    if (clear) {
      // A clear needs "document", "url" and "comment" all listed. For example,
      // types=document,comment gives missingOne true and a BAD_REQUEST.
      boolean missingOne = !types.contains("document") || !types.contains("url") || !types.contains("comment");
      if (!missingOne) {
        try {
          Properties props = GroupProperties.get(req.getDatabase(), req.getGroup());
          // Versions must also be listed only when the group property indexVersions is exactly
          // "true".
          missingOne = "true".equals(props.getProperty("indexVersions")) && !types.contains("version");
        } catch (DatabaseException ex) {
          // If the properties cannot be loaded, missingOne stays false and the clear goes ahead.
          LoggerFactory.getLogger(GroupIndexing.class).error("Failed to load group properties for {}", req.getGroup(), ex);
        }
      }
      if (missingOne) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Cannot clear the index if not all objects are indexed.");
        return;
      }
    }

    // The job records the requesting member's username and a title built from the group name.
    GroupIndexingThread thread = GroupIndexingThread.newInstance(req.getMember().getUsername(),
        "Indexing group " + req.getGroup().getName(), req.getGroup());
    thread.setClearFirst(clear);

    // Only these three names become index types; "url" is checked above but never added here.
    if (types.contains("document")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.DOCUMENT);
    }
    if (types.contains("comment")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.COMMENT);
    }
    if (types.contains("version")) {
      thread.addTypeToindex(IndexingThreadBase.INDEXTYPE.VERSION);
    }

    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("group-indexing");
    thread.print(out);
    out.endObject();
    // ACCEPTED is set after the thread's state has been printed.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
