/*
 * Returns the details of one webhook, chosen by the webhook parameter, to the client that owns it.
 * The steps are lookup, ownership check, then write. The webhook is written on its own, with no
 * wrapping object, unlike the create and update responses, which wrap it.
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
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.web.WebhookDetails;

import java.io.IOException;

/**
 * A generator to return webhook details.
 *
 */
@Requires(parameters={"webhook", "client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // A missing webhook parameter defaults to -1 and goes through the same lookup, ending in
    // NOT_FOUND if nothing matches.
    Long webhookid = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookid);
    if (webhook != null) {
      // checkClient receives res, and a false result stops the request before any webhook data is
      // written.
      if (!WebhookDetails.checkClient(req, res, webhook)) return;
      UniversalPrinter out = res.getUniversalWriter();
      // The webhook reaches the output only after both the lookup and the client check have
      // passed.
      out.writeWebhook(webhook);
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find webhook");
    }
  }
}
