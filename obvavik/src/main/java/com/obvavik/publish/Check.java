package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.io.IOException;

/**
 * Reports the status of one publish job. Only the member who launched it may see it.
 */
@Requires(database=true,member=true,parameters = "jobid")
public final class Check implements Generator, SingleCheck {

  /**
   * Does the member's access level allow checking this job?
   *
   * @param req    The incoming request
   *
   * @return The permission check for checking the job.
   *
   * @throws DatabaseException If there is any problem accessing the resource.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // With NoCheck an unknown job ID reaches process, which answers NOT_FOUND instead of
    // forbidden.
    PublishJobDetails job = PublishJobs.getJob(req.getParameter(StandardParameters.jobid));
    // If there is no such job, no permission required
    if (job == null) return new NoCheck();

    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), job.getUsername());
    // If there is such a job but no corresponding user, forbid access
    if (m == null) return new ForbiddenCheck();

    // Only allow the user who launched the job
    if (m.getId().equals(req.getMember().getId())) return new ViewMemberCheck(m);
    // Unlike Cancel, group edit rights are not enough; only the job's creator is allowed.
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String jobid = req.getParameter(StandardParameters.jobid);
    PublishJobDetails job = PublishJobs.getJob(jobid);
    // Reached for unknown IDs because the permission check allowed them through.
    if (job == null) {
      res.setError(GeneratorStatus.NOT_FOUND,
          "There are no jobs with ID " + jobid + ", this may be because the job list has been refreshed from the admin console.");
      return;
    }
    // Perform action check
    Publisher publisher = new Publisher(Publisher.PublisherAction.CHECK);
    publisher.setProcessID(jobid);
    publisher.run();
    String response = publisher.getResponse();
    res.getPrinter().print(response);
  }

}
