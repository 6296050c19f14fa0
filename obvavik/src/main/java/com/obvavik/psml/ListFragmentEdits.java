/*
 * Lists the edits to one fragment of the request's URI as XML or JSON. Each edit becomes a draft
 * or edit object with its id, creation time, flags taken from the XLink's content title and role,
 * its author and any attached notes. The edits come from one database query for the URI, group and
 * fragment, and each edit's notes come from a further query. The ETag is the URI's last-modified
 * time, so a cached response holds until the document's modification time changes.
 */
package com.obvavik.psml;

import com.obvavik.base.document.PSMLContentBuilder;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;

/**
 * List the edits to a specific fragment.
 *
 */
@Requires(group=true, uri=true, parameters="fragment")
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListFragmentEdits implements Generator, SingleCheck, Cacheable {

  // The ETag is the URI's last-modified time in milliseconds, so any change that updates that time
  // invalidates cached output.
  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    return String.valueOf(req.getURI().getLastModified().getTime());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Reading edits requires view access to the URI within the request's group.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("edits");
    out.startCollection("edits", OutputPrinter.CollectionOption.JSON_ONLY);

    // The finally block closes the collection and object opened above and flushes, so the output
    // stays balanced even when a query throws.
    try {
      Collection<XLink> edits = DatabaseQuery.getXLinksByURIGroupEditsFragment(db, req.getURI(), req.getGroup(), fragment);

      for (XLink edit : edits) {
        // Edits with status "Documentation-Draft" are written as draft objects, and all others as
        // edit objects.
        out.startObject("Documentation-Draft".equals(edit.getStatus()) ? "draft" : "edit");
        out.field("id", edit.getId().longValue());
        if (edit.getDate() != null) {
          out.field("created", ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME));
        }
        // The shared, deleted and original flags are written only when true, so a missing flag
        // means false.
        if ("Share Document Change".equals(edit.getContentTitle())) {
          out.field("shared", true);
        }
        if ("Documentation-Hidden".equals(edit.getContentRole())) {
          out.field("deleted", true);
        }
        if ("Documentation-Original".equals(edit.getContentRole())) {
          out.field("original", true);
        }

        // A linked member is preferred as author; otherwise only the stored author name is
        // written; with neither, the author is left out.
        if (edit.getMember() != null) {
          out.writeMember(edit.getMember(), false, "author", null);
        } else if (edit.getAuthorName() != null) {
          out.startObject("author");
          out.field("fullname", edit.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
          out.endObject();
        }

        // The notes collection is written only when this per-edit query returns a non-empty
        // result.
        Collection<XLink> notes = DatabaseQuery.getRepliesByContentRole(db, edit, new String[] {"Documentation-Note"}, null);
        if (notes != null && !notes.isEmpty()) {
          out.startCollection("notes");
          for (XLink note : notes) {
            PSMLContentBuilder.note(note, out);
          }
          out.endCollection();
        }

        out.endObject();
      }
    } finally {
      out.endCollection();
      out.endObject();
      out.flush();
    }

  }

}
