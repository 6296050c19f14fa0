/*
 * Writes a URI and its workflow entries for a group, in XML or JSON. The workflow XLinks are
 * fetched using the group's name. The URI is written first inside a "workflow" object. Each entry
 * is then written in turn into a "workflow" collection, and the object is closed and flushed.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;

/**
 * Returns information describing all the workflows of a URI for a specific group.
 */
@Requires(database = true, uri = true, group = true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class GetURIWorkflow implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {

    // Get the document and group
    URI uri = req.getURI();
    // The group's name, not its id, is what the workflow lookup takes.
    Group group = req.getGroup();

    // Retrieve all the workflow steps of the document for the group
    Collection<XLink> workflow = URIRule.getWorkflowsForURI(req.getDatabase(), uri, group.getName());

    // Create a UniversalPrinter
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("workflow");
    // The URI is written before the collection, so it sits alongside the list inside the same
    // object.
    out.writeURI(uri);
    out.startCollection("workflow", OutputPrinter.CollectionOption.JSON_ONLY);
    for (XLink step : workflow) {
      // Each workflow entry is written with writeComment, the same writer used for comments.
      out.writeComment(step);
    }
    out.endCollection();
    out.endObject();
    // Flushes only after both the collection and the object are closed.
    out.flush();
  }

}
