package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.document.DocumentContentResolver;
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
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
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
 * Update the value of a single value property.
 *
 */
@Requires(uri=true, member=true, group=true, parameters={"name", "newvalue"})
public final class EditProperty implements Generator, SingleCheck {

  // Same check as for inline labels: the member must be able to view and to edit this URI in this
  // group.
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

    String fragment = req.getParameter(StandardParameters.fragment);
    // A missing new value defaults to an empty string, which is written as an empty value
    // attribute.
    String newvalue = req.getParameter(StandardParameters.newvalue, "");
    String oldvalue = req.getParameter(StandardParameters.oldvalue);
    String propertyName  = req.getParameter(StandardParameters.name);

    // The property name is always needed; a fragment or the old value must also be given to pick
    // the target.
    if ((fragment == null && oldvalue == null) || propertyName == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing Parameter: "+
                   "fragment="+fragment +", "+
                   "oldvalue="+oldvalue +", "+
                   "name="+ propertyName);
      return;
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    // Content is requested in PSML format so property elements carry the attributes the handler
    // reads.
    resolver.setPSMLFormat(true);
    // Need fragment name at this point
    if (fragment != null) {
      resolver.setFragment(fragment);
    }

    // The fragment name "default" (any case) switches the handler to the document's metadata
    // properties rather than a properties fragment.
    PropertyReplacer replacer = new PropertyReplacer(propertyName, oldvalue, newvalue, "default".equalsIgnoreCase(fragment));
    try {
      InputStream in = resolver.getContent(db);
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

    // A null result means no property matched the old value, which the message reports as a likely
    // concurrent edit.
    fragment = replacer.finalFragmentID;
    if (fragment == null) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND,
                   "The old value did not match the existing content (it may have been edited by someone else).");
      return;
    }
    String fragmentContent = replacer.finalFragmentContent == null ? null : replacer.finalFragmentContent.toString();

    if (fragmentContent != null) {
      try {
        FragmentEditor editor = new FragmentEditor(uri, fragment, req.getMember(), group);
        editor.edit(db, fragmentContent, "application/vnd.obvavik.psml+xml", replacer.finalFragmentType,
            null, !"default".equalsIgnoreCase(fragment));
        FragmentEditor.Status status = editor.getStatus();
        StringBuilder msg = new StringBuilder();
        for (String message : editor.getErrors()) {
          msg.append("\n");
          msg.append(message);
        }
        String messages = msg.length() > 0 ? msg.substring(1) : "";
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
      xml.openElement("property-modification", true);
      xml.attribute("fragment", fragment);
      xml.attribute("uriid", uri.getId().toString());
      xml.openElement("property");
      xml.attribute("name",propertyName);
      xml.attribute("value", newvalue);
      xml.closeElement();
      xml.closeElement();
  }



  /**
   * A sax handler that replaces the value of a property, including markdown properties.
   *
   *
   */
  private static class PropertyReplacer extends DefaultHandler {

    /**
     * The name of the property to modify
     */
    private final String propertyName;

    /**
     * The old value of the property to modify.
     * If non null, the property value must match this to be modified.
     * If null, replace the property in the first fragment containing it.
     */
    private final String oldValue;

    /**
     * The new value of the property
     */
    private final String newValue;

    /**
     * If the fragment is the default one, metadata is true
     */
    private final boolean metadata;

    /**
     * Once the property gets successfully modified, this is its fragment id.
     */
    private String finalFragmentID = null;

    /**
     * Hold the fragment type of the fragment specified in finalFragmentID.
     */
    private String finalFragmentType = null;

    /**
     * Once the property gets successfully modified, this is the new content of the fragment containing the property.
     */
    private String finalFragmentContent = null;

    /**
     * the fragment that may contain the property.
     */
    private String fragmentID = null;

    /**
     * Hold the fragment type of the fragment that may contain the property.
     */
    private String fragmentType = null;

    /**
     * Buffer to hold modified fragment content.
     */
    private XMLWriter fragmentContent = null;
    /**
     * Content of a markdown property that might be the property we want to replace
     */
    private StringBuilder markdown = null;

    /**
     *
     * @param name      Name of the property configuration
     * @param oldvalue Current value of the property (string or markdown)
     * @param newvalue New value (string or markdown)
     * @param metadata Whether the default fragment is being edited
     */
    public PropertyReplacer(String name, String oldvalue, String newvalue, boolean metadata) {
      this.oldValue = oldvalue;
      this.newValue = newvalue;
      this.propertyName = name;
      this.metadata = metadata;
    }



    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      // Note: Started a new fragment?
      boolean replacePropertyValue = false;
      // In metadata mode the "properties" element is the unit to copy and its ID is fixed to
      // "default", as it has no id attribute of its own.
      if (this.metadata && "properties".equals(localName)) {
        this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
        this.fragmentID = "default";

      } else if (!this.metadata && "properties-fragment".equals(localName)) {
        // As with labels, only the first properties fragment holding a match is copied; later ones
        // are skipped.
        if (this.finalFragmentID == null) {
          this.fragmentContent = new XMLStringWriter(XML.NamespaceAware.No);
          this.fragmentID = attributes.getValue("id");
          this.fragmentType = attributes.getValue("type");
        }
      } else if (this.fragmentID != null
          && "property".equals(localName)
          && this.propertyName.equals(attributes.getValue("name"))) {
        String value = attributes.getValue("value");
        String datatype = attributes.getValue("datatype");
        String count = attributes.getValue("count");
        // Match the old value of a single value property that is neither markdown nor xref
        if (((value != null && value.equals(this.oldValue)) || Strings.isEmpty(this.oldValue))
                && !"markdown".equals(datatype)
                && !"xref".equals(datatype)
                && (count == null || "1".equals(count))) {
          // Replacing!
          this.finalFragmentID = this.fragmentID;
          this.finalFragmentType = this.fragmentType;
          replacePropertyValue = true;
        } else if ("markdown".equals(datatype)) {
          // A markdown property that did not match as a value has its text buffered, so it can be
          // compared and rewritten when the element closes.
          this.markdown = new StringBuilder();
        }

      }
      if (this.fragmentContent != null) {
        try {
          this.fragmentContent.openElement(localName);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getLocalName(i);
            // When replacing, the old value attribute is skipped and the new one is written after
            // the others, so the element never gets two value attributes.
            if (!replacePropertyValue || !"value".equals(name)) {
              String value = attributes.getValue(i);
              this.fragmentContent.attribute(name, value);
            }
          }
          if (replacePropertyValue) {
            this.fragmentContent.attribute("value", this.newValue);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to open element "+localName);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (this.fragmentContent != null) {
        try {
            if (this.markdown != null) {
              String value = this.markdown.toString();
              // An old value of null replaces any markdown content. An empty old value does not,
              // unlike the value attribute check that uses Strings.isEmpty.
              if (value != null && value.equals(oldValue) || oldValue == null) {
                // Replacing!
                this.finalFragmentID = this.fragmentID;
                this.finalFragmentType = this.fragmentType;
                // If the buffer is still open when the property itself closes, the new text is
                // wrapped in a markdown element; otherwise it is written inside the element
                // closing now.
                if ("property".equals(localName)) {
                  this.fragmentContent.openElement("markdown");
                  this.fragmentContent.writeText(this.newValue);
                  this.fragmentContent.closeElement();
                } else {
                  this.fragmentContent.writeText(this.newValue);
                }
              } else {
                this.fragmentContent.writeText(value);
              }
              this.markdown = null;
            }
            this.fragmentContent.closeElement();
        } catch (IOException ex) {
          throw new SAXException("Failed to close element "+localName);
        }
      }

      // Both container names end a unit, so the same cleanup serves metadata and fragment modes.
      if ("properties-fragment".equals(localName) || "properties".equals(localName)) {
        if (this.fragmentContent != null && this.finalFragmentID != null) {
          this.finalFragmentContent = this.fragmentContent.toString();
        }
        this.fragmentContent = null;
        this.fragmentID = null;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Often an property will have no content
      if (this.fragmentContent != null) {
        try {
          // Markdown text is buffered and not copied, because it is written once, as the old or
          // new value, on close.
          if (this.markdown != null) {
            // This should be the old value being reported
            this.markdown.append(ch, start, length);
          } else {
            this.fragmentContent.writeText(ch, start, length);
          }
        } catch (IOException ex) {
          throw new SAXException("Failed to write text");
        }
      }

    }

  }

}
