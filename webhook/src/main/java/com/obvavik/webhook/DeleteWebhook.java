/*
 * Deletes one webhook, chosen by the webhook parameter, after checking that it belongs to the
 * requesting client. The deletion is committed before the webhook manager reloads its event
 * filters from the database, so the reload reads a state without this webhook. On success the
 * response is an empty object named webhook-delete.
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

/**
 * A generator to delete webhook details from the database.
 *
 */
 @Requires(parameters={"webhook", "client"})
 @Output(types={OutputType.XML, OutputType.JSON})
 public final class DeleteWebhook implements Generator, SingleCheck {

   @Override
   public PermissionCheck getPermissionCheck(GeneratorRequest req) {
     return new ManageWebhookCheck(req.getHttpServletRequest());
   }

   @Override
   public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
     // A missing webhook parameter defaults to -1, which is still passed to the lookup, so an
     // absent ID and an unknown ID both end in the NOT_FOUND branch.
     Long webhookId = req.getParameter(StandardParameters.webhook, -1L);
     Database db = req.getDatabase();
     Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
     if (webhook != null) {
       // checkClient is given res, and a false result stops the request before the row is touched.
       if (!WebhookDetails.checkClient(req, res, webhook)) return;
       webhook.delete(db);
       req.getTransaction().commit();

       WebhookManager.getInstance().reloadEventFilters(db);

       UniversalPrinter out = res.getUniversalWriter();
       out.startObject("webhook-delete");
       out.endObject();
       out.flush();
     } else {
       // Reached for any ID with no matching webhook, including the -1 default.
       res.setError(GeneratorStatus.NOT_FOUND, "Unable to find webhook");
     }
   }

 }
