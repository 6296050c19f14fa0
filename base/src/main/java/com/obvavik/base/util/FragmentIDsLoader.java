package com.obvavik.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the IDs of the fragments of a PSML document or structure, in document order: the
 * <code>id</code> of each <code>fragment</code>, <code>xref-fragment</code>,
 * <code>properties-fragment</code> and <code>media-fragment</code> element.
 */
public final class FragmentIDsLoader extends DefaultHandler {

  private final List<String> ids = new ArrayList<>();

  public FragmentIDsLoader() {
  }

  @Override
  public void startDocument() {
    this.ids.clear();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    String name = localName != null && !localName.isEmpty() ? localName : qName;
    if ("fragment".equals(name) || name.endsWith("-fragment")) {
      String id = atts.getValue("id");
      if (id != null) this.ids.add(id);
    }
  }

  /**
   * @return the fragment IDs found
   */
  public List<String> getFragmentIDs() {
    return Collections.unmodifiableList(this.ids);
  }

}
