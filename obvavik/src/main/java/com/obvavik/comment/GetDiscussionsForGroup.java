/*
 * Lists one page of discussions of the request's group, as XML or JSON, for anyone who passes the
 * group view check. Because the class is Cacheable, it supplies an ETag derived from the group's
 * comments-modified date. process first loads comments and URIs for the whole page. It then writes
 * the discussions in a second loop inside a "discussions" object.
 */
package com.obvavik.comment;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Get all discussions of a group (specified by groupid).
 *
 * Parameters:
 * <pre>
 * page                 default=1
 * pagesize             default=10
 * discussionsize       default=100
 * comments             default=all  [ all, first, last, archive, none ]
 * </pre>
 *  
 */
@Requires(group=true)
@Output(types={ OutputType.XML, OutputType.JSON })
public final class GetDiscussionsForGroup implements Generator, SingleCheck, Cacheable {

  /**
   * All other parameters are optional, although default values are provided if they are missing.
   */
  private static final long DEFAULT_MAX_NB = 10L;
  // Caps the comments per discussion for the all and archive modes. The default page size above is
  // 10.
  private static final long DEFAULT_DISCUSSION_SIZE = 100L;
  
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  // The tag is the MD5 hash of the modified time in milliseconds written as a decimal string. For
  // example, a time of 1000 hashes the text "1000". A null date gives a null tag.
  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    // Last modified date
    Date modified = GroupStateManager.singleton().getCommentsModified(req.getDatabase(), req.getGroup());
    return modified != null ? MD5.hash(Long.toString(modified.getTime())) : null;
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    int page = (int) req.getParameter(StandardParameters.page, 1L);
    int pagesize = (int) req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int discussion_size = (int) req.getParameter(StandardParameters.discussionsize, DEFAULT_DISCUSSION_SIZE);
    String comments = req.getParameter(StandardParameters.comments, "all");

    // The search is by group name, page and page size only, with no date filter or fallback.
    Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroup(req.getDatabase(), req.getGroup().getName(), page, pagesize);
    // All loading finishes before the first output call, so a database failure here happens before
    // anything is written.
    for (Discussion disc : discussions) {
      if ("all".equals(comments)) {
        disc.loadAllComments(req.getDatabase(), discussion_size);
      } else if ("first".equals(comments)) {
        disc.loadFirstComment(req.getDatabase());
      } else if ("last".equals(comments)) {
        disc.loadLastComment(req.getDatabase(), true);
      } else if ("archive".equals(comments)) {
        disc.loadArchiveComments(req.getDatabase(), discussion_size);
      }
      disc.loadUri(req.getDatabase());
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("discussions");
    out.startCollection("discussions", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Discussion discussion : discussions) {
      // As in GetDiscussionForGroup, no database or group collection is passed to the writer.
      out.writeDiscussion(discussion, null, null);
    }
    out.endCollection();
    out.endObject();
    // Flushing after the object is closed sends the complete page.
    out.flush();
  }

}
