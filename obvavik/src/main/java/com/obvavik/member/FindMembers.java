package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.util.List;

/**
 *
 * Find any members matching the given prefix and email domain, one page at a time.
 * If there are more than the page size, the limit is flagged as reached.
 */
@Requires(database = true)
@Output(types = { OutputType.JSON, OutputType.XML })
public final class FindMembers implements Generator, SingleCheck {


  // A group context needs edit rights on that group; without one, or when the group is ignored,
  // system administrator rights are required.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if (req.getGroup() != null && !req.getParameter(StandardParameters.ignore_group, false)) {
      return new EditGroupCheck(req.getGroup());
    } else {
      return new AdminSystemCheck();
    }
  }

  /** The default threshold to the number of members to return to the caller */
  private static final long DEFAULT_MAX_NB = 1000L;

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    // The long parameter is cast to int, so values above Integer.MAX_VALUE wrap.
    int pagesize = (int)req.getParameter(StandardParameters.pagesize, DEFAULT_MAX_NB);
    int page = (int) req.getParameter(StandardParameters.page, 1L);
    String prefix = req.getParameter(StandardParameters.prefix, "");
    String emaildomain = req.getParameter(StandardParameters.emaildomain, "");
    boolean ignoreGrp = req.getParameter(StandardParameters.ignore_group, false);

    // Empty filters become null, which the queries receive as "no filter".
    if (prefix.isEmpty())
      prefix = null;
    if (emaildomain.isEmpty())
      emaildomain = null;

    List<Member> members;
    // With a group, the search covers that group's top project unless ignore-group is set. In that
    // case, or with no group, all members are searched.
    if (group != null && !ignoreGrp) {
      String topProject = GroupRule.getTopProjectName(group);
      members = DatabaseQuery.getMembersByPrefixDomainProject(db, page, pagesize, prefix, emaildomain, topProject, true);
    }
    else
      members = DatabaseQuery.getMembersByPrefixDomain(db, page, pagesize, prefix, emaildomain, true);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("members");

    // The query may return more than pagesize rows. The surplus is only used to set limitreached
    // and is never written: with pagesize 1000 and 1001 rows, 1000 are written and the flag is
    // set.
    if (members.size() > pagesize) {
      out.field("limitreached", "true");
    }
    out.startCollection("members", OutputPrinter.CollectionOption.JSON_ONLY);
    int nb = 0;
    for (Member m : members) {
      if (nb < pagesize) {        
        out.writeMember(m, true);
      }
      nb++;
    }

    out.endCollection();
    out.endObject();
    out.flush();

  }
}
