/*
 * Looks up an event held by the webhook manager, using the id parameter as a plain string, and
 * writes it as XML or JSON. An unknown id gives a NOT_FOUND status.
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
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;

/**
 * A generator to return an event.
 *
 */
@Requires(parameters={"id"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetEvent implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Every generator in this package uses the same ManageWebhookCheck, built from the servlet
    // request.
    return new ManageWebhookCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String id = req.getParameter(StandardParameters.id);
    // Events come from the manager singleton, so this generator never opens a Database.
    Event e = WebhookManager.getInstance().getEvent(id);
    if (e == null) {
      // Only the status is set here, with no error message, unlike the other lookups in this
      // package, which call setError.
      res.setStatus(GeneratorStatus.NOT_FOUND);
    } else {
      UniversalPrinter out = res.getUniversalWriter();
      // The event is written directly through the printer's generic write, with no wrapping
      // object.
      out.write(e);
      out.flush();
    }
  }
}
