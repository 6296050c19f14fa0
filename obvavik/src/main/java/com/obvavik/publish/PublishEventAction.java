/*
 * Lets a system administrator act on one scheduled publish event, found by its id: start publishes
 * it at once, while pause and continue set its paused flag. The event is then written back as XML.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

@Requires(parameters={"action", "eventid"})
public final class PublishEventAction implements Generator, SingleCheck {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String id = req.getParameter("eventid");
    String action = req.getParameter("action");
    // Any action other than start, pause or continue is rejected before the event list is
    // searched.
    if (!"pause".equals(action) && !"continue".equals(action) && !"start".equals(action)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid action '"+action+"', only 'start', 'pause' and 'continue' are supported.");
      return;
    }

    PublishEvent event = null;
    // The scheduler's events are searched one by one for the first with a matching ID.
    for (PublishEvent ev : PublishScheduler.getInstance().getEvents()) {
      if (id.equals(ev.getID())) {
        event = ev;
        break;
      }
    }

    if (event == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid ID "+id);
    } else {
      // Continue calls setPaused(false), which also recomputes the event's next run date.
      if ("start".equals(action))
        PublishSchedulerThread.publishEvent(event, true);
      else
        event.setPaused("pause".equals(action));

      event.toXML(res.getXMLWriter());
    }
  }

}
