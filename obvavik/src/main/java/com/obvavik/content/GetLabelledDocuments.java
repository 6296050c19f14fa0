/*
 * Searches the request group's index for documents carrying a given label and writes the first
 * page of results as XML. The label is escaped for the query syntax before it becomes a pslabel
 * term. A group that is not indexed gets a small hand-written error document instead.
 */
package com.obvavik.content;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.RequireErrorID;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.query.PredicateSearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

public final class GetLabelledDocuments implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String label = req.getParameter(StandardParameters.label);
    if (label == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, RequireErrorID.PARAMETER_MISSING, "The label parameter is missing.");
      return;
    }
    try {
      IndexMaster master = IndexMaster.getInstance();
      if (!master.isIndexable(req.getDatabase(), req.getGroup())) {
        // This error goes out as ordinary XML content, not through setError, so the response
        // status is left as it is.
        res.getPrinter().write("<root><status>error</status><message>The group is not indexed.</message></root>");
        return;
      }
      // Query syntax characters (including colons) are escaped and runs of spaces become one
      // underscore, so "a:b  c" is searched as pslabel:a\:b_c.
      PredicateSearchQuery pq = new PredicateSearchQuery("+pstype:document +pslabel:"+ escapeLabel(label).replaceAll(" +","_"));
      int hits_per_page = 20;
      // Only the first page is fetched, with up to 20 hits.
      SearchResults results = master.search(req.getDatabase(), req.getGroup(), pq, hits_per_page, 1);
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      results.toXML(xml);
      xml.flush();
    } catch (IndexException ex) {
      // Index failures are rethrown as IOException with the original as cause.
      throw new IOException(ex);
    }
  }

  /**
   * Puts a backslash before each character found in the special set, backslash itself included.
   * For example a+b becomes a\+b, and all other characters pass through unchanged.
   */
  private static String escapeLabel(String label) {
    StringBuilder sb = new StringBuilder();
    for (char c : label.toCharArray()) {
      if ("\\+-!():^[]\"{}~*?|&/".indexOf(c) >= 0) sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

}
