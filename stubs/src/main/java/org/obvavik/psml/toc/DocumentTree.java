// Stand-in for the outside library org.obvavik.psml (class DocumentTree), written from its callers.
package org.obvavik.psml.toc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.process.ProcessException;
import org.obvavik.psml.process.util.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The outline of a PSML document for tables of contents: its headings and the documents it embeds
 * (<code>xref type="embed"</code>), in document order.
 */
public class DocumentTree {

  /** A heading, or an embedded document when <code>reference</code> is set. */
  static final class Part {
    final int level;
    final String title;
    final @Nullable String fragment;
    final boolean numbered;
    final @Nullable Long reference;
    Part(int level, String title, @Nullable String fragment, boolean numbered, @Nullable Long reference) {
      this.level = level;
      this.title = title;
      this.fragment = fragment;
      this.numbered = numbered;
      this.reference = reference;
    }
  }

  private final Long id;

  final List<Part> parts = new ArrayList<>();

  private DocumentTree(Long id) {
    this.id = id;
  }

  /**
   * Reads the outline of a PSML document: <code>heading level="n" [numbered="true"]</code> elements and the
   * <code>xref type="embed" uriid="..."</code> elements (embedded below the last heading, or at the level of
   * their numeric <code>level</code> attribute), in order.
   *
   * @param id   the URI ID of the document
   * @param psml the PSML document
   */
  public static DocumentTree parse(Long id, InputStream psml) throws ProcessException {
    DocumentTree tree = new DocumentTree(id);
    XMLUtils.parse(psml, new DefaultHandler() {
      private @Nullable String fragment;
      private int level = 0;
      private @Nullable StringBuilder heading;
      private boolean numbered;

      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) {
        if ("fragment".equals(localName) || localName.endsWith("-fragment")) this.fragment = atts.getValue("id");
        else if ("heading".equals(localName) && this.heading == null) {
          this.heading = new StringBuilder();
          this.level = toInt(atts.getValue("level"), 1);
          this.numbered = "true".equals(atts.getValue("numbered"));
        } else if ("xref".equals(localName) && "embed".equals(atts.getValue("type"))
            && String.valueOf(atts.getValue("uriid")).matches("[0-9]{1,18}")) {
          int at = toInt(atts.getValue("level"), this.level);
          tree.parts.add(new Part(at, "", this.fragment, false, Long.valueOf(atts.getValue("uriid"))));
        }
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        if (this.heading != null) this.heading.append(ch, start, length);
      }

      @Override
      public void endElement(String uri, String localName, String qName) {
        if ("heading".equals(localName) && this.heading != null) {
          String text = this.heading.toString().trim().replaceAll("\\s+", " ");
          tree.parts.add(new Part(this.level, text, this.fragment, this.numbered, null));
          this.heading = null;
        }
      }
    });
    return tree;
  }

  private static int toInt(@Nullable String value, int otherwise) {
    return value != null && value.matches("[0-9]{1,3}") ? Integer.parseInt(value) : otherwise;
  }

  public Long getId() {
    return this.id;
  }

  /**
   * @return the URI IDs of the documents embedded, in order.
   */
  public List<Long> getReferences() {
    List<Long> ids = new ArrayList<>();
    for (Part part : this.parts) {
      if (part.reference != null) ids.add(part.reference);
    }
    return Collections.unmodifiableList(ids);
  }

}
