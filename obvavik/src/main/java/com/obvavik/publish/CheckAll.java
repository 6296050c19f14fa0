package com.obvavik.publish;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Prints every current publish job; restricted to system administrators.
 */
@Requires(database=true)
public final class CheckAll implements Generator, SingleCheck {

  /**
   * Only system administrators can list all publish jobs.
   *
   * @param req    The incoming request
   *
   * @return a AdminSystemCheck permission.
   *
   * @throws DatabaseException If there is any problem accessing the resource.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Only the exact value "true" runs the PEEK action first. Its response is discarded and only
    // the job list is printed.
    if ("true".equals(req.getParameter(StandardParameters.refresh_publisher))) {
      Publisher publisher = new Publisher(Publisher.PublisherAction.PEEK);
      publisher.run();
    }

    // Printed as returned, without a wrapping element.
    String jobs = PublishJobs.getCurrentJobsAsXML();
    res.getPrinter().print(jobs);
  }

}
