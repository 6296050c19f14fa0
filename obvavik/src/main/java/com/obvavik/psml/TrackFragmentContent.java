/*
 * Builds an XML report of how one fragment of a document changed over a range of its edits.
 * `process` first checks that the fragment exists and that the edit range is in order. It then
 * loads the edits through `FragmentTracker`, turns each one into tracked content and runs
 * `OriginTracker` over the whole list. The tracked result is written as PSML inside a
 * "track-changes" object, followed by a collection holding every loaded edit.
 */
package com.obvavik.psml;

import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.document.FragmentTracker;
import com.obvavik.base.document.FragmentTracker.Edit;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.obvavik.diffx.DiffException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Requires(group = true, uri = true, parameters = "fragment")
@Output(types = OutputType.XML)
public class TrackFragmentContent implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(TrackFragmentContent.class);
  
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URLs need the edit-all-URLs permission; any other URI only needs to be viewable in
    // the request group.
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck(): new ViewURICheck(req.getGroup(), req.getURI());
  }
  
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);
    String fragment = req.getParameter(StandardParameters.fragment);
    // Both edit IDs default to -2 when absent, and that value means "no bound". The range check
    // below only applies when the end ID is positive. So start=5, end=3 is rejected, while start=5
    // with no end passes.
    long startEditId = req.getParameter(StandardParameters.start_editid, -2L);
    long endEditId = req.getParameter(StandardParameters.end_editid, -2L);
    
    // Check the fragment exists
    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: "+fragment);
      return;
    }

    if (endEditId > 0 && startEditId > endEditId) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_RANGE, "start edit must be before end edit");
      return;
    }
    
    FragmentTracker tracker = new FragmentTracker(uri, fragment, group, db);
    // The raw bounds, including the -2 defaults, are passed straight to `loadEdits`, so the
    // tracker decides what an open bound selects.
    List<Edit> edits = tracker.loadEdits(startEditId, endEditId);
    
    try {
      List<TrackedContent<Edit>> history = edits.stream()
      .map(FragmentTracker::toTrackedContent)
      .toList();
      
      StringWriter results = new StringWriter();
      // With no edits loaded, the tracker is skipped and the psml field is an empty string, but
      // the envelope and an empty edits collection are still written.
      if (!history.isEmpty()) {
        OriginTracker<Edit> tracker2 = new OriginTracker<>();
        // The second argument is true only when no start edit was given, that is when
        // `startEditId` is negative, for example the -2 default.
        TrackedSequence<Edit> result = tracker2.track(history, startEditId < 0);
        TrackerXMLOutput<Edit> resultsOutput = new TrackerXMLOutput<>(results);
        // Each edit's reference and text attributes are produced by `FragmentTracker`, so the XML
        // output carries per-edit origin markers.
        resultsOutput.setReference(edit -> FragmentTracker.toOriginReference(edit));
        resultsOutput.setTextFormat(edit -> FragmentTracker.toOriginAttributes(edit));
        resultsOutput.write(result);
      }
        
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("track-changes");
      out.startObject("result");
      out.field("psml", results.toString(), OutputPrinter.FieldOption.XML_COPY);
      out.endObject();
      out.startCollection("edits");
      for (Edit edit : edits)
        edit.print(out);
      out.endCollection();
      out.endObject();
      out.close();
      
    } catch (DiffException ex) {
      LOGGER.error("Failed to track fragment changes", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, "Failed to track fragment changes: " + ex.getMessage());
    }
    return;
  }
}
