/*
 * Applies an XSLT script, looked up for the group by its transformation name, to one PSML
 * fragment. Depending on the request, it returns a diff against the current content, returns a
 * preview, or saves the result as a new edit. `process` validates the fragment ID and its case,
 * finds the script through `PSMLTransformer`, and then branches. In diff mode, `transformAndDiff`
 * reads the stored fragment, transforms it and diffs the two without saving anything. Saving goes
 * through `FragmentEditor` under a per-URI edit lock, then commits, reloads the stored fragment
 * and indexes it. Each successful path wraps its output in a "fragment-transform" element.
 */
package com.obvavik.psml;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.URIErrorID;
import com.obvavik.base.permission.AddEditXLinksCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.psml.FragmentEditor.Status;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.uri.URIEditLock;
import com.obvavik.uri.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.obvavik.diffx.DiffException;
import org.obvavik.psml.diff.PSMLDiffer;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The generator to transform the content of a PSML fragment and save, preview or diff the result.
 *
 * <p>It uses the following parameters:
 * <ul>
 * <li><code>fragment</code> The id of the fragment to write to</li>
 * <li><code>labels</code> The label to apply to this fragment</li>
 * <li><code>transformation</code> The transformation to apply to the PSML of the fragment</li>
 * <li><code>lastmodified</code> The last modified date to attempt validation of concurrent edits</li>
 * <li><code>note</code> Optional note for the edit</li>
 * </ul>
 *
 */
@Requires(uri=true, group=true, member=true, parameters={"fragment","transformation"})
public final class TransformFragment implements Generator, SingleCheck {
  /**
   * Default maximum number of events for the diff, unless set by the "diffXMaxEvents" setting.
   */
  private static final int DEFAULT_MAX_EVENTS = 4000000;


  /**
   * Retrieve regex pattern for the labels attribute of the root element
   */
  private static final Pattern FRAGMENT_LABELS = Pattern.compile("^<[^>]+\\slabels=\"([^\"]*)");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member check wraps an inner check. For external URIs the inner check is editing all
    // URLs; for any other URI it is adding or editing XLinks on that URI in the group.
    return new ViewMemberCheck(req.getMember(), URIs.isExternal(req.getURI()) ? new EditAllURLsCheck(): new AddEditXLinksCheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    Database db = req.getDatabase();
    String fragment = req.getParameter(StandardParameters.fragment);
    String transformation = req.getParameter(StandardParameters.transformation);
    boolean preview = req.getParameter(StandardParameters.preview, false);
    // Both flags default to false. When both are set, diff wins because its branch returns before
    // preview is considered.
    boolean diff = req.getParameter(StandardParameters.diffx, false);
    Map<String, String> parameters = new HashMap<>();
    // Every request parameter prefixed "parameter." becomes a script parameter with the
    // 10-character prefix removed. For example, "parameter.level=2" becomes "level" → "2", and a
    // missing value becomes "".
    req.getParameters().keySet().stream()
         .filter(p -> p.startsWith("parameter."))
         .forEach(p -> parameters.put(p.substring(10), req.getParameter(p, "")));

    Member author = req.getMember();
    URI uri = req.getURI();
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    // A badly formed ID is a bad request. The next check gives not found when a fragment with the
    // same ID but a different case already exists.
    if (!LocatorRule.isValidFragmentID(fragment)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.FRAGMENT_INVALID);
      return;
    }

    // Check fragment case?
    if (URIRule.isInvalidFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_CASE_MISMATCH, "A fragment with this ID exists with a different case");
      return;
    }

    // Reload transformation scripts
    if (req.getParameter(StandardParameters.reload, false)) {
      // Clearing the cache before the lookup below makes the script file be found again rather
      // than reused.
      PSMLTransformer.clearCache();
    }

    // Get transformation
    File xsltScript = PSMLTransformer.getTransformationScript(group, transformation);
    // A null or missing script file skips every branch and reaches the not-found error at the end.
    if (xsltScript != null && xsltScript.exists()) {
      // One XML writer is shared by the diff, preview and save branches.
      XMLWriter xml = res.getXMLWriter();

      // Produce a DiffX of the result
      if (diff) {
        String difference;
        try {
          // In diff mode any exception, not just `ObvavikException`, is reported as a server error
          // carrying its message.
          difference = this.transformAndDiff(uri, group, author, db, fragment, xsltScript, parameters);
        } catch (Exception ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT, "Failed to perform diff on content: " + ex.getMessage());
          return;
        }
        xml.openElement("fragment-transform");
        xml.attribute("diff", "true");
        xml.writeXML(difference);
        xml.closeElement();
        return;
      }

      // Else simple transformation
      PSMLTransformer transformer = new PSMLTransformer(uri, group, author, db);

      // Run it
      String transformedContent;
      try {
        // Only ObvavikException is turned into an error response; other exceptions propagate.
        transformedContent = transformer.transformFragment(fragment, xsltScript, parameters);
      } catch (ObvavikException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, ex.getMessage());
        return;
      }

      // Just return
      if (preview) {
        xml.openElement("fragment-transform");
        xml.attribute("preview", "true");
        xml.writeXML(transformedContent);
        xml.closeElement();
        return;
      }

      // The lock is keyed on the URI ID, so two saves to any fragments of the same URI cannot run
      // at the same time.
      URIEditLock lock = URIEditLock.newInstance(uri.getId());
      if (!lock.lock())
        res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.DATABASE_ERROR,
                "Another edit for this URI is currently being saved.");
      else {
        // EDITING THE FRAGMENT
        String new_content;
        try {
          // The modification date is captured before the edit so that the indexing step at the end
          // receives the pre-edit value.
          final Date previousModified = uri.getLastModified();
          final FragmentEditor editor = new FragmentEditor(uri, fragment, author, group);
  
          // Editing note/logmessage
          String notesContent = req.getParameter(StandardParameters.note, "");
          // An empty note becomes null. Note labels are split on commas, and an empty value gives
          // null rather than an empty array.
          if (notesContent.isEmpty()) notesContent = null;
          String notesTitle = req.getParameter(StandardParameters.note_title, "Edit note");
          String nLabels = req.getParameter(StandardParameters.note_labels, "");
          String[] notesLabels = nLabels.isEmpty() ? null : nLabels.split(",");
          editor.setNotes(notesContent, notesTitle, notesLabels, Notify.SILENT, false);
  
          // Compare last modified
          Locator loc = LocatorRule.getLocatorByURIFragment(db, uri, fragment);
          // When `editClash` returns true, processing stops here without saving; the finally block
          // still releases the lock.
          if (PSML.editClash(loc, group, req.getParameter(StandardParameters.lastmodified), db, res))
            return;
  
          // Content labels / Named fragment labels
          String labs = req.getParameter(StandardParameters.labels);
          // If no labels parameter was sent, the labels come from the root element of the
          // transformed content. For `<fragment id="a" labels="x,y">` the group is "x,y". The
          // pattern only searches the first tag and needs the content to start with '<'.
          Matcher m = FRAGMENT_LABELS.matcher(transformedContent);
          if (labs == null && m.find())
            labs = m.group(1);
          if (!URIUtils.checkLabels(res, labs))
            return;
          // Null or empty labels become null; otherwise the value is split on commas.
          String[] labels = labs == null || labs.isEmpty() ? null : labs.split(",");
  
          // Save the fragment
          editor.edit(db, transformedContent, "application/vnd.obvavik.psml+xml", null, labels, !"default".equalsIgnoreCase(fragment));
  
          // Check for errors, return bad request to display errors
          Status status = editor.getStatus();
          // All editor errors are joined with newlines and used as the message for whichever error
          // status applies.
          String messages = String.join("\n", editor.getErrors());
          // Cross-reference and validation failures are client errors, while "not modified" and
          // unknown failures are server errors. Any other status goes on to update the URI and
          // commit.
          if (status == Status.XREF_ERROR) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
            return;
          } else if (status == Status.VALIDATION_ERROR) {
            res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
            return;
          } else if (status == Status.NOT_MODIFIED) {
            res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, "Not modified: "+messages);
            return;
          } else if (status == Status.UNKNOWN_ERROR) {
            res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
            return;
          }

          // Update the URI
          uri.setLastModified(new Date());

          // Commit database changes
          req.getTransaction().commitAndStart();

          // Get new content from database
          DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
          // The fragment is reread from the database after the commit in PSML format, so the
          // response shows what was stored rather than the transformer output.
          resolver.setFragment(fragment);
          resolver.setPSMLFormat(true);
          try (InputStream in = resolver.getContent(db)) {
            new_content = IOUtils.toString(in, StandardCharsets.UTF_8);
          } catch (URIException ex) {
            res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.GENERATOR_EXCEPTION, "Failed to load document's content: " + ex.getMessage());
            return;
          }
          if (new_content == null || new_content.isEmpty()) {
            // A null or empty reload is replaced with an empty fragment element so the response
            // still has content.
            new_content = "<fragment/>";
          }

          // Index the edited fragment and its target URIs
          PSML.indexFragmentAndTargetURIs(db, uri, editor, loc, req.getGroup(), previousModified, "Editing");

        } finally {
          // Unlocking in finally releases the lock on every early return and on any exception
          // thrown while saving.
          lock.unlock();
        }

        // Success, return updated content
        xml.openElement("fragment-transform");
        // The saved content is written without the diff or preview attribute, which sets it apart
        // from those two responses.
        xml.writeXML(new_content);
        xml.closeElement();
        return;
      }
    }

    // Reached when the script is null or its file does not exist.
    res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.TRANSFORMATION_NOT_FOUND, "Invalid transformation "+ transformation);
  }

  // Loads the fragment's current PSML and runs the script on that text with
  // `transformFragmentContent`, which takes content rather than a fragment ID. It then returns the
  // diff between the transformed and current content; nothing is saved.
  private String transformAndDiff(URI uri, Group group, Member author, Database db, String fragment,
      File xsltScript, Map<String, String> parameters) throws IOException, URIException, DiffException,
      ObvavikException {

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    resolver.setFragment(fragment);
    resolver.setPSMLFormat(true);
    String currentContent;
    try (InputStream in = resolver.getContent(db)) {
      currentContent = Strings.toString(in, StandardCharsets.UTF_8);
    }

    PSMLTransformer transformer = new PSMLTransformer(uri, group, author, db);
    String transformedContent = transformer.transformFragmentContent(currentContent, xsltScript, parameters);

    StringWriter diffout = new StringWriter();
    // The event limit comes from the "diffXMaxEvents" setting and falls back to 4,000,000.
    PSMLDiffer differ = new PSMLDiffer(GlobalSettings.getInt("diffXMaxEvents", DEFAULT_MAX_EVENTS));
    // The transformed content is passed as the first input and the current content as the second.
    differ.diff(new StringReader(transformedContent), new StringReader(currentContent), diffout);
    return diffout.toString();
  }

}
