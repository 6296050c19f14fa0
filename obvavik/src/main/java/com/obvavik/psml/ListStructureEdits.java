/*
 * Lists the structure edits of the request's URI as XML or JSON, in the order the database query
 * returns them. When the URI has no recorded edits, or the first edit's date differs from its
 * creation date, a synthetic original entry with id 0 is written first. That entry's structure is
 * built by parsing the document file on disk. Each recorded edit then gets an id, creation time, a
 * type mapped from its content title, its author and the data of its first content. The ETag is
 * the URI's last-modified time.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.StructureBuilder;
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
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List the structure edits and also returns the original structure if no edits existed.
 */
@Requires(group=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ListStructureEdits implements Generator, SingleCheck, Cacheable {

  /**
   * Logger destination.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListStructureEdits.class);

  // The ETag is the URI's last-modified time in milliseconds, so moves and other structure changes
  // that update it invalidate cached output.
  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    return String.valueOf(req.getURI().getLastModified().getTime());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("structure-edits");
    out.startCollection("structure-edits", OutputPrinter.CollectionOption.JSON_ONLY);

    try {
      // The first element is compared with the URI's creation date below, so the order of this
      // list matters.
      List<XLink> edits = DatabaseQuery.getXLinksURIStructure(db, uri, req.getGroup());

      // The original is taken as recorded only when the first edit's date equals the creation
      // date; for example, a URI created at 10:00 whose first edit is dated 10:05 gets a synthetic
      // original. Objects.equals treats two null dates as equal.
      if (edits.isEmpty() || !Objects.equals(edits.get(0).getDate(), uri.getDateCreated())) {

        // original structure has not been recorded in the database yet
        // this is generated on the fly from the document
        StructureBuilder handler = new StructureBuilder();
        // The structure is rebuilt from the document file found at the URI's real path.
        File originalFile = new File(URIRule.getRealPath(uri.getPath()));
        XMLHelpers.parse(new FileInputStream(originalFile), handler);

        out.startObject("edit");
        // Id 0 marks the synthetic original, as distinct from the database ids of recorded edits.
        out.field("id", 0L);
        if (uri.getDateCreated() != null) {
          out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
        }
        out.field("type", "original");

        out.startObject("content");
        out.field("content", handler.getStructureXML(), OutputPrinter.FieldOption.XML_COPY);
        out.endObject();

        out.endObject();
      }

      for (XLink edit : edits) {
        out.startObject("edit");
        out.field("id", edit.getId().longValue());
        if (edit.getDate() != null) {
          out.field("created", ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME));
        }
        String cont_title = edit.getContentTitle();
        String type = null;
        // Content titles outside these six leave the type as null, and no type field is written.
        if ("Document Create".equals(cont_title)) {
          type = "create";
        } else if ("Document Upload".equals(cont_title)) {
          type = "upload";
        } else if ("Fragment Add".equals(cont_title)) {
          type = "add";
        } else if ("Fragment Remove".equals(cont_title)) {
          type = "remove";
        } else if ("Fragment Move".equals(cont_title)) {
          type = "move";
        } else if ("Share Document Structure".equals(cont_title)) {
          type = "share";
        }
        if (type != null) // just in case...
          out.field("type", type);

        // A linked member is preferred as author, with the stored author name as a fallback.
        if (edit.getMember() != null) {
          out.writeMember(edit.getMember(), false, "author", null);
        } else if (edit.getAuthorName() != null) {
          out.startObject("author");
          out.field("fullname", edit.getAuthorName(), OutputPrinter.FieldOption.XML_ELEMENT);
          out.endObject();
        }

        // Only the first content of an edit is written; any further contents are ignored.
        Iterator<Content> conti = edit.getContents();
        if (conti.hasNext()) {
          Content cont = conti.next();
          out.startObject("content");
          out.field("content", cont.getData(), OutputPrinter.FieldOption.XML_COPY);
          out.endObject();
        }

        out.endObject();
      }
    } catch (FoundationException ex) {
      // The exception is logged and not rethrown, so the response ends with whatever entries were
      // written before the failure.
      LOGGER.error("Unable to load original structure.", ex);
    } finally {
      // Closing in finally keeps the collection and object balanced on both the normal and the
      // error path.
      out.endCollection();
      out.endObject();
      out.flush();
    }

  }

}
