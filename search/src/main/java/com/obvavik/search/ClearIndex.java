/*
 * Clears a group's index entries in response to a request. The caller must first pass an edit
 * check on the request's group. Processing then asks the shared IndexMaster to clear that group
 * and writes a single XML element that names the group by ID and marks it cleared.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.search.flint.IndexMaster;
import com.obvavik.search.flint.PSRequester;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator that deletes all index entries for a given group.
 *
 */
@Requires(group=true)
public final class ClearIndex implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // The clear runs before any output is written, so the index element is produced only if this
    // call returns without throwing.
    IndexMaster.getInstance().clearIndex(null, req.getDatabase(), req.getGroup(), new PSRequester("Clearing index"), true);
    // XML writer output
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("index");
    xml.attribute("group",   Long.toString(req.getGroup().getId()));
    xml.attribute("cleared", "true");
    xml.closeElement();
  }

}
