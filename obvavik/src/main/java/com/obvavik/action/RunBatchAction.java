/*
 * Runs one named batch action on a comma-separated list of numeric IDs and reports the outcome as
 * an XML or JSON "batch-action" object. The member and group of the request must both pass the
 * view check. process parses the IDs, builds a processor from the request, runs it once on all IDs
 * and then writes the result. Each failure sets an error status on the response and returns before
 * anything is printed.
 */
package com.obvavik.action;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

@Requires(member = true, group = true, parameters = { "object", "action", "ids" })
@Output(types = { OutputType.XML, OutputType.JSON })
public final class RunBatchAction implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // XLink or URI
    String object = req.getParameter(StandardParameters.object);

    // Get action parameters, e.g. deleteTask
    String action = req.getParameter(StandardParameters.action);

    // Get ids as string, e.g. 1,2,3
    String idsAsString = req.getParameter(StandardParameters.ids);
    // These only hold when assertions are enabled; the @Requires list names the same three
    // parameters.
    assert object != null && action != null && idsAsString != null;

    // Each piece must parse as a long. "1,2,x" stops at "x" with a BAD_REQUEST naming that piece,
    // and no action runs.
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, FrameworkErrorID.INVALID_PARAMETER, "Invalid ids parameter: invalid ID " + idsStr[i]);
        return;
      }
    }
    // Emptiness is checked after parsing, so a malformed piece is reported before an empty list
    // is.
    if (ids.length == 0) {
      res.setError(GeneratorStatus.BAD_REQUEST, RequireErrorID.PARAMETER_MISSING, "Invalid ids parameter is empty");
      return;
    }

    // A null processor ends the request here, and this method writes nothing further.
    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) return;

    ActionProcessor.ActionResult result;
    try {
      result = processor.execute(ids);
    } catch (ActionException ex) {
      // The exception's client-error flag picks between BAD_REQUEST and SERVER_ERROR. The message
      // is passed on unchanged.
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR, URIErrorID.BATCH_ACTION_FAILED, ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    // The action has already run by this point. Any disallowed ID turns the whole reply into
    // FORBIDDEN, e.g. disallowed 4 and 7 give "Forbidden for 2 objects: 4, 7".
    if (!forbidden.isEmpty()) {
      String msg = "Forbidden for "+forbidden.size()+" object"+(forbidden.size() == 1 ? "" : "s")+": "+forbidden.stream().map(Object::toString).collect(Collectors.joining(", "));
      res.setError(GeneratorStatus.FORBIDDEN, FrameworkErrorID.FAILED_PERMISSION_CHECK, msg);
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    out.field("name", action);
    out.field("object", object);
    // The raw parameter text is echoed back, not the parsed list.
    out.field("ids", idsAsString);
    // A publisher response takes priority over the thread. If neither is set, the object only
    // carries name, object and ids.
    if (result.getPublisherResponse() != null) {
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }
    out.endObject();
    out.flush();
    res.setStatus(GeneratorStatus.ACCEPTED);
  }

}
