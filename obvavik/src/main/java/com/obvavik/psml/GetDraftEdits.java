/*
 * Lists the draft edits attached to one document, grouped by fragment, as XML or JSON. process
 * first picks the document's locators, then runs one draft query per locator and writes each draft
 * as an object inside a single "drafts" wrapper. The wrapper is opened before any query runs and
 * closed in a finally block, so output is closed off even when a query fails.
 */
package com.obvavik.psml;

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
import com.obvavik.db.Predicates;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>Returns a list of draft edits for the current content.
 *
 */
@Requires(group=true, uri=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class GetDraftEdits implements Generator, SingleCheck {

  // Anyone allowed to view the requested URI in the request's group may list its drafts.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {

    Database db = req.getDatabase();
    URI uri = req.getURI();
    String fragment = req.getParameter(StandardParameters.fragment);

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("drafts");
    out.startCollection("drafts", OutputPrinter.CollectionOption.JSON_ONLY);

    try {
      List<Locator> locators;
      // With no fragment parameter, every locator of the URI is used, sorted by fragment
      // ascending; otherwise only locators matching that fragment are used.
      if (fragment == null) {
        locators = uri.getLocatorsList(Predicates.predicateOrderBy(db, "fragment ascending"));
      } else {
        locators = uri.getLocatorsList(Predicates.predicateLocatorFragment(db, fragment));
      }
      ListIterator<Locator> loci = locators.listIterator();

      while (loci.hasNext()) {
        Locator locator = loci.next();

        // One query per locator, limited to the request's group and that locator's id.
        Iterator<XLink> drafts = DatabaseQuery.getXLinksByDraftGroupLocatorMember(db,
          req.getGroup().getId(), locator.getId(), null, false);

        while (drafts.hasNext()) {
          XLink draft = drafts.next();

          out.startObject("draft");

          out.field("id", draft.getId().longValue());
          // The created field is written only when the draft has a date, as an ISO 8601 date-time.
          if (draft.getDate() != null) {
            out.field("created", ISO8601.format(draft.getDate().getTime(), ISO8601.DATETIME));
          }
          if (draft.getMember() != null) {
            out.writeMember(draft.getMember(), false, "author", null);
          }

          // A locator whose fragment is "default" is reported as an empty metadata object; any
          // other fragment is reported as a locator object carrying its fragment id.
          if ("default".equals(locator.getFragment())) {
            out.startObject("metadata");
            out.endObject();
          } else {
            out.startObject("locator");
            out.field("fragment", locator.getFragment());
            out.endObject();
          }

          out.endObject();
        }
      }
    } finally {
      // Closing here keeps the collection and root object balanced even if a query throws partway
      // through.
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

}
