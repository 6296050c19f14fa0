/*
 * Creates a webhook from request parameters, stores it as pending, writes it back to the caller
 * and then asks the webhook manager to start a ping for it. WebhookDetails parses the input and
 * fills the new row. The insert is committed before the ping is started, so the ping always refers
 * to a stored webhook ID.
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
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;

import java.io.IOException;
import java.util.Date;

/**
 * A generator to create webhook details.
 *
 */
@Requires(database=true, parameters={"newclient", "url"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class CreateWebhook implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // Passing null as the existing webhook marks this as a creation. A null result ends the
    // request before anything is inserted, and any error response is left to loadDetails, which is
    // given res.
    WebhookDetails details = WebhookDetails.loadDetails(req, res, null);
    if (details == null) return;

    Webhook webhook = Webhook.create(db, details.getClient(), details.getURL());
    // One Date object is used for both fields, so a new webhook has equal created and modified
    // times.
    Date now = new Date();
    webhook.setDateCreated(now);
    webhook.setDateModified(now);
    details.populate(webhook);
    // The status is set after populate, so a new webhook always starts as pending whatever the
    // details contained.
    webhook.setStatus(Webhook.Status.pending);

    webhook.insert(db);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("webhook-creation");
    out.writeWebhook(webhook);
    out.endObject();
    out.flush();

    res.setStatus(GeneratorStatus.CREATED);

    // The insert is committed here, after the response has been written, so a failure in the ping
    // step that follows cannot undo the new webhook.
    req.getTransaction().commitAndStart();

    WebhookManager.getInstance().startSendPing(webhook.getId());
  }
}
