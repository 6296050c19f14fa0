/*
 * Updates an existing webhook owned by the calling client from request parameters and writes the
 * result inside a webhook-modification object. The steps run in order: lookup, ownership check,
 * loading details against the current webhook, populating and stamping the modified date. Event
 * filters are then re-registered with the manager when events or status changed and the resulting
 * status is active, error or warning.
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
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;

import java.io.IOException;
import java.util.Date;

/**
 * A generator to update webhook details.
 *
 */
@Requires(database=true, parameters={"webhook", "client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class UpdateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // A missing webhook parameter defaults to -1, which leads to the NOT_FOUND branch if no
    // webhook matches.
    Long webhookid = req.getParameter(StandardParameters.webhook, -1L);
    Database db = req.getDatabase();
    Webhook webhook = WebhookQuery.getWebhook(db, webhookid);
    if (webhook != null) {
      if (!WebhookDetails.checkClient(req, res, webhook)) return;

      // The current webhook is passed in, where CreateWebhook passes null. A null result stops the
      // request before populate changes anything.
      WebhookDetails details = WebhookDetails.loadDetails(req, res, webhook);
      if (details == null) return;

      details.populate(webhook);
      // The modified date is set on every accepted update, even one that changes no other field.
      webhook.setDateModified(new Date());

      // The status tested is the one after populate. For example, moving a pending webhook to
      // active makes statusUpdated true with status active, so filters are added. A change to
      // pending, or to any status outside these three, skips the call.
      if ((details.eventsUpdated() || details.statusUpdated()) && (Webhook.Status.active.equals(webhook.getStatus())
          || Webhook.Status.error.equals(webhook.getStatus()) || Webhook.Status.warning.equals(webhook.getStatus()))) {
        WebhookManager.getInstance().addEventFilters(webhook);
      }

      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhook-modification");
      out.writeWebhook(webhook);
      out.endObject();
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find webhook");
    }
  }
}
