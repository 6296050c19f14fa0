package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.PSMLContentUtils;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Update the value of inline labels through an editor.
 *
 */
@Requires(uri=true, member=true, group=true, parameters={"label", "newcontent"})
public final class EditInlineLabel implements Generator, SingleCheck {

  /**
   * If the label is empty, a empty xml tag is substituted with this symbol in order for the changes to be saved.
   */
  private static final String EMPTY_LABEL = "\u00A0";

  // The permission check requires a member who can view, wrapping an edit check on the requested
  // URI within the requested group, so both conditions must pass before process runs.
  @Override
  @ContentPermission(EditURICheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewMemberCheck(req.getMember(), new EditURICheck(req.getGroup(), req.getURI()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    URI uri = req.getURI();
    Group group = req.getGroup();
    Database db = req.getDatabase();

    if (!URIRule.isPSML(uri)) {
      res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.UNSUPPORTED_MEDIA_TYPE,
          "Only PSML documents are supported.");
      return;
    }

    String fragment = req.getParameter(StandardParameters.fragment);
    // A missing new content falls back to a non-breaking space so the inline element still has
    // text and the edit is saved.
    String newContent = req.getParameter(StandardParameters.newcontent, EMPTY_LABEL);
    String oldContent = req.getParameter(StandardParameters.oldcontent);
    String labelName  = req.getParameter(StandardParameters.label);

    // Either a fragment or the old content is enough to locate the label; the label name is always
    // needed. Without a fragment the first fragment holding a matching label is edited.
    if ((fragment == null && oldContent == null) || labelName == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing Parameter: "+
                   "fragment="+fragment +", "+
                   "oldcontent="+oldContent +", "+
                   "label="+ labelName);
      return;
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // Need fragment name at this point
    if (fragment != null) {
      resolver.setFragment(fragment);
    }

    InlineLabelReplacer replacer = new InlineLabelReplacer(labelName, oldContent, newContent);
    try {
      InputStream in = resolver.getContent(db);
      // An empty stream means the resolver found nothing to return, reported as a missing fragment
      // rather than a parse failure.
      if (in.available() == 0) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND,
            "Fragment was not found with ID "+ fragment);
        return;
      }
      XMLHelpers.parse(in, replacer);
    } catch (FoundationException ex) {
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse document content: "+ex.getMessage());
      return;
    }

    // After parsing, the handler's fragment ID replaces the request value, so a request without a
    // fragment still edits the fragment where the match was found.
    fragment = replacer.finalFragmentID;
    if (fragment == null) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND,
                   "Fragment was not found: "+
                   "fragment="+fragment +", "+
                   "oldcontent="+oldContent +", "+
                   "label="+ labelName);
      return;
    }

    // Content is only set when a fragment element closed after a match, so null here means no
    // complete fragment was rebuilt.
    String fragmentContent = replacer.finalFragmentContent == null? null : replacer.finalFragmentContent.toString();

    if (fragmentContent != null) {
      try {
        FragmentEditor editor = new FragmentEditor(uri, fragment, req.getMember(), group);
        // The rebuilt fragment is stored as PSML, keeping the type attribute read from the
        // original fragment element.
        editor.edit(db, fragmentContent, "application/vnd.obvavik.psml+xml", replacer.finalFragmentType, null, true);
        FragmentEditor.Status status = editor.getStatus();
        StringBuilder msg = new StringBuilder();
        for (String message : editor.getErrors()) {
          msg.append("\n");
          msg.append(message);
        }
        // Messages are joined with newlines; substring(1) drops the leading newline added before
        // the first message, and an empty list gives an empty string.
        String messages = msg.length() > 0? msg.substring(1) : "";
        if (status == FragmentEditor.Status.XREF_ERROR) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.XREF_PROCESSING_ERROR, messages);
          return;
        }
        if (status == FragmentEditor.Status.VALIDATION_ERROR) {
          res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.VALIDATION_ERROR, messages);
          return;
        }
        if (status == FragmentEditor.Status.UNKNOWN_ERROR) {
          res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.FRAGMENT_CREATION_ERROR, messages);
          return;
        }
        // The last-modified date and commit happen only after the editor reported no error, so a
        // failed edit leaves the URI date and changes feed untouched.
        uri.setLastModified(new Date());
        req.getTransaction().commitAndStart();
        ChangesManager.getInstance().modifyURI(db, uri, GroupRule.getEditGroups(db, req.getGroup(), uri));

        } catch (DatabaseException ex) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Database Error: "+ex.getMessage());
          return;
        }
      } else {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND,
            "Failed to build new content");
        return;
      }

      // Success!
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());
      xml.openElement("label-modification", true);
      xml.attribute("fragment", fragment);
      xml.attribute("uriid", uri.getId().toString());
      xml.openElement("inline");
      xml.attribute("label",labelName);
      // The response echoes the requested new content, which may be the non-breaking space used
      // for an empty label.
      xml.writeText(newContent);
      xml.closeElement();
      xml.closeElement();
  }

  /**
   * A sax handler that replaces the value of inline labels.
   *
   */
  private static class InlineLabelReplacer extends DefaultHandler {

    /**
     * The name of the label to modify
     */
    private final String labelName;

    /**
     * The old value of the label to modify.
     * If non null, the label value must match this to be modified.
     * If null, replace the label in the first fragment containing it.
     */
    private final String oldLabelContent;

    /**
     * The new value of the label
     */
    private final String newLabelContent;

    /**
     * Once the label gets successfully modified, this is its fragment id.
     */
    private String finalFragmentID = null;

    /**
     * Hold the fragment type of the fragment specified in finalFragmentID.
     */
    private String finalFragmentType = null;

    /**
     * Once the label gets successfully modified, this is the new content of the fragment containing the label.
     */
    private String finalFragmentContent = null;

    /**
     * the fragment that may contain the label.
     */
    private String fragmentID = null;

    /**
     * Hold the fragment type of the fragment that may contain the label.
     */
    private String fragmentType = null;

    /**
     * Buffer to hold modified fragment content.
     */
    private XMLWriter fragmentContent = null;

    /**
     * This element might be the label we want to replace
     */
    private StringBuilder potentialContent = null;

    /**
     *
     * @param name      Name of the label configuration
     * @param oldcontent Current value of the label
     * @param newcontent New value of the label
     */
    public InlineLabelReplacer(String name, String oldcontent, String newcontent) {
      this.oldLabelContent = oldcontent;
      this.newLabelContent = newcontent;
      this.labelName = name;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {

      // Note: Started a new fragment?
      if (PSMLContentUtils.isFragmentElement(localName)) {
        // Once a label has been replaced, later fragments are not copied, so only the first
        // matching fragment is rebuilt.
        if (this.finalFragmentID == null) {
          this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
          this.fragmentID = attributes.getValue("id");
          this.fragmentType = attributes.getValue("type");
        }
      } else if (this.fragmentID != null
              && "inline".equals(localName)
              && this.labelName.equals(attributes.getValue("label"))) {
        // Text of a candidate label is collected apart from the copy, because it is written on
        // close as either the new or the original value.
        this.potentialContent = new StringBuilder();
      }

      // If we have some content, copy it.
      if (this.fragmentContent != null) {
        try {
          this.fragmentContent.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            this.fragmentContent.attribute(attributes.getLocalName(i), attributes.getValue(i));
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element "+localName);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      String addText = null;

      // End of a candidate label: replace its content if it matches.
      if (this.fragmentID != null && "inline".equals(localName) && this.potentialContent != null) {
        String value = this.potentialContent.toString();
        // A null old content matches any label of this name, so the first one found in the
        // fragment is replaced.
        if (value.equals(this.oldLabelContent) || (this.oldLabelContent == null && this.finalFragmentID == null)) {
          // Replacing!
          this.finalFragmentID = this.fragmentID;
          this.finalFragmentType = this.fragmentType;
          addText = this.newLabelContent;
        } else {
          // Not replacing
          addText = value;
        }
        this.potentialContent = null;
      }

      if (this.fragmentContent != null) {
        try {
          if (addText != null) {
            this.fragmentContent.writeText(addText);
          }
          this.fragmentContent.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element "+localName);
        }
      }

      if (PSMLContentUtils.isFragmentElement(localName)) {
        // The copied fragment is kept only if a replacement happened inside it; otherwise its
        // buffer is dropped when the fragment ends.
        if (this.fragmentContent != null && this.finalFragmentID != null) {
          this.finalFragmentContent = this.fragmentContent.toString();
        }
        this.fragmentContent = null;
        this.fragmentID = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Often an inline label will have no content
      if (this.potentialContent != null) {
        // While a candidate label is open its text goes only to the buffer, or it would be written
        // twice.
        this.potentialContent.append(ch, start, length);
      } else if (this.fragmentContent != null) {
        try {
          this.fragmentContent.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Failed to write text");
        }

      }
    }


  }

}
