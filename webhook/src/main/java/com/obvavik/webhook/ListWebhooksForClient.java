/*
 * Lists every webhook of one OAuth client, named by the client parameter. The parameter is first
 * resolved to a Client, and that client's ID drives the webhook query, so an unknown client gives
 * NOT_FOUND rather than an empty list. The output has the same webhooks object and JSON-only
 * collection as ListWebhooks, without the cache-error field.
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
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;
import java.util.List;

/**
 * A generator to list all webhook details for a client.
 *
 */
@Requires(parameters={"client"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListWebhooksForClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // The parameter is the client's string identifier, while the webhook query takes the value of
    // client.getId().
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    Client client = OAuthQuery.getClient(db, clientId);
    if (client != null) {
      // A known client with no webhooks produces an empty collection, not an error.
      List<Webhook> webhooks = WebhookQuery.listWebhooksByClientID(db, client.getId());
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("webhooks");
      out.startCollection("webhooks", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Webhook webhook : webhooks) {
        out.writeWebhook(webhook);
      }
      out.endCollection();
      out.endObject();
      out.flush();
    } else {
      // Reached only when OAuthQuery finds no client for the given identifier.
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
    }
  }
}
