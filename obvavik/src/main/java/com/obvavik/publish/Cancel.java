package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Cancels a publish job by its ID and prints the publisher's response as is.
 */
@Requires(database=true,member=true,parameters = "jobid")
public final class Cancel implements Generator, SingleCheck {

  /**
   * Does the member's access level allow cancelling this job?
   *
   * @param req    The incoming request
   *
   * @return The permission check for cancelling the job.
   *
   * @throws DatabaseException If there is any problem accessing the resource.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // An unknown job ID is forbidden, so nothing is sent to the publisher.
    PublishJobDetails job = PublishJobs.getJob(req.getParameter(StandardParameters.jobid));
    // handle non-existing job
    if (job == null) return new ForbiddenCheck();
    // get member (creator of job) and group
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    // The job keeps only the username and group name, so both may no longer resolve.
    Group gp = DatabaseQuery.getGroupByName(req.getDatabase(), job.getGroup());
    // job still exists but user/group have been deleted
    if (m == null || gp == null) {
      // allow only admins to cancel such job
      return new AdminSystemCheck();
    }
    // same user as the one who queued the job
    else if (m.getId().equals(req.getMember().getId())) {
      // The member who queued the job may always cancel it.
      return new ViewMemberCheck(m);
    }
    // edit full publication
    else {
      // Anyone else needs edit rights on the job's group.
      return new EditGroupCheck(gp);
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Publisher publisher = new Publisher(Publisher.PublisherAction.CANCEL);
    publisher.setProcessID(req.getParameter(StandardParameters.jobid));
    publisher.run();
    String response = publisher.getResponse();
    res.getPrinter().print(response);
  }

}
