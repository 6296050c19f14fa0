/*
 * Asks the webhook manager to ping one webhook owned by the calling client and maps the outcome to
 * a response. An unknown webhook gives NOT_FOUND. A null poster gives SERVER_ERROR. A poster error
 * message gives BAD_REQUEST with one of two error IDs. Otherwise the response is an empty
 * ping-sent object. Unlike CreateWebhook, which calls startSendPing, this calls sendPing and reads
 * the returned poster's error message before answering.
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
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;

import java.io.IOException;

/**
 * A generator to send a ping to a webhook endpoint.
 *
 */
@Requires(database=true, parameters={"webhook", "client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class SendPing implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @SuppressWarnings("resource")
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    // A missing webhook parameter defaults to -1 and falls through to the NOT_FOUND check below.
    Long webhookid = req.getParameter(StandardParameters.webhook, -1L);
    Webhook webhook = WebhookQuery.getWebhook(db, webhookid);
    if (webhook == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Webhook was not found");
      return;
    }
    // The ownership check comes before any ping is requested, and checkClient is given res for a
    // false result.
    if (!WebhookDetails.checkClient(req, res, webhook)) return;

    JobPoster poster = WebhookManager.getInstance().sendPing(webhook.getId());
    // A null poster means no ping request could be posted, reported as a server error rather than
    // a client one.
    if (poster == null) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to post ping request");
      return;
    }
    String error = poster.getErrorMessage();
    if (error != null) {
      // The error ID is chosen by message text. Any message containing "ping header" maps to
      // PING_ERROR_HEADER, and every other message maps to PING_ERROR_HTTP_CODE. Changing the
      // wording of poster messages therefore changes the ID that callers receive.
      res.setError(GeneratorStatus.BAD_REQUEST, error.contains("ping header") ? WebhookErrorID.PING_ERROR_HEADER : WebhookErrorID.PING_ERROR_HTTP_CODE, error);
      return;
    }
    UniversalPrinter out = res.getUniversalWriter();
    // An empty object marks a ping whose poster reported no error.
    out.startObject("ping-sent");
    out.endObject();
    out.flush();
  }
}
