/*
 * Returns one job from the webhook manager, choosing between current jobs and failed jobs by the
 * failed flag. The job is written directly as XML or JSON, and an unknown ID gives NOT_FOUND with
 * the ID in the message.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageWebhookCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;

/**
 * A generator to return a job, or a failed job.
 *
 */
@Requires(parameters={"id"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetJob implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A missing id defaults to -1L. For example, an absent id looks up -1 and, when no job has
    // that ID, produces "No job with ID: -1".
    Long id = req.getParameter(StandardParameters.id, -1L);
    // failed defaults to false, so without it only getJob is consulted.
    boolean failed = req.getParameter(StandardParameters.failed, false);
    // Each request makes exactly one of the two lookups, chosen by the flag.
    Job j = failed ? WebhookManager.getInstance().getFailedJob(id) : WebhookManager.getInstance().getJob(id);
    if (j == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "No job with ID: " + id);
    } else {
      UniversalPrinter out = res.getUniversalWriter();
      out.write(j);
      out.flush();
    }
  }
}
