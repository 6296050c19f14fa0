/*
 * Lists webhooks, optionally restricted by a comma-separated statuses parameter, and reports a
 * cache warning raised through EHCacheLogFilter. The warning is a shared flag. The
 * clear_cache_warning parameter clears it first, and it is also cleared here when no webhook is
 * active, error or warning. Otherwise the output carries a cache-error field. The list goes inside
 * a webhooks object as a JSON-only collection.
 */
package com.obvavik.webhook;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageWebhookCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.manager.EHCacheLogFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A generator to list webhook details, optionally filtered by status.
 *
 */
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListWebhooks implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // This runs before the warning check below, so that check sees the cleared flag.
    if (req.getParameter(StandardParameters.clear_cache_warning, false)) {
      EHCacheLogFilter.clearEHCacheWarning();
    }

    String statuses = req.getParameter(StandardParameters.statuses);
    // A null statuses parameter passes null as the filter. Otherwise the value is split on commas
    // with no trimming, so "active,error" gives ["active","error"], while "active, error" gives
    // "active" and " error".
    List<Webhook> webhooks = WebhookQuery.listWebhooksByStatus(req.getDatabase(), statuses == null ? null : Arrays.asList(statuses.split(",")));
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("webhooks");
    out.startCollection("webhooks", OutputPrinter.CollectionOption.JSON_ONLY);

    // This second query ignores the statuses filter. The warning is reported only while at least
    // one webhook is active, error or warning, and with none the flag is cleared instead of
    // reported.
    if (EHCacheLogFilter.hasEHCacheWarning()) {
      Collection<String> current = new ArrayList<>();
      current.add(Webhook.Status.active.name());
      current.add(Webhook.Status.error.name());
      current.add(Webhook.Status.warning.name());
      if (!WebhookQuery.listWebhooksByStatus(req.getDatabase(), current).isEmpty())
        out.field("cache-error", "true");
      else
        EHCacheLogFilter.clearEHCacheWarning();
    }
    
    // Webhooks are written after the optional cache-error field, inside the same collection.
    for (Webhook webhook : webhooks) {
      out.writeWebhook(webhook);
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }
}
