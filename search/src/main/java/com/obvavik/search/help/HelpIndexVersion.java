/*
 * Finds when the newest indexed help document was last modified. It acts as its own search query:
 * match all documents, sorted descending on the pshelplastmodified string, and reads only the
 * first hit. Missing index or a lookup failure gives null. An empty index or a hit without the
 * field gives the epoch.
 */
package com.obvavik.search.help;

import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.flint.lucene.query.SearchPaging;
import org.obvavik.flint.lucene.query.SearchQuery;
import org.obvavik.flint.lucene.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve the latest version of help indexed.
 *
 */
public class HelpIndexVersion implements SearchQuery {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexVersion.class);

  public static Instant getHelpIndexVersion() {
    HelpIndex index = IndexMaster.getInstance().getHelpIndex();
    if (index == null) return null;
    // build query and look for latest version
    HelpIndexVersion query = new HelpIndexVersion();
    try {
      // Only the first hit is read; with the descending sort from getSort it holds the latest
      // timestamp.
      SearchResults results = LuceneIndexQueries.query(index, query, new SearchPaging(1, 1));
      if (results.isEmpty()) {
        // nothing ever indexed in this catalog
        return Instant.EPOCH;
      }
      Document result = results.getDocument(results.getScoreDoc()[0].doc);
      String lastModified = result.get(HelpIndex.HELP_LAST_MODIFIED);
      if (lastModified == null) {
        return Instant.EPOCH;
      } else {
        // The field uses the yyyyMMddHHmmss form written by HelpIndex. It is read as a local
        // date-time and turned into an Instant using the current system offset.
        return LocalDateTime.from(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").parse(lastModified)).toInstant(OffsetDateTime.now().getOffset());
      }
    } catch (IndexException | NumberFormatException ex) {
      LOGGER.error("Failed to retrieve help index version", ex);
      // null separates a failed lookup from the epoch returned for an index with nothing in it.
      return null;
    }
  }

  @Override
  public boolean isEmpty() {
    // Never reports itself empty, so the query is always run.
    return false;
  }

  @Override
  public Query toQuery() {
    return new MatchAllDocsQuery();
  }

  @Override
  public Sort getSort() {
    // A reverse string sort gives newest-first order because the fixed-width yyyyMMddHHmmss values
    // sort the same as text and as time.
    return new Sort(
        new SortField[] {
            new SortField(HelpIndex.HELP_LAST_MODIFIED, SortField.Type.STRING, true)
        });
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.emptyElement("index-version-query");
  }

}
