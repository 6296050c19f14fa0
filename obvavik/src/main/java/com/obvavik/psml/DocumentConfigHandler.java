/*
 * Collects, through SAX callbacks, the creation, editing, labeling and publishing sections of a
 * document configuration, and can write them back out as XML. When startElement sees a creation
 * element that is not disabled, an editor element, or a publish target that is not already
 * overridden, it opens a string-backed XMLWriter. From then on, startElement, characters and
 * endElement copy each element and its text into that buffer until endElement stores the result as
 * a string. The handler can be seeded with a LabelConfig and a list of override targets. Later
 * input then either adds to that content or, with override="true", replaces it. toXML writes the
 * collected state back out, and the nested PublishAction filters publish targets by role.
 */
package com.obvavik.psml;

import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Role;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelInfo;
import com.obvavik.base.label.LabelType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A simple SAX handler to capture the parts of the 'document-config.psml'
 * (creation, editing, labeling and publishing).
 *
 */
public class DocumentConfigHandler extends DefaultHandler {
  // Elements and attributes names
  private static final String CREATION_ELEMENT         = "creation";
  private static final String DISABLED_ATTRIBUTE       = "disabled";

  private static final String EDITING_ELEMENT          = "editing";
  private static final String EDITOR_ELEMENT           = "editor";

  private static final String LABELING_ELEMENT         = "labeling";

  private static final String LABELS_ELEMENT           = "labels";
  private static final String LABEL_ELEMENT            = "label";
  private static final String DESCRIPTION_ATTRIBUTE    = "description";
  private static final String FRAG_TYPES_ATTRIBUTE     = "fragmenttypes";
  private static final String TYPE_ATTRIBUTE           = "type";

  private static final String PUBLISHING_ELEMENT       = "publishing";
  private static final String OVERRIDE_ATTRIBUTE       = "override";
  private static final String ACTION_ELEMENT           = "action";
  private static final String TARGET_ELEMENT           = "target";
  private static final String NAME_ATTRIBUTE           = "name";

  private static final String SOURCE_ELEMENT           = "source";
  private static final String EXTENSION_ATTRIBUTE      = "extension";
  private static final String DOCUMENT_TYPE_ATTRIBUTE  = "document-type";

  private static final String COLOR_ATTRIBUTE          = "color";

  // Captured configs
  private XMLWriter xml = null;
  /**
   * Starts true, so action elements count as publishing actions until the first publishing element
   * closes; after that they are ignored until another publishing element opens.
   */
  private boolean inPublishing = true;
  private boolean creationFound = false;
  private boolean overrideLabeling = false;
  private boolean overridePublishing = false;
  private boolean overrideEditing = false;
  /**
   * Keys have the form "actionType:targetName". A list passed to the constructor is used as is, so
   * keys added during parsing also show up in the caller's list.
   */
  private List<String> overrideTargets = new ArrayList<>();

  // Lists of options captured
  private List<PublishAction> actions;
  /**
   * Null until a creation element is read, an empty string when creation is disabled, otherwise
   * the buffered creation XML including its own creation start and end tags.
   */
  private String creation;
  private List<String> editing;
  private LabelConfig labelConfig;
  private List<LabelType> labelTypesToLoad; // Optional filter (load all if empty)

  // Current handled elements
  private PublishAction currentAction = null;
  private LabelType currentLabelType = null;

  // Doctype is optional (if not then, it will get the default)
  private boolean isDocumentConfig = false;
  /**
   * Used as the default source document-type for actions read inside a document-config root; a
   * null or empty value becomes "default".
   */
  private final String doctype;

  public DocumentConfigHandler() {
    this(null, null, null);
  }

  public DocumentConfigHandler(List<String> overrideTargets) {
    this(null, null, overrideTargets);
  }

  public DocumentConfigHandler(LabelConfig labels, String documenttype) {
    this(labels, documenttype, null);
  }

  /**
   * A null label config leaves labelConfig null until a labeling element creates one; a null
   * override list becomes a new empty list.
   */
  public DocumentConfigHandler(LabelConfig labels, String documenttype, List<String> overrideTargets) {
    this.doctype         = documenttype;
    this.creation        = null;
    this.editing         = new ArrayList<>();
    this.actions         = new ArrayList<>();
    this.labelTypesToLoad= new ArrayList<>();
    this.labelConfig     = labels == null ? null : new LabelConfig(labels);
    this.overrideTargets = overrideTargets == null ? new ArrayList<>() : overrideTargets;
  }

  public void addLabelTypeToLoad(LabelType type) {
    this.labelTypesToLoad.add(type);
  }

  @Override
  public void startDocument() throws SAXException {
    // Only creation is reset here; editing, actions, labels, override flags and override targets
    // stay as they are across parses with the same handler.
    this.creation = null;
  }

  public boolean creationWasFound() {
    return this.creationFound;
  }

  public boolean overridePublishing() {
    return this.overridePublishing;
  }

  public boolean overrideLabeling() {
    return this.overrideLabeling;
  }

  public boolean overrideEditing() {
    return this.overrideEditing;
  }

  public List<String> overrideTargets() {
    return this.overrideTargets;
  }

  public String getCreation() {
    return this.creation;
  }

  public List<PublishAction> getPublishActions() {
    return this.actions;
  }

  public List<String> getEditing() {
    return this.editing;
  }

  public LabelConfig getLabelConfig() {
    return this.labelConfig;
  }

  @Override
  public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    // Determine whether this is in a document config file or not
    if ("document-config".equals(lName)) {
      // This flag later decides whether actions get a default source and whether toXML wraps its
      // output in document-config with creation, editing and labeling.
      this.isDocumentConfig = true;

    // Creation
    } else if (CREATION_ELEMENT.equals(lName)) {
      // Creation config was found
      this.creationFound = true;

      // Is creation disabled?
      if (!"true".equals(atts.getValue(DISABLED_ATTRIBUTE))) {
        // The creation element itself is written into this buffer by the copy step at the end of
        // this method, so the stored string starts with the creation tag and its attributes.
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);

      } else {
        // The buffer is not started in this case, so child elements of a disabled creation are not
        // captured.
        this.creation = ""; // Not null to indicate something was set
      }

    // Document editing
    } else if (EDITING_ELEMENT.equals(lName)) {
      // Check override
      this.overrideEditing = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));

      // If then remove current content
      if (this.overrideEditing) this.editing.clear();

    // Editor XML
    } else if (EDITOR_ELEMENT.equals(lName)) {
      // As with creation, the editor start tag and its attributes are copied into this new buffer
      // before its children.
      this.xml = new XMLStringWriter(XML.NamespaceAware.No);

    // Document publishing
    } else if (PUBLISHING_ELEMENT.equals(lName)) {
      this.inPublishing = true;
      // With override set, actions from earlier parses with this handler are dropped; without it,
      // new actions are appended to them.
      this.overridePublishing = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));
      // If then remove current content
      if (this.overridePublishing) this.actions.clear();

    // Publishing action (event)
    } else if (this.inPublishing && ACTION_ELEMENT.equals(lName)) {
      currentAction = new PublishAction();
      // The action type is later combined with each target name to build the override key.
      currentAction.type = atts.getValue("type");
      // Define default source
      if (this.isDocumentConfig)
        currentAction.setSource("document", "psml", Strings.isEmpty(this.doctype)? "default" : this.doctype);

    // Publishing action target
    } else if (currentAction != null && TARGET_ELEMENT.equals(lName)) {
      // For example, action type "publish" and target name "pdf" give the key "publish:pdf"; if
      // that key is already listed, no buffer is opened and endElement adds nothing for this
      // target.
      String name = atts.getValue(NAME_ATTRIBUTE);
      if (!this.overrideTargets.contains(currentAction.type + ":" + name)) {
        this.xml = new XMLStringWriter(XML.NamespaceAware.No);
        this.currentTargetRole = atts.getValue("role");
        String override = atts.getValue(OVERRIDE_ATTRIBUTE);
        // Recording the key makes any later target with the same action type and name be skipped.
        if ("true".equals(override))
          this.overrideTargets.add(currentAction.type + ":" + name);
      }

    // Publishing action source
    } else if (currentAction != null && SOURCE_ELEMENT.equals(lName)) {
      // setSource only adds or overwrites keys, so a default extension "psml" stays if this source
      // element has no extension attribute; an empty type attribute leaves the whole source
      // unchanged.
      currentAction.setSource(atts.getValue("type"), atts.getValue(EXTENSION_ATTRIBUTE), atts.getValue(DOCUMENT_TYPE_ATTRIBUTE));

    // Labeling
    } else if (LABELING_ELEMENT.equals(lName)) {
      // Check override
      this.overrideLabeling = "true".equals(atts.getValue(OVERRIDE_ATTRIBUTE));
      // If then remove current content
      if (this.labelConfig == null || this.overrideLabeling)
        this.labelConfig = new LabelConfig("");

    // Label type
    } else if (LABELS_ELEMENT.equals(lName)) {
      // Only load required set
      String typeName = atts.getValue(TYPE_ATTRIBUTE);
      // A name such as "abc-def" is upper-cased and hyphens become underscores, giving "ABC_DEF";
      // a name that matches no LabelType leaves type null.
      LabelType type = null;
      if (typeName != null) {
        try {
          type = LabelType.valueOf(typeName.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ex) {
          type = null;
        }
      }
      // Load all if no filter
      if (this.labelTypesToLoad.isEmpty() || (type != null && this.labelTypesToLoad.contains(type))) {
        // With no filter, an unknown type still sets currentLabelType to null, so labels under it
        // are skipped by the label branch below.
        currentLabelType = type;
      } else {
        // If this type is filtered out, currentLabelType is cleared.
        currentLabelType = null;
      }

    // Label
    } else if (this.labelConfig != null && this.currentLabelType != null && LABEL_ELEMENT.equals(lName)) {
      String name = atts.getValue(NAME_ATTRIBUTE);
      String description = atts.getValue(DESCRIPTION_ATTRIBUTE);
      String color = atts.getValue(COLOR_ATTRIBUTE);
      String fragmenttypes = atts.getValue(FRAG_TYPES_ATTRIBUTE);
      LabelInfo label = new LabelInfo(name, description, fragmenttypes);
      label.setColor(color);
      // Labels are added to whatever config is current, which may be a copy of the one passed in
      // or a new one made when labeling overrides.
      this.labelConfig.add(this.currentLabelType, label);
    }

    // In some cases, where we care about the content, we write the element to an internal buffer
    if (this.xml != null) {
      // Every element that starts while a buffer is open is copied, nested elements included, and
      // the element that opened the buffer is copied too.
      try {
        this.xml.openElement(lName);
        for (int i = 0; i < atts.getLength(); i++)
          this.xml.attribute(atts.getLocalName(i), atts.getValue(i));

      } catch (IOException ex) {
        throw new SAXException("Failed to open element "+lName, ex);
      }
    }
  }

  /**
   * Set when a buffered target starts and read and cleared when that target ends.
   */
  private String currentTargetRole = null;

  @Override
  public void endElement(String uri, String lName, String qName) throws SAXException {
    // Close element in writer if required
    if (this.xml != null) {
      try {
        // Runs for every element that ends while buffering, matching each openElement in
        // startElement, so the end tag is written before the buffer is read below.
        this.xml.closeElement();

      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }
    }

    // Creation XML
    if (CREATION_ELEMENT.equals(lName)) {
      // Remember creation
      if (this.xml != null)
        this.creation = this.xml.toString();

      // Cleared whether or not creation was buffered, which stops any later elements from being
      // copied.
      this.xml = null;

    // Publishing ends
    } else if (PUBLISHING_ELEMENT.equals(lName)) {
      this.inPublishing = false;

    // Editor XML
    } else if (EDITOR_ELEMENT.equals(lName)) {
      // The buffer cannot be null here, because every editor start opens one.
      String editor = this.xml.toString();
      this.editing.add(editor);
      this.xml = null;

    // Remember action
    } else if (currentAction != null && ACTION_ELEMENT.equals(lName)) {
      actions.add(currentAction);
      currentAction = null;

    // Remember target
    } else if (currentAction != null && TARGET_ELEMENT.equals(lName) && this.xml != null) {
      // The xml check keeps skipped (already overridden) targets from being added.
      currentAction.addTarget(this.xml.toString(), currentTargetRole);
      this.xml = null;
      currentTargetRole = null;
    }
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
    if (this.xml != null) {
      try {
        this.xml.writeText(ch, start, length);

      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }

  }

  /**
   * The role is passed on to each action to filter its targets; when the input had no
   * document-config root, only the publishing element is written.
   */
  public void toXML(XMLWriter output, Role role) throws IOException {
    // Only add if required
    if (this.isDocumentConfig) {
      output.openElement("document-config");

      // Creation XML
      if (this.creation != null)
        output.writeXML(this.creation);

      // Editing
      output.openElement(EDITING_ELEMENT);
      if (overrideEditing)
        output.attribute(OVERRIDE_ATTRIBUTE, "true");

      // Editor XML
      for (String editor : this.editing)
        output.writeXML(editor);

      output.closeElement();

      // Labeling
      output.openElement(LABELING_ELEMENT);
      if (this.overrideLabeling)
        output.attribute(OVERRIDE_ATTRIBUTE, "true");

      // Each type
      if (this.labelConfig != null) {
        // Null description, fragment types and colour are left out of the output instead of being
        // written as empty attributes.
        for (LabelType type : this.labelConfig.getTypes()) {
          output.openElement(LABELS_ELEMENT);
          output.attribute(TYPE_ATTRIBUTE, type.key());

          // Each label
          for (LabelInfo info : this.labelConfig.getLabelInfos(type)) {
            output.openElement(LABEL_ELEMENT);
            output.attribute(NAME_ATTRIBUTE, info.name());
            if (info.description() != null)
              output.attribute(DESCRIPTION_ATTRIBUTE, info.description());
            if (info.fragmenttypes() != null)
              output.attribute(FRAG_TYPES_ATTRIBUTE, info.fragmenttypes());
            if (info.getColor() != null)
              output.attribute(COLOR_ATTRIBUTE, info.getColor());
            output.closeElement();
          }
          output.closeElement();
        }
      }
      output.closeElement();
    }

    // Start (publishing)
    output.openElement(PUBLISHING_ELEMENT);
    if (overridePublishing)
      output.attribute(OVERRIDE_ATTRIBUTE, "true");

    // Each action
    for (PublishAction action : actions) {
      action.toXML(output, role);
    }
    // End (publishing)
    output.closeElement();

    // End (document-config)
    if (this.isDocumentConfig)
      output.closeElement();


  }

  /**
   * Holds one publish action: its type, a source map with keys type, extension and document-type,
   * the target XML strings in reading order, and an optional role for each target.
   */
  public static class PublishAction {
    private String type;
        private Map<String, String> source = new HashMap<>();
    private List<String> targets = new ArrayList<>();
    /**
     * Keyed by the target XML string, so two identical target strings share one role entry.
     */
    private Map<String, Role> targetRoles = new HashMap<>();

    @Override
    public String toString() {
        return type;
    }

    public String getType() {
        return this.type;
    }

    public void addTarget(String xml, String role) {
        this.targets.add(xml);
        // Any role value other than manager, contributor or approver stores nothing, which leaves
        // the target visible to every role.
        Role r = "manager".equals(role)? Role.MANAGER : "contributor".equals(role)? Role.CONTRIBUTOR : "approver".equals(role)? Role.APPROVER : null;
        if (r != null) {
          this.targetRoles.put(xml, r);
        }
    }

    public void setSource(String stype, String extension, String doctype) {
        // When the source type is empty nothing is stored, so the extension and document-type are
        // ignored as well.
        if (!Strings.isEmpty(stype)) {
        source.put("type", stype);
        if (!Strings.isEmpty(extension))
            source.put("extension", extension);
        if (!Strings.isEmpty(doctype))
            source.put("document-type", doctype);
        }
    }

    public void toXML(XMLWriter xml, Role role) throws IOException {
        List<String> tempTargets = new ArrayList<>();
        for (String target : targets) {
          Role targetRole = this.targetRoles.get(target);
          // A target is kept if it has no role, if no viewer role is given, or if the viewer ranks
          // at or above it; for example, viewer CONTRIBUTOR and target MANAGER fail every test, so
          // that target is dropped.
          if (targetRole == null || role == null || targetRole == role || firstHigherOrEquals(role, targetRole)) {
            tempTargets.add(target);
          }
        }
        // An action with no visible targets is left out entirely, including its source.
        if (tempTargets.isEmpty()) return;

        xml.openElement(ACTION_ELEMENT);
        xml.attribute("type", type);

        if (source.containsKey("type")) {
            xml.openElement(SOURCE_ELEMENT);
            xml.attribute("type", source.get("type"));
        if (source.containsKey("extension"))
            xml.attribute(EXTENSION_ATTRIBUTE, source.get("extension"));
        if (source.containsKey("document-type"))
                xml.attribute(DOCUMENT_TYPE_ATTRIBUTE, source.get("document-type"));
        xml.closeElement();
        }

        for (String target : tempTargets) {
          xml.writeXML(target);
        }

        xml.closeElement();
    }

    /**
     * Ranks APPROVER above MANAGER above CONTRIBUTOR. Any other first role returns false, so for
     * such a viewer only equal-role or role-less targets pass the check in toXML.
     */
    private boolean firstHigherOrEquals(Role first, Role second) {
      if (first == Role.APPROVER) return true;
      if (first == Role.MANAGER && second != Role.APPROVER)      return true;
      if (first == Role.CONTRIBUTOR && second != Role.APPROVER && second != Role.MANAGER) return true;
      return false;
    }

    /**
     * A null type matches any action. When the action has no stored extension and ext is given,
     * the method returns true right away without checking dtype; for example, a source holding
     * only type "document", queried with ("document", "psml", "x"), returns true.
     */
    public boolean matchesSource(String type, String ext, String dtype) {
      if (type == null) return true;

      if (!type.equals(source.get("type"))) return false;

      if (ext != null) {
        String extension = source.get(EXTENSION_ATTRIBUTE);
        if (extension == null) return true;
        if (!extension.equals(ext)) return false;
      }

      if (dtype != null) {
        String documenttype = source.get(DOCUMENT_TYPE_ATTRIBUTE);
        if (documenttype == null) return true;
        if (!documenttype.equals(dtype)) return false;
      }

      // Ok, given parameters match this action source
      return true;
    }

  }

}
