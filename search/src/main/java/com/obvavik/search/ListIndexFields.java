/*
 * Admin-only listing of the fields in one index, with the number of documents that hold each
 * field. The "index" parameter selects the help index, the URLs index, or a group's index by group
 * name. A Lucene reader is taken from the flint index, its fields are iterated, and the reader is
 * released in a finally block along with closing the output collection.
 */
package com.obvavik.search;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.Beta;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.obvavik.flint.Index;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.search.Terms;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the fields of an index with the number of documents having each field.
 */
@Requires(parameters="index")
@Output(types={OutputType.XML, OutputType.JSON})
@Beta
public final class ListIndexFields implements Generator, SingleCheck {
  private static final Logger LOGGER = LoggerFactory.getLogger(ListIndexFields.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    IndexMaster master = IndexMaster.getInstance();

    final String indexName = req.getParameter(StandardParameters.index);

    UniversalPrinter out = res.getUniversalWriter();
    final Index index;

    if ("help".equals(indexName)) {
      index = master.getHelpIndex();
    } else if ("urls".equals(indexName)) {
      index = master.getURLsIndex();
    } else {
      // Any other value is read as a group name; an unknown one gives NOT_FOUND before any output
      // is started.
      Group group = GroupRule.getGroup(db, indexName);
      if (group == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Invalid index " + indexName);
        return;
      }
      index = master.getIndex(db, group);
    }

    out.startCollection("fields");
    IndexReader reader = null;
    try {
      reader = LuceneIndexQueries.grabReader(index);
      for (String fieldname : Terms.fields(reader)) {
        out.startObject("field");
        out.field("name", fieldname);
        // getDocCount is Lucene's count of documents with at least one term in that field.
        out.field("documents", reader.getDocCount(fieldname));
        out.endObject();
      }
    } finally {
      // Closing the collection in finally keeps the output balanced even if reading fails. The
      // release runs even when grabReader failed and reader is still null.
      out.endCollection();

      LuceneIndexQueries.releaseQuietly(index, reader);
    }

    out.flush();
  }

}
