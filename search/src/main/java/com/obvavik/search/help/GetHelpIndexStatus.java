/*
 * Writes a help-index element for admin requests. It shows whether the help index exists and, when
 * it does, its last-used time and current document count, read through a Lucene reader that is
 * borrowed and handed back.
 */
package com.obvavik.search.help;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.search.flint.IndexMaster;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.obvavik.flint.lucene.LuceneIndexQueries;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the status of the help index.
 */
public final class GetHelpIndexStatus implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Only administrators may see the index status.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    int numDocs = 0;
    HelpIndex index = IndexMaster.getInstance().getHelpIndex();
    // IndexMaster returns null when help indexing is off; the element then carries only
    // disabled="true".
    boolean disabled = index == null;
    XMLWriter xml = res.getXMLWriter();
    xml.openElement("help-index");
    xml.attribute("disabled", disabled? "true" : "false");
    // The finally block closes help-index even if reading the index fails, so the response XML
    // stays balanced.
    try {
      if (!disabled) {
        xml.attribute("last-used", String.valueOf(index.getIndexIO().getLastTimeUsed()));
        IndexReader reader = null;
        try {
          reader = LuceneIndexQueries.grabReader(index);
          xml.attribute("docs", reader.numDocs());
        } finally {
          // The reader is released only when one was grabbed, and always after counting, so it is
          // not held past this request.
          if (reader != null) {
            LuceneIndexQueries.releaseQuietly(index, reader);
          }
        }
      }
    } finally {
      xml.closeElement();
    }
  }

}
