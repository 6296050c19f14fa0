/*
 * Builds the Content for an index job from its index, content ID and content type. The help index
 * is matched first by its ID. Comment and task IDs yield an XLink ID, other types yield a URI ID
 * and an optional release ID, and a "true-" prefix selects deletion content. The index ID is
 * parsed as the group ID except for URL indexes, and an unmatched type gives null.
 */
package com.obvavik.search.flint;

import com.obvavik.search.url.URLsIndex;

import org.obvavik.flint.Index;
import org.obvavik.flint.content.Content;
import org.obvavik.flint.content.ContentFetcher;
import org.obvavik.flint.content.ContentType;
import org.obvavik.flint.indexing.IndexJob;

/**
 * Generate the correct content for a job.
 *
 */
public final class PSContentFetcher implements ContentFetcher {

  @Override
  public Content getContent(IndexJob job) {
    Index idx = job.getIndex();
    String cid = job.getContentID();
    ContentType ctype = job.getContentType();

    if ("help".equals(idx.getIndexID())) {
      return new PSHelpContent(cid);
    }

    if (ctype == PSContentType.COMMENT) {
      Long id = IndexUtils.getCommentContentID(cid);
      if (IndexUtils.isContentDeleted(cid)) {
        return XLinkContent.deleteXLinkContent(id, false);
      }
      return new XLinkContent(id, Long.parseLong(idx.getIndexID()), false);
    }

    if (ctype == PSContentType.TASK) {
      Long id = IndexUtils.getCommentContentID(cid);
      if (IndexUtils.isContentDeleted(cid)) {
        return XLinkContent.deleteXLinkContent(id, true);
      }
      return new XLinkContent(id, Long.parseLong(idx.getIndexID()), true);
    }

    // For example "false-7-3" yields URI 7 with release 3, and "true-7" yields 7 and null.
    Long[] ids = IndexUtils.getURIContentIDs(cid);
    if (ctype == PSContentType.FOLDER) {
      // Folders are built without checking the deletion prefix.
      return new FolderContent(ids[0], Long.parseLong(idx.getIndexID()));
    }
    if (ctype == PSContentType.URL) {
      if (IndexUtils.isContentDeleted(cid)) {
        return URLContent.deleteURLContent(ids[0], ids[1]);
      }
      // URL indexes carry no group, so the group ID is null there.
      Long gpid = idx instanceof URLsIndex? null : Long.parseLong(idx.getIndexID());
      return new URLContent(ids[0], gpid, ids[1], true);
    }
    if (ctype == PSContentType.DOCUMENT) {
      if (IndexUtils.isContentDeleted(cid)) {
        return DocumentContent.deleteDocumentContent(ids[0], ids[1]);
      }
      return new DocumentContent(ids[0], Long.parseLong(idx.getIndexID()), ids[1], job);
    }
    return null;
  }

}
